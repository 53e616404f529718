/*
 * Shows progress, then hands the data to the interactor with itself as the listener. Each of the
 * five result callbacks hides progress and then shows one matching dialog. Any new outcome must do
 * the same pair, or the progress indicator stays up.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

import org.json.JSONObject;

/**
 * Mediates between the registration view and the interactor, and receives the interactor's
 * results itself.
 */
public class RegisterPresenterImpl implements RegisterPresenter, OnRegisterFinishedListener {

    private RegisterView registerView;
    private RegisterInteractor registerInteractor;

    public RegisterPresenterImpl(RegisterView registerView) {
        this.registerView = registerView;
        // The interactor is built here rather than passed in, so every presenter uses a
        // RegisterInteractorImpl.
        this.registerInteractor = new RegisterInteractorImpl();
    }

    @Override
    public void Register(JSONObject data) {
        // Progress must be shown before the call, because the interactor may call back
        // synchronously, for example when offline. The hide must come after the show.
        registerView.showProgress();
        registerInteractor.register(data, this);
    }

    @Override
    public void onShowDialogDNIError() {
        registerView.hideProgress();
        registerView.showDialogDNIError();
    }

    @Override
    public void onShowDialogPhoneError() {
        registerView.hideProgress();
        registerView.showDialogPhoneError();
    }

    @Override
    public void onShowDialogEmailError() {
        registerView.hideProgress();
        registerView.showDialogEmailError();
    }

    @Override
    public void onSuccess(String message) {
        registerView.hideProgress();
        registerView.showDialogSuccess(message);
    }

    @Override
    public void onError() {
        registerView.hideProgress();
        registerView.showDialogError();
    }
}
