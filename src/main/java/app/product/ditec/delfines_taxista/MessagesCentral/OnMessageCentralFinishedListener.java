/*
 * Outcomes the interactor reports back after a send attempt.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

public interface OnMessageCentralFinishedListener {
    void onErrorConnection();
    void onFailedSend();
    void onSuccessSend();
}
