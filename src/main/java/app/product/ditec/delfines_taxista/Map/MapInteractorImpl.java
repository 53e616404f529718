/*
 * Carries the driver's ride actions to the server and brings the results back to the presenter.
 * Arrival and emergency go out as socket events that wait for an acknowledgement. The check,
 * boarding and finish steps are JSON posts over OkHttp, and user messages arrive through a socket
 * listener. Every result is reported by casting the presenter to OnMapFinishedListener, so the
 * presenter passed in must implement both interfaces. Socket and OkHttp callbacks run off the UI
 * thread, so most results are posted to the main looper first, and onDestroy must be called to
 * detach the listener from the shared socket.
 */
package app.product.ditec.delfines_taxista.Map;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.Validation;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapInteractorImpl implements MapInteractor {
    /**
     * Taken from App.getSocket in the constructor; every emit and the message listener in this
     * class use this one socket.
     */
    Socket mSocket;
    /**
     * Receives every outcome; it is cast to OnMapFinishedListener at each call, which throws
     * ClassCastException if the object does not implement that interface.
     */
    MapPresenter presenter;
    /**
     * Handles msg_usertotaxi events. The first argument must be a JSON object with a string
     * "message", which is forwarded to onMessageUser. If the key is missing, the error is only
     * logged and nothing reaches the presenter.
     */
    private Emitter.Listener msg_usertotaxi = new Emitter.Listener() {
        @Override
        public void call(Object... args) { // emitido por el usuario
            try {
                final JSONObject response = (JSONObject) args[0];
                final String message = response.getString("message");
                Log.i("Message", message);
                // The socket calls back on its own thread, so the presenter call is posted to the
                // main looper, where the view can be touched.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((OnMapFinishedListener)presenter).onMessageUser(message);
                    }
                });

            } catch (JSONException e) {
                Log.e("JSONExpcetionMessage", e.toString());
            }

        }
    };


    /**
     * App.getSocket() is shared, so each new instance adds its own listener to the same socket,
     * until onDestroy removes it. The socket is connected only if it is not already connected.
     */
    public MapInteractorImpl(MapPresenter presenter){
        this.presenter = presenter;
        mSocket =  App.getSocket();
        mSocket.on("msg_usertotaxi",msg_usertotaxi);
        if(!mSocket.connected()){
            mSocket.connect();
        }
    }

    @Override
    public void onDestroy() {
        // Removes only this instance's listener object; the socket itself is not disconnected
        // here.
        mSocket.off("msg_usertotaxi", msg_usertotaxi);
    }

    /**
     * Asks the server whether the current request is still open. Only a 200 response is parsed:
     * msg 0 reports onSuccessCheckRequest and msg 1 reports onSuccessanothertaxi. Any other msg
     * value, and any other status except 503, reports nothing, and onFailure reports nothing
     * either.
     */
    @Override
    public void checkRequest(final JSONObject params) {
        OkHttpRequest okHttpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.CHECK_REQUEST));

        try {
            okHttpRequest.post(params.toString(), new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final int responseCode = response.code();
                    // The body is read once, before the status check; OkHttp lets a response body
                    // be consumed only once.
                    String responseJson = response.body().string();
                    Log.i("RESPONSE_CODE", "Code : " + responseCode);
                    if (responseCode == 200) {

                        try {
                            JSONObject responseServer = new JSONObject(responseJson);
                            // getInt throws JSONException when msg is absent or cannot be
                            // converted to an int; the catch below only logs it, so nothing is
                            // reported.
                            Integer code = responseServer.getInt("msg");
                            // Two independent checks rather than else-if: {"msg":0} posts
                            // onSuccessCheckRequest, {"msg":1} posts onSuccessanothertaxi, and
                            // {"msg":2} matches neither.
                            if (code == 0) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("checkfinal","Estamos en el interactor luego del checkrequest");
                                        ((OnMapFinishedListener)presenter).onSuccessCheckRequest();

                                    }
                                });
                            }
                            if (code == 1) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("checkfinal","Estamos en el interactor 500");
                                        ((OnMapFinishedListener)presenter).onSuccessanothertaxi();

                                    }
                                });
                            }

                        } catch (JSONException e) {
                            Log.e("R_JSONException", e.toString());
                        }
                    }
                    // A 503 resends the same params after 2000 ms, the same wait as the screen's
                    // first check, so a server in maintenance is not flooded.
                    if (responseCode == 503) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Calls itself with the same final params, so retries continue
                                // every 2000 ms for as long as the server keeps answering 503.
                                checkRequest(params);
                            }
                        }, 2000);
                    }
                }
            });
        } catch (IOException e) {
        }
    }
    /**
     * Emits "arrive" only when Validation.isOnline is true; otherwise onErrorConnection is called
     * at once on the caller's thread. The acknowledgement's first argument must be a String: "OK"
     * posts onSuccessSend, "error" posts onFailedSend, and any other value reports nothing.
     */
    @Override
    public void sendArrive(final JSONObject params) {
        Log.i("probando"," " + params);
        if(Validation.isOnline()){
            mSocket.emit("arrive", params, new Ack() {
                @Override
                public void call(Object... args) {
                    final String ack = (String) args[0];
                    if(ack.equals("OK")){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnMapFinishedListener) presenter).onSuccessSend();
                            }
                        });

                    }else if(ack.equals("error")){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnMapFinishedListener) presenter).onFailedSend();
                            }
                        });

                    }
                }
            });
        }else{
            ((OnMapFinishedListener) presenter).onErrorConnection();
        }

    }

    /**
     * Offline handling matches sendArrive. The acknowledgement decides the outcome: "error" posts
     * onErrorSendEmergency, "OKenabled" posts onSuccessSendEmergency, and every other string,
     * including "OK", posts onSuccessoffEmergency.
     */
    @Override
    public void sendEmergency(final JSONObject params) {
        Log.i("probando"," " + params);
        if(Validation.isOnline()){
            mSocket.emit("emergency", params, new Ack() {
                @Override
                public void call(Object... args) {
                    final String ack = (String) args[0];
                    if(ack.equals("error")){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnMapFinishedListener) presenter).onErrorSendEmergency();
                            }
                        });

                    }else if(ack.equals("OKenabled")){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnMapFinishedListener) presenter).onSuccessSendEmergency();
                            }
                        });
                    }else{
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnMapFinishedListener) presenter).onSuccessoffEmergency();
                            }
                        });
                    }
                }
            });
        }else{
            ((OnMapFinishedListener) presenter).onErrorConnection();
        }
    }

    /**
     * POSTs to URL_ONBOARD1. Only HTTP 200 reports success; any other code, like onFailure, calls
     * onFailedFinish directly on the OkHttp thread, not through the main looper.
     */
    @Override
    public void sendFinishCareer(JSONObject params) {
        // When offline, no request is built and onErrorConnection is called directly on the
        // caller's thread.
        if(Validation.isOnline()){
            OkHttpRequest request = new OkHttpRequest(App.getInstance().getString(R.string.My_URL)+ App.getInstance().getString(R.string.URL_ONBOARD1));
            try {
                request.post(params.toString(), new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        ((OnMapFinishedListener) presenter).onFailedFinish();
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        int responseCode =response.code();
                        if ( responseCode == 200){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnMapFinishedListener)presenter).onSuccessSendFinish();
                                }
                            });
                        }else{
                            ((OnMapFinishedListener) presenter).onFailedFinish();
                        }
                    }
                });
            } catch (IOException e) {

            }
        }else{
            ((OnMapFinishedListener) presenter).onErrorConnection();
        }
    }

    /**
     * Posts the boarding step to My_URL plus GET_ON_TRAVEL. A 200 posts onSuccessGetOnBoard to the
     * main looper; any other code, and onFailure, call onFailedGetOnBoard directly on the OkHttp
     * callback thread. When offline, nothing is sent and onErrorConnection is called at once.
     */
    @Override
    public void sendGetOnBoard(JSONObject params) {
        if(Validation.isOnline()){
            OkHttpRequest request = new OkHttpRequest(App.getInstance().getString(R.string.My_URL)+ App.getInstance().getString(R.string.GET_ON_TRAVEL));
            try {
                request.post(params.toString(), new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        ((OnMapFinishedListener) presenter).onFailedGetOnBoard();
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        int responseCode =response.code();
                        Log.i("CODIGO ON TRAVEL",String.valueOf(responseCode));
                        if ( responseCode == 200){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnMapFinishedListener)presenter).onSuccessGetOnBoard();
                                }
                            });
                        }else{
                            ((OnMapFinishedListener) presenter).onFailedGetOnBoard();
                        }
                    }
                });
            } catch (IOException e) {

            }
        }else{
            ((OnMapFinishedListener) presenter).onErrorConnection();
        }
    }

}
