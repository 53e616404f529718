package app.product.ditec.delfines_taxista.AutoRegister;

/**
 * Screen operations the registration presenter drives, one per outcome.
 */
public interface RegisterView {
    void showProgress();
    void hideProgress();
    void showDialogDNIError();
    void showDialogPhoneError();
    void showDialogEmailError();
    void showDialogSuccess(String message);
    void showDialogError();
}
