/*
 * Turns the typed text into a JSON payload, shows progress and hands the payload to the
 * interactor. It then maps the interactor's three outcomes onto view calls, and each of them ends
 * by hiding progress.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

import android.content.Context;
import android.util.Log;

import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesCentralPresenterImpl implements MessagesCentralPresenter,OnMessageCentralFinishedListener{

    private MessageCentralView messageView;
    private Context ctx;
    private MessagesCentralInteractor interactor;

    public MessagesCentralPresenterImpl(MessageCentralView messageView) {
        this.messageView = messageView;
        this.ctx = messageView.getContext();
        interactor = new MessagesCentralInteractorImpl(this);
    }

    @Override
    public void validateSendMessage(final String mensaje) {
        messageView.showProgress();
        String email = TaxiDriver.loadEmail();
        // Payload fields are a fixed literal in email, the typed text in message and the driver's
        // stored email in emailtaxi. A JSONException is only logged, and the object still goes to
        // the interactor.
        JSONObject data = new JSONObject();
        try {
            data.put("email", "operador@");
            data.put("message", mensaje);
            data.put("emailtaxi", email);
        } catch (JSONException e) {
            Log.e("JSONExceptionPresenter", e.toString());
        }
        interactor.sendMessage(data);
    }

    @Override
    public void onErrorConnection() {
        messageView.showDialogConnection();
        messageView.hideProgress();
    }

    @Override
    public void onSuccessSend() {
        messageView.hideProgress();
    }

    @Override
    public void onFailedSend() {
        messageView.showDialogFailedSend();
        messageView.hideProgress();
    }
}
