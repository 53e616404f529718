package app.product.ditec.delfines_taxista.AutoRegister;

import org.json.JSONObject;

/**
 * Submits a registration and reports the outcome to the listener.
 */
public interface RegisterInteractor {
    void register(JSONObject data, OnRegisterFinishedListener listener);
}
