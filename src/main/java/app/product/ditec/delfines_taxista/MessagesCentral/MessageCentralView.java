/*
 * Callbacks the presenter uses to drive the message screen's progress and dialogs.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

import android.content.Context;

public interface MessageCentralView {
    Context getContext();
    void hideProgress();
    void showDialogFailedSend();
    void showProgress();
    void showDialogConnection();
}
