/*
 * Sends the presenter's JSON over a socket.io socket and reports the outcome back through
 * OnMessageCentralFinishedListener. The constructor takes the socket from App and connects it if
 * needed. sendMessage emits only after the online check passes and relays the server's
 * acknowledgement to the main thread. When offline, it reports a connection error straight away on
 * the calling thread.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Validation;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

public class MessagesCentralInteractorImpl implements MessagesCentralInteractor{

    Socket mSocket;
    MessagesCentralPresenter presenter;

    /**
     * The presenter must also implement OnMessageCentralFinishedListener, because each result
     * callback casts it to that type.
     */
    public MessagesCentralInteractorImpl(MessagesCentralPresenter presenter){
        this.presenter = presenter;
        mSocket = App.getSocket();
        if(!mSocket.connected()){
            mSocket.connect();
        }
    }

    @Override
    public void sendMessage(final JSONObject data) {
        Log.i("probando", " "+ data);
        if (Validation.isOnline()) {
            mSocket.emit("MessageToCentral", data, new Ack() {
                @Override
                public void call(final Object... args) {
                    // The acknowledgement's first argument is expected to be a String. Only OK and
                    // error lead to a callback; any other reply produces none.
                    String response = (String) args[0];
                    if (response.equals("OK")) {

                        // Posted to the main looper because the presenter updates views, which
                        // Android allows only on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                ((OnMessageCentralFinishedListener) presenter).onSuccessSend();
                            }
                        });
                    } else if (response.equals("error")) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                ((OnMessageCentralFinishedListener) presenter).onFailedSend();
                            }
                        });
                    }
                }
            });
        } else {
            ((OnMessageCentralFinishedListener) presenter).onErrorConnection();
        }
    }
}
