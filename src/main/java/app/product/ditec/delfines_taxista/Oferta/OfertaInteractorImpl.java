/*
 * Bridges the offer screen to the app-wide Socket.IO socket. It emits offer and withdrawal events
 * and turns the server's acceptance and rejection events into listener calls.
 */
package app.product.ditec.delfines_taxista.Oferta;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds its handlers to the app-wide socket on each construction, until onDestroy removes them, and
 * connects only if the socket is not already connected.
 */
public class OfertaInteractorImpl implements OfertaInteractor{
    private OfertaFinishedListener listener;
    private Socket socket;

    public OfertaInteractorImpl(OfertaFinishedListener listener) {
        this.listener = listener;
        this.socket = App.getSocket();
        // Field initialisers run before the constructor body, so the handler fields declared below
        // are already set here.
        this.socket.on("acceptoferta", acceptoferta);
        this.socket.on("rechazaroferta",rechazaroferta);

        if (!socket.connected())
            socket.connect();
    }

    @Override
    public void aceptarpedido(final JSONObject infoOferta) {
        // The acknowledgement does nothing; the outcome arrives only through the acceptoferta or
        // rechazaroferta events.
        socket.emit("aceptaroferta", infoOferta, new Ack() {
            @Override
            public void call(Object... args) {
            }
        });
    }

    @Override
    public void RetirarOferta(final JSONObject infoOferta) {
        socket.emit("retiraroferta", infoOferta, new Ack() {
            @Override
            public void call(Object... args) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes only this instance's own listener objects, leaving any other listeners on the
        // same events in place.
        socket.off("acceptoferta", acceptoferta);
        socket.off("rechazaroferta", rechazaroferta);
    }

    private Emitter.Listener acceptoferta = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("mioferta","se acepto la oferta interactor");
            // Socket.IO calls listeners on its own thread, so the callback is posted to the main
            // looper, where the activity can close itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.acceptoferta();
                }
            });
        }
    };

    private Emitter.Listener rechazaroferta = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Expects the first argument to be a JSON object with an "emailuser" string. getString
            // throws when the key is missing, and then no listener is called.
            JSONObject infoOferta = (JSONObject) args[0];
            try {
                String emailuser = infoOferta.getString("emailuser");
                listener.ofertarechazada(emailuser);
            } catch (JSONException e) {
            }
        }
    };
}
