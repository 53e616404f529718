/*
 * Outcomes of one send: offline, server OK, or server error.
 */
package app.product.ditec.delfines_taxista.Messages;

public interface OnMessageFinishedListener {
    void onErrorConnection();
    void onSuccessSend();
    void onFailedSend();
}
