/*
 * Contract for starting the account data load and checking for stored data.
 */
package app.product.ditec.delfines_taxista.Account;

public interface AccountPresenter {
    void validateGetData();
    boolean checkData();
}
