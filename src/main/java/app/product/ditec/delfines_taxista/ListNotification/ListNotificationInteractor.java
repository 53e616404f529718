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
    void sendAcceptRequest(String email_customer, String email_taxidriver, String idrequest);
    void sendEmergency(JSONObject jsonObject);
    void sendsituation(JSONObject jsonObject);
    void getDataTaxiDriver(String email);
}
