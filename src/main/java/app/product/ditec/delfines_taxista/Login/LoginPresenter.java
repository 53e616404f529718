/*
 * Presenter contract: submit credentials, or report whether a session exists.
 */
package app.product.ditec.delfines_taxista.Login;

public interface LoginPresenter {
    void validateCredentials(String username, String password);
    boolean validateSession();
}
