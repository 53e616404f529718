package app.product.ditec.delfines_taxista.ListNotification;

import org.json.JSONObject;

/**
 * Interfaz para la capa interractor de la lista de requests
 *
 */
public interface ListNotificationInteractor {

    /**
     * Results return through OnListNotificationFinishedListener, which the presenter implements.
     */
    void sendAcceptRequest(String id, String userid, String socketiduser);
    void sendEmergency(JSONObject jsonObject);
    void sendsituation(JSONObject jsonObject);
    void getDataTaxiDriver(String email);
}
