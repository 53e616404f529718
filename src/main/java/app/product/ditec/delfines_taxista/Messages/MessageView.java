/*
 * Screen actions the message presenter drives while a reply is sent.
 */
package app.product.ditec.delfines_taxista.Messages;

import android.content.Context;

public interface MessageView {
    void showDialogFailedSend();

    void showProgress();

    void showDialogConnection();

    void hideProgress();

    Context getContext();
}
