/*
 * Callbacks through which the interactor reports a failure, a missing connection, or parsed driver
 * data.
 */
package app.product.ditec.delfines_taxista.Account;

import app.product.ditec.delfines_taxista.Model.TaxiDriver;

public interface OnAccountFinishedListener {
    void onError();
    void onInternetError();
    void onSuccessGetUserData(TaxiDriver taxiDriver);
}
