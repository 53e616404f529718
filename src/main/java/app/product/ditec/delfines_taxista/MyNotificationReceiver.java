/*
 * On each broadcast, starts NotificationService under a wake lock when State.onLogin is set, but
 * only below API 26. On API 26 and later this receiver starts nothing.
 */
package app.product.ditec.delfines_taxista;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.product.ditec.delfines_taxista.Model.State;

public class MyNotificationReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (State.onLogin()) {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startWakefulService(context, serviceIntent);
            }

        }
    }
}
