/*
 * Sends a reply to the server as an arrive event on the app-wide socket and turns the
 * acknowledgement into presenter callbacks. The presenter must also implement
 * OnMessageFinishedListener, since every result is delivered through that cast. When offline,
 * onErrorConnection runs at once on the caller's thread. Acknowledgements arrive on a socket
 * thread and are posted to the main looper because the callbacks touch views.
 */
package app.product.ditec.delfines_taxista.Messages;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Validation;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

public class MessageInteractorImpl implements  MessageInteractor{
    MessagePresenter presenter;
    Socket mSocket;

    public MessageInteractorImpl(MessagePresenter presenter) {
        this.presenter = presenter;
        mSocket = App.getSocket();
        // Connects the shared socket only if it is not already connected.
        if (!mSocket.connected())
            mSocket.connect();
    }

    @Override
    public void sendArrive(JSONObject jsonObject) {
        Log.i("probando"," "+jsonObject);
        if (Validation.isOnline()) {
            mSocket.emit("arrive", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // The reply OK maps to onSuccessSend and error maps to onFailedSend; any other
                    // string triggers no callback.
                    String respuesta = (String) args[0];

                    if (respuesta.equals("OK")) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                ((OnMessageFinishedListener) presenter).onSuccessSend();
                            }
                        });
                    } else if (respuesta.equals("error")) {
                        final Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            public void run() {
                                ((OnMessageFinishedListener) presenter).onFailedSend();
                            }
                        });
                    }
                }
            });
        }else{
            ((OnMessageFinishedListener) presenter).onErrorConnection();
        }
    }


}
