/*
 * Carries the notification screen's server traffic. Three operations go over App's shared
 * socket.io socket with acknowledgement callbacks, and driver data is fetched over HTTP with
 * OkHttp. Each reply string maps to one presenter callback, and the presenter is cast to
 * OnListNotificationFinishedListener for every result, so the presenter passed in must implement
 * that interface too. Socket and network replies are reposted to the main looper before the
 * presenter is called. Offline and not-logged-in cases call the presenter directly on the caller's
 * thread.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.Validation;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementacion de la interfaz de la capa interractor de la lista de notificaciones
 *
 */
public class ListNotificationInteractorImpl implements ListNotificationInteractor {

    private ListNotificationPresenter presenter;
    private Socket mSocket;
    private Handler handler = new Handler();
    private boolean connected = false;

    /**
     * The socket is taken from App rather than created here. If it is down when the interactor is
     * built, the presenter is told through reconecting before any other call is made.
     */
    public ListNotificationInteractorImpl(ListNotificationPresenter presenter) {
        this.presenter = presenter;
        mSocket = App.getSocket();
        if (!mSocket.connected()) this.presenter.reconecting();
    }

    @Override
    public void sendAcceptRequest(String email_customer, String email_taxidriver, String idrequest) {
        //Send accept request to server.
        if (Validation.isOnline()) {
            // The server acknowledges with a single string: OK, nocredit, taked, notexist and
            // error each map to one presenter callback, and any other string gets none.
            mSocket.emit("accept", email_customer, email_taxidriver, idrequest, new Ack() {
                @Override
                public void call(Object... args) {
                    String response = (String) args[0];
                    // The checks are separate ifs rather than else-ifs, but since the values all
                    // differ at most one of them matches.
                    if (response.equals("OK")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).acceptedRequest();
                            }
                        });
                    }
                    if (response.equals("nocredit")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).noCredit();
                            }
                        });
                    }
                    if (response.equals("taked")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).taken();
                            }
                        });
                    }
                    if (response.equals("notexist")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override

                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).notExist();
                            }
                        });
                    }
                    if (response.equals("error")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).onErrorAcceptedRequest();
                            }
                        });
                    }
                }
            });
        } else {
            ((OnListNotificationFinishedListener) presenter).onErrorConnection();
        }
    }

    @Override
    public void sendEmergency(JSONObject jsonObject) {
        Log.i("probando", " "+jsonObject);
        // An emergency is only sent while logged in. Otherwise the app's enabled setting is
        // switched off and the presenter is told the app is disabled, without checking
        // connectivity.
        if (State.onLogin()) {
            if (Validation.isOnline()) {
                mSocket.emit("emergency", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        String response = (String) args[0];
                        // "error" reports a failure and "OKenabled" reports that the emergency was
                        // switched on. Every other reply, whatever its text, is treated as
                        // switched off.
                        if (response.equals("error")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnListNotificationFinishedListener) presenter).onErrorSendEmergency();
                                }
                            });
                        } else if (response.equals("OKenabled")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnListNotificationFinishedListener) presenter).onSuccessSendEmergency();
                                }
                            });
                        }else  {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnListNotificationFinishedListener) presenter).onSuccessoffEmergency();
                                }
                            });

                        }

                    }
                });
            } else {
                ((OnListNotificationFinishedListener) presenter).onErrorConnection();
            }
        } else {
            Settings.setEnabled(false);
            ((OnListNotificationFinishedListener) presenter).onDisabledapp();
        }

    }

    @Override
    public void sendsituation(JSONObject jsonObject) {
        Log.i("listanew", " " + jsonObject);
        Log.i("signin_sendsituation", String.valueOf(mSocket.connected()));
        // Unlike the other sends, this checks the socket's own state instead of
        // Validation.isOnline. When disconnected, the situation is dropped without telling the
        // presenter, and a server error is only logged.
        if (mSocket.connected()) {
            mSocket.emit("sendsituation", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {

                    String response = (String) args[0];
                    if (response.equals("error")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("listanew", "hubo un error");

                            }
                        });
                    }

                }
            });
        }

    }

    @Override
    public void getDataTaxiDriver(String email) {
        // The URL is built before the online check; the email is appended encoded.
        final OkHttpRequest httpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.GET_DATA_TAXIS) + "?email=" + Uri.encode(email));

        // When offline, onInternetError is called synchronously on the caller's thread; a request
        // that fails calls it later on the main thread.
        if (Validation.isOnline()) {
            try {
                httpRequest.getNotParams(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.i("AccountFailure", "Failure when get user data");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnListNotificationFinishedListener) presenter).onInternetError();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.i("AccountAccept", "Get user data");
                        String resp = response.body().string();
                        Log.i("Response Body", resp);
                        Log.i("GTDX_Code", "" + response.code());

                        // This TaxiDriver is newly built and given no fields here. The credit,
                        // supervisor flag and default group reach the app only through the static
                        // save calls before the post.
                        final TaxiDriver taxiDriver = new TaxiDriver();
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // Keys are read in order, so if issupervisor is missing the credit is
                            // already saved, the JSONException stops the rest, and the presenter
                            // gets no callback. The HTTP status code is logged but not checked, so
                            // every body is parsed the same way.
                            TaxiDriver.saveCredit(jsonObject.getString("credit"));
                            TaxiDriver.saveIssupervisor(jsonObject.getBoolean("issupervisor"));
                            TaxiDriver.saveGroupdefault(jsonObject.getString("groupdefault"));
                            Log.i("taxidriver",jsonObject.getString("issupervisor"));
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnListNotificationFinishedListener) presenter).onSuccessGetUserData(taxiDriver);
                                }
                            });
                            Log.i("GDU_Account", jsonObject.toString());
                        } catch (JSONException jsone) {
                            Log.e("JSONArrayException", jsone.toString());
                        }
                    }
                });
            } catch (IOException ex) {
                // An IOException thrown while starting the request is only logged, and the
                // presenter is not told.
                Log.e("IOException", ex.toString());
            }
        } else {
            ((OnListNotificationFinishedListener) presenter).onInternetError();
        }
    }
}
