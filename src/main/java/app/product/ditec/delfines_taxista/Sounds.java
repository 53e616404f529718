/*
 * Posts a notification whose text is the given message and whose tap opens MapActivity. Each call
 * fetches the NotificationManager, builds the notification with big-text style and a sound URI,
 * attaches NotificationService's channel from API 26 on, then posts it.
 */
package app.product.ditec.delfines_taxista;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.product.ditec.delfines_taxista.Map.MapActivity;

public class Sounds {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public void sendNotification(String msg, Context context) {
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" );
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 31 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there; older versions pass no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MapActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Notificacion Delfines")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setSound(sound);
        // From API 26 on, a notification without a channel is not shown. This one shares the
        // service's channel; creating a channel that exists already leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NotificationService.NOTIFICATION_CHANNEL_ID,
                    NotificationService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            mBuilder.setChannelId(NotificationService.NOTIFICATION_CHANNEL_ID);
        }
        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
