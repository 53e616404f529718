/*
 * Validates the login JSON locally, then sends it and maps the reply to one listener callback. The
 * checks run in a fixed order: email, password, connectivity. The first failure returns at once on
 * the caller's thread, and no request is made. For a network result, the body is read and parsed
 * on OkHttp's thread, and only the extracted email and the status code cross to the main looper
 * through one Handler.
 */
package app.product.ditec.delfines_taxista.Login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.Validation;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refuses empty fields, then POSTs the login JSON to My_URL + URL_LOGIN. A 200 carries the
 * driver's email, 401 means a wrong email or password, and any other status is a refused login.
 * Results are posted to the main looper, since the listener touches views.
 */
public class LoginInteractorImpl implements LoginInteractor {

    @Override
    public void validateLogin(JSONObject data, final OnLoginFinishedListener listener) {
        // optString returns "" for a missing key, so an absent email and an empty one both reach
        // onUsernameError.
        if (data.optString(TaxiDriver.EMAIL).isEmpty()) {
            listener.onUsernameError();
            return;
        }
        if (data.optString("password").isEmpty()) {
            listener.onPasswordError();
            return;
        }
        // Connectivity is checked after the fields, so an offline user still sees field errors
        // first.
        if (!Validation.isOnline()) {
            listener.onErrorConnection();
            return;
        }
        OkHttpRequest okHttpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.URL_LOGIN));
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            okHttpRequest.post(data.toString(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("LoginFailure", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorConnection();
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final int code = response.code();
                    // This stays null unless a 200 reply parses and holds the email. The null is
                    // what later routes the result away from onSuccess.
                    String email = null;
                    try {
                        if (code == 200) {
                            // The body is read only on a 200. If that body is not JSON or lacks
                            // the email key, the failure is only logged here. Since the code is
                            // not 401, it then ends in onLoginError.
                            email = new JSONObject(response.body().string()).getString(TaxiDriver.EMAIL);
                        }
                    } catch (JSONException e) {
                        Log.e("LoginJSONException", e.toString());
                    }
                    // A final copy, so the Runnable can capture it.
                    final String driverEmail = email;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (driverEmail != null) {
                                listener.onSuccess(driverEmail);
                            } else if (code == 401) {
                                listener.onUserPassError();
                            } else {
                                listener.onLoginError();
                            }
                        }
                    });
                }
            });
        } catch (IOException e) {
            // This runs directly on the calling thread, not through the handler.
            listener.onLoginError();
        }
    }
}
