/*
 * Callbacks the interactor invokes with the outcome of each socket emit or HTTP post, reached by
 * casting its presenter to this type.
 */
package app.product.ditec.delfines_taxista.Map;

public interface OnMapFinishedListener {
    void onSuccessSendFinish();
    void onFailedSend();
    void onErrorConnection();
    void onSuccessSend();
    void onSuccessSendEmergency();
    void onSuccessoffEmergency();
    void onErrorSendEmergency();
    void onFailedFinish();
    void onSuccessGetOnBoard();
    void onFailedGetOnBoard();
    void onSuccessCheckRequest();
    void onSuccessanothertaxi();
    void onMessageUser(String msg);
}
