/*
 * Declares what the notification list screen's presenter offers. ListNotificationInteractorImpl
 * holds an instance of this type and calls reconecting when the shared socket is down. It casts
 * the same instance to OnListNotificationFinishedListener for all results, so implementations must
 * implement both interfaces.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.location.Location;

import app.product.ditec.delfines_taxista.Model.Request;

/**
 * Interfaz para la capa presenter de la lista de notificaciones
 *
 */
public interface ListNotificationPresenter {
    void validateGetData();
    void validateAcceptRequest(Request request);
    void validateSendEmergency(int state);
    void validateChange();
    void getRequests();
    void onUpdatedList(Request request);
    void onDeletedList(String email, String ide);
    void checkStateService();
    void registerReceiver();
    void unRegisterReceiver();
    Location getMyLocation();
    void validateChangeSospechoso();
    void validateChangeServiceC();
    void reconecting();
    void sendsituation();
    void checkenabledinapp();
    void checkVersioninapp();
    void putocuppied();
    void sockectdisconect();
}
