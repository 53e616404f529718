/*
 * When it receives a broadcast, schedules a repeating alarm that sends MyNotificationReceiver a
 * broadcast about every 30 seconds, starting now and waking the device.
 */
package app.product.ditec.delfines_taxista;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class MyScheduleReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MyNotificationReceiver.class);
        PendingIntent pendingIntent;
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before making this one;
        // FLAG_IMMUTABLE is added from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,Calendar.getInstance().getTimeInMillis(),REPEAT_TIME,pendingIntent);
    }

    /**
     * 1000 × 30 = 30 000 ms. Because setInexactRepeating is used, the system may shift and batch
     * the actual firings.
     */
    private static final long REPEAT_TIME = 1000 * 30;
}
