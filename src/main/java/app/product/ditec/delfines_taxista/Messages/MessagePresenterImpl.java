/*
 * Builds a JSON payload of the stored email and the reply text, shows progress and hands the
 * payload to the interactor. It then reacts to the interactor's outcomes by hiding progress and,
 * on failure, showing a toast or a connectivity dialog.
 */
package app.product.ditec.delfines_taxista.Messages;

import android.content.Context;

import app.product.ditec.delfines_taxista.Model.Costumer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePresenterImpl implements MessagePresenter , OnMessageFinishedListener{
    private MessageView messageView;
    private MessageInteractor interactor;
    private Context ctx;

    public MessagePresenterImpl(MessageView messageView) {
        this.messageView = messageView;
        this.ctx = messageView.getContext();
        // Passes itself, so the interactor can cast it back to OnMessageFinishedListener for
        // results.
        interactor = new MessageInteractorImpl(MessagePresenterImpl.this);
    }


    @Override
    public void validateSendArrive( String response) {
        // Shown first because when offline onErrorConnection runs synchronously inside sendArrive
        // and hides it again.
        messageView.showProgress();
        String email = Costumer.loadEmail();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email",email);
            jsonObject.put("message", response);
        } catch (JSONException e) {

        }

        interactor.sendArrive(jsonObject);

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
