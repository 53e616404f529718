/*
 * Declares what the notification-list screen must offer: enabling and disabling coverage, service
 * and emergency controls, showing connection states, error and status dialogs, progress, a balance
 * text, and moving to login or to a map for a Request.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.content.Context;
import android.view.View;

import app.product.ditec.delfines_taxista.Model.Request;

/**
 * Extending View.OnClickListener means every implementation must also handle clicks itself, and
 * getContext hands callers the Context they need.
 */
public interface ListNotificationView extends View.OnClickListener{
    void ableCoverageButtons(boolean enable);
    void checkCoverage();
    void cleanList();
    void closeservice();
    void stateDisconnected();
    void stateConnected();
    void stateReconnecting();
    void validateAcceptRequestadapter(Request data);
    void disappearState();
    void changegps();
    void changeDisable();
    void changeEnable();
    void changeDisablefabService();
    void changeEnablefabService();
    void navigateToMap(Request data);
    void changeDisablefabSospechoso();
    void changeEnablefabSospechoso();

    void showDialogEnable();
    void showDialogDisable();
    void showDialogErrorSend();
    void showDialogErrorAccepted();
    void showDialogGPS();
    void showDialogNotExist();
    void showDialogNoCredit();
    void showDialogTaken();
    void showDialogInstallVersion();
    void showDialogConnection();

    void navigatetologin();
    void showProgress();
    void hideProgress();

    void showrequests();
    void updateList();
    void turnScreenOn();
    Context getContext();
    void setAvailableBalance(String availableBalance);
    void emergencyDisabled();
    void emergencyEnabled();

    void showGetPositionCorrectly();
}
