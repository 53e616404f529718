/*
 * Contract for sending each ride step as a JSON object (boarding, arrival, finish, emergency,
 * request check), plus an onDestroy hook.
 */
package app.product.ditec.delfines_taxista.Map;

import org.json.JSONObject;

public interface MapInteractor {
    void sendGetOnBoard(JSONObject json);

    void sendArrive(JSONObject json);

    void sendFinishCareer(JSONObject json);

    void sendEmergency(JSONObject json);

    void checkRequest(JSONObject json);

    void onDestroy();
}
