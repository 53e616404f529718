/*
 * Checks connectivity, then sends the data asynchronously and turns the HTTP status and JSON reply
 * into a listener call. The response body is read on OkHttp's callback thread. Only the status
 * code and the body text are posted to the main looper, where the JSON is parsed and a callback is
 * chosen. When offline, or when post throws, onError runs at once on the caller's thread.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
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
 * POSTs the registration JSON to My_URL + URL_REGISTER. A 200 carries the server's "message"; a
 * 409 names in "field" the dni, phone or email that is already held; anything else, or no
 * network, is an error. Results are posted to the main looper.
 */
public class RegisterInteractorImpl implements RegisterInteractor {

    @Override
    public void register(JSONObject data, final OnRegisterFinishedListener listener) {
        // When offline, no request is made and the generic error is reported synchronously.
        if (!Validation.isOnline()) {
            listener.onError();
            return;
        }
        OkHttpRequest okHttpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.URL_REGISTER));
        // The Handler is tied to the main looper, so the listener runs on the UI thread whichever
        // thread OkHttp calls back on.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            okHttpRequest.post(data.toString(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("RegisterFailure", e.toString());
                    // A transport failure ends in the same onError as a refused registration, so
                    // the user cannot tell the two apart.
                    handler.post(listener::onError);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final int code = response.code();
                    // The body is read here, off the main thread, because string() does blocking
                    // I/O.
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is parsed for every status, 200 included. A body that
                                // is not JSON therefore ends in onError through the catch below.
                                JSONObject reply = new JSONObject(body);
                                if (code == 200) {
                                    listener.onSuccess(reply.getString("message"));
                                } else if (code == 409 && reply.getString("field").equals("dni")) {
                                    listener.onShowDialogDNIError();
                                } else if (code == 409 && reply.getString("field").equals("phone")) {
                                    listener.onShowDialogPhoneError();
                                } else if (code == 409 && reply.getString("field").equals("email")) {
                                    listener.onShowDialogEmailError();
                                } else {
                                    listener.onError();
                                }
                            } catch (JSONException e) {
                                listener.onError();
                            }
                        }
                    });
                }
            });
        } catch (IOException e) {
            // Unlike the callbacks, this call runs directly on the calling thread.
            listener.onError();
        }
    }
}
