/*
 * Contract for fetching a driver's account data by email address.
 */
package app.product.ditec.delfines_taxista.Account;

public interface AccountInteractor {
    void getDataTaxiDriver(String email);
}
