/*
 * Sends one JSON reply payload to the server.
 */
package app.product.ditec.delfines_taxista.Messages;

import org.json.JSONObject;

public interface MessageInteractor {
    void sendArrive(JSONObject jsonObject);
}
