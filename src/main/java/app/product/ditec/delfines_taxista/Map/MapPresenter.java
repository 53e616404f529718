/*
 * Actions the map screen asks of its presenter: receiver registration, the ride steps sent to the
 * server, and teardown.
 */
package app.product.ditec.delfines_taxista.Map;

public interface MapPresenter {
    void registerBroadcast();
    void unRegisterBroadcast();
    void sendFinishedCareer();
    void onSuccessFinishedCareer();
    void removeCheckRequest();
    void checkRequest();
    void validateSendArrive(String msg);
    void validateSendEmergency(int valor);
    void changeStateToFinish();
    void validateSendGetOnBoard();
    void onDestroy();
}
