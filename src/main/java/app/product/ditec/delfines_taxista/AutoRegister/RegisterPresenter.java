package app.product.ditec.delfines_taxista.AutoRegister;

import org.json.JSONObject;

/**
 * Sends a driver's registration data, documents already uploaded, to the server.
 */
public interface RegisterPresenter {
    void Register(JSONObject data);
}
