/*
 * Contract for sending a prepared JSON message payload.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

import org.json.JSONObject;

public interface MessagesCentralInteractor {
    void sendMessage(final JSONObject data);
}
