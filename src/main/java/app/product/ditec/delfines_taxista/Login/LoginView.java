/*
 * Screen operations the login presenter calls to show progress, errors, success and navigation.
 */
package app.product.ditec.delfines_taxista.Login;

import android.content.Context;

public interface LoginView {
    void showProgress();
    void hideProgress();
    void showDialogErrorConnection();
    void showDialogErrorLogin();
    void showDialogErrorUserPass();
    void setEmailError();
    void setPasswordError();
    void finishLogin();
    Context getContextApp();
    void showDialogSuccessLogin();
    void navigateToMap();
}
