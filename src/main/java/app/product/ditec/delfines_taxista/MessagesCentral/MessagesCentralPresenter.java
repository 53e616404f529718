/*
 * Entry point the view calls with the text to send.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

public interface MessagesCentralPresenter {
    void validateSendMessage(final String mensaje);
}
