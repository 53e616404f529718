/*
 * Builds a JSON login payload from the credentials and hands it to a LoginInteractorImpl, with
 * itself as the listener. Each listener outcome hides the progress first, then shows the matching
 * field error or dialog on the view. The session check only reads State.onLogin.
 */
package app.product.ditec.delfines_taxista.Login;

import android.util.Log;

import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenterImpl implements LoginPresenter, OnLoginFinishedListener {

    private LoginView loginView;
    private LoginInteractor loginInteractor;


    public LoginPresenterImpl(LoginView loginactivity) {
        this.loginView = loginactivity;
        this.loginInteractor = new LoginInteractorImpl();
    }

    @Override
    public void validateCredentials(String username, String password) {
        // Progress is shown before the payload is built. If a put throws JSONException, the error
        // is only logged and the interactor is never called.
        loginView.showProgress();
        JSONObject user = new JSONObject();
        try {
            user.put(TaxiDriver.EMAIL, username);
            user.put("password", password);
            user.put("gcm", "daddada");
            user.put("type","taxi");
            // This presenter is passed as the listener, so the outcome arrives at one of the
            // callbacks below.
            loginInteractor.validateLogin(user, this);

        } catch (JSONException e) {
            Log.e("LoginException", e.toString());
        }

    }

    @Override
    public void onUsernameError() {
        loginView.hideProgress();
        loginView.setEmailError();
    }

    @Override
    public void onUserPassError() {
        loginView.hideProgress();
        loginView.showDialogErrorUserPass();
    }

    @Override
    public boolean validateSession() {
        return State.onLogin();
    }

    @Override
    public void onErrorConnection() {
        loginView.hideProgress();
        loginView.showDialogErrorConnection();
    }

    @Override
    public void onPasswordError() {
        loginView.hideProgress();
        loginView.setPasswordError();
    }

    @Override
    public void onLoginError() {
        loginView.hideProgress();
        loginView.showDialogErrorLogin();
    }

    @Override
    public void onSuccess(String email) {
        // The session flag and email are stored before navigating. finishLogin runs last, so the
        // login screen closes only after the next activity has been started.
        State.setOnLogin(true);
        TaxiDriver.saveEmail(email);
        loginView.hideProgress();
        loginView.showDialogSuccessLogin();
        loginView.navigateToMap();
        loginView.finishLogin();
    }

}
