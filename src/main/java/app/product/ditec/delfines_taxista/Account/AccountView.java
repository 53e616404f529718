/*
 * Operations the presenter calls to show account fields, progress and a connection error dialog;
 * AccountActivity implements them and returns itself as the Context.
 */
package app.product.ditec.delfines_taxista.Account;

import android.content.Context;

public interface AccountView {
    void setName(String name);
    void setRunningCost(String runningCost);
    void setTotalRunning(String totalRunning);
    void setEmail(String email);
    void showProgress();
    void hideProgress();
    void finishAccount();
    void showDialogInternetError();
    Context getContext();
    void setAvailableBalance(String availableBalance);
    void setBono(String bono);
}
