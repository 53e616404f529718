/*
 * Outcomes a login check reports: field errors, rejection, connection failure or success.
 */
package app.product.ditec.delfines_taxista.Login;

public interface OnLoginFinishedListener {
    void onUsernameError();
    void onUserPassError();
    void onPasswordError();
    void onLoginError();
    void onErrorConnection();
    void onSuccess(String email);
}
