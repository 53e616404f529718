/*
 * Reports a registration's outcome: one of three duplicate-data errors, success with a message, or
 * failure.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

public interface OnRegisterFinishedListener {


    void onShowDialogDNIError();
    void onShowDialogPhoneError();
    void onShowDialogEmailError();
    void onSuccess(String message);
    void onError();
}
