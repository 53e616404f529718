package app.product.ditec.delfines_taxista;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.product.ditec.delfines_taxista.Map.MapActivity;

/**
 * Posts the app's notification; tapping it opens MapActivity.
 */
public class Sounds {
    /**
     * Every call uses this one id, so a new message replaces the previous notification instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public void sendNotification(String msg, Context context) {
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" );
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MapActivity.class), 0);

        // BigTextStyle lets a long msg expand past one line. setContentText supplies the collapsed
        // text.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Notificacion Delfines")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setSound(sound);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
