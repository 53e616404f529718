/*
 * Callbacks that report the outcomes of notification-list work: emergency send and cancel, request
 * acceptance or refusal, connection and internet errors, loaded driver data, credit and version
 * checks.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import app.product.ditec.delfines_taxista.Model.TaxiDriver;

public interface OnListNotificationFinishedListener {
    void onSuccessSendEmergency();
    void onErrorSendEmergency();
    void onDisabledapp();
    void acceptedRequest();
    void taken();
    void notExist();
    void reconecting();
    void onErrorAcceptedRequest();
    void onSuccessoffEmergency();
    void onErrorConnection();
    void onSuccessGetUserData(TaxiDriver user);
    void onInternetError();
    void noCredit();
    void onIncorrectVersion();
    void onCorrectVersion();
}
