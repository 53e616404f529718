/*
 * Contract for checking a login payload; results return through the listener.
 */
package app.product.ditec.delfines_taxista.Login;

import org.json.JSONObject;

public interface LoginInteractor {
    void validateLogin(JSONObject data, OnLoginFinishedListener listener);
}
