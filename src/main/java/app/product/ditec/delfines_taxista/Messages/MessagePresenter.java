/*
 * Accepts reply text from the screen and starts sending it.
 */
package app.product.ditec.delfines_taxista.Messages;

public interface MessagePresenter {
    void validateSendArrive(String response);
}
