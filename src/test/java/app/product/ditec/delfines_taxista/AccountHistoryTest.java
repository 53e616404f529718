/*
 * Robolectric tests that reach the driver's screens through the request list's drawer. They check
 * both what the screens show and what the server then records. finishedTrip places a passenger
 * request, accepts it from the list, boards and finishes it on the trip screen, and returns the
 * newest request the operator endpoint lists. The account and history tests build on it. Tests
 * that change the default time zone restore it in a finally block, since the zone is shared by
 * every later test in the process.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.product.ditec.delfines_taxista.Account.AccountActivity;
import app.product.ditec.delfines_taxista.History.Helpers;
import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.History.HistoryActivity;
import app.product.ditec.delfines_taxista.Model.Mensaje;
import app.product.ditec.delfines_taxista.Map.MapActivity;
import app.product.ditec.delfines_taxista.MessagesCentral.MessagesCentralActivity;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Messages to and from the central, the account and the history by month. */
public class AccountHistoryTest extends ServerHarness {

    /** The screen that this drawer item opens. */
    static Activity fromDrawer(ListNotificationActivity list, int item) throws Exception {
        // The item is selected through the activity's own handler, and the intent it started is
        // then opened, which gives back the new screen ready to inspect.
        NavigationView drawer = list.findViewById(R.id.nav_view);
        list.onNavigationItemSelected(drawer.getMenu().findItem(item));
        return StartupTest.open(shadowOf(list).getNextStartedActivity());
    }

    /** The notification the app posted with this text, or null. */
    static Notification notification(Application app, String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching uses only the notification's main text, and the first match wins.
        // String.valueOf turns a missing text into "null", so it never equals a real message.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    /** A request with this generado, accepted from the list, then boarded and finished on the trip screen. */
    private JSONObject finishedTrip(String generado) throws Exception {
        // Carla's name, phone, note and address are what historyTabs reads back from the history
        // row. generado is spliced raw into the JSON text, so it must contain no quotes.
        String id = new JSONObject(call("/passenger/request", "{\"email\":\"pax@mail.test\",\"name\":\"Carla\","
                + "\"phone\":\"999111222\",\"lat\":-12.047,\"lng\":-77.043,\"address\":\"Av. Grau 123\","
                + "\"note\":\"Puerta verde\",\"promotion\":true,\"price\":\"12\",\"exactprice\":\"12\","
                + "\"generado\":\"" + generado + "\"}")).getString("id");
        // The list must be empty beforehand: the request is taken as element 0 once the list holds
        // exactly one.
        waitFor("the request to reach the list", () -> App.getlistRequest().size() == 1);
        list.validateAcceptRequestadapter(App.getlistRequest().get(0));
        MapActivity map = (MapActivity) StartupTest.open(started(MapActivity.class.getName()));
        TripTest.board(map);
        map.findViewById(R.id.btnFinish).performClick();
        TripTest.confirm();
        // Finishing the trip closes the map screen, and that is the signal to read the server's
        // list.
        waitFor("the list to open", map::isFinishing);
        JSONArray requests = array("/operator/requests");
        // The newest request is taken to be the last element of the operator's list.
        return requests.getJSONObject(requests.length() - 1);
    }

    /**
     * Sending clicks the third child of the input's parent, so this depends on the layout keeping
     * that order.
     */
    private void send(Activity central, String message) {
        EditText text = central.findViewById(R.id.edtmensajecentral);
        text.setText(message);
        ((ViewGroup) text.getParent()).getChildAt(2).performClick(); // "Enviar"
    }

    @Test
    public void messageToCentralIsStoredAndAnErrorShowsTheToast() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        Activity central = fromDrawer(list, R.id.nav_messagecentral);
        send(central, "Llanta baja en Av. Grau");
        // The progress dialog is up right after sending, before the reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the OK to hide the progress", () -> !ShadowDialog.getLatestDialog().isShowing());
        JSONObject stored = new JSONArray(call("/operator/inbox")).getJSONObject(0);
        assertEquals(DRIVER, stored.getString("from"));
        assertEquals("Llanta baja en Av. Grau", stored.getString("message"));

        // A message of only spaces shows the error toast and closes progress. The inbox keeps its
        // single entry.
        send(central, "   ");
        waitFor("the error toast", () -> "No se pudo enviar correctamente, intentelo nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, new JSONArray(call("/operator/inbox")).length());
    }

    @Test
    public void messageToCentralOfflineShowsTheConnectionDialog() throws Exception {
        Activity central = StartupTest.open(new Intent(app, MessagesCentralActivity.class));
        // The network is removed after the screen opens, so only the send meets the offline state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(central, "Hola");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Los datos estan desactivados", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper is idled
        // before the settings intent is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(central).getNextStartedActivity().getAction());
    }

    @Test
    public void messageFromCentralNotifiesAndShowsOnItsScreen() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        // The message is addressed to DRIVER, and the notification shows it prefixed with
        // "Central: ".
        call("/operator/message", "{\"message\":\"Reunion a las 5\",\"email\":\"" + DRIVER + "\"}");
        waitFor("the notification", () -> notification(app, "Central: Reunion a las 5") != null);
        // Not PREPARED means the alert sound was started. In the silenced case of soundCheckbox
        // the player stays PREPARED.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.notifimessagecentral).getState());
        assertEquals("Reunion a las 5", Mensaje.getMensaje());
        // The notification's content intent is unwrapped and opened, to check the screen it leads
        // to.
        Intent opens = shadowOf(notification(app, "Central: Reunion a las 5").contentIntent).getSavedIntent();
        assertEquals("Reunion a las 5", text(StartupTest.open(opens), R.id.smsrecibido));
    }

    @Test
    public void accountShowsTheServersDataAndItsChangeAfterATrip() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        Activity account = fromDrawer(list, R.id.nav_account);
        // The wait is on the balance because the data arrive asynchronously. Once it reads 12, the
        // other fields are expected to be filled too.
        waitFor("the driver's data", () -> text(account, R.id.txtBalanceAccount).equals("12"));
        assertEquals("Luis Quispe", text(account, R.id.txtNameAccount));
        assertEquals(DRIVER, text(account, R.id.txtEmailAccount));
        assertEquals("5", text(account, R.id.txtBono));
        assertEquals("3", text(account, R.id.txtRacingAccount));

        // One finished trip with an empty generado takes the balance from 12 to 11 and the trip
        // count from 3 to 4.
        finishedTrip("");
        // The account screen is reopened from the drawer so its data are fetched again.
        Activity again = fromDrawer(list, R.id.nav_account);
        assertEquals("Luis Quispe", text(again, R.id.txtNameAccount));
        waitFor("the new credit", () -> text(again, R.id.txtBalanceAccount).equals("11"));
        assertEquals("4", text(again, R.id.txtRacingAccount));
    }

    @Test
    public void accountOfflineOffersTheSettings() throws Exception {
        // The network is off before the screen opens, so the dialog comes from its start-up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity account = StartupTest.open(new Intent(app, AccountActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(account).getNextStartedActivity().getAction());
    }

    @Test
    public void soundCheckboxSilencesTheServicesAlerts() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        CheckBox sound = fromDrawer(list, R.id.nav_account).findViewById(R.id.checksonido);
        assertTrue(sound.isChecked());
        // Unchecked: the next central message still notifies, but its player stays PREPARED, so no
        // sound plays.
        sound.performClick();
        call("/operator/message", "{\"message\":\"uno\"}");
        waitFor("the first notification", () -> notification(app, "Central: uno") != null);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.notifimessagecentral).getState());

        // Checked again: the next message's sound leaves the PREPARED state.
        sound.performClick();
        call("/operator/message", "{\"message\":\"dos\"}");
        waitFor("the sound", () -> shadowOf(service.notifimessagecentral).getState() != ShadowMediaPlayer.State.PREPARED);
    }

    @Test
    public void historyOpensOnThisMonthAndListsEachMonthsTrips() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        // One trip with generado GOP and one without give the trip's month two rows. historyTabs
        // expects their backgrounds to be greenop and greenpas.
        finishedTrip("GOP");
        String finishedAt = finishedTrip("").getString("finishedAt");
        // The device's zone puts the trip in the afternoon (14:00 to 15:59) of its UTC day.
        TimeZone before = TimeZone.getDefault();
        // The offset is min(14, 15 − UTC hour), with the hour taken from characters 11–13 of
        // finishedAt. Hour 03 gives GMT+12 and a local time of 15:xx; hour 00 gives GMT+14 and
        // 14:xx; hour 20 gives GMT-05 and 15:xx. Each case stays on the same calendar date.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.min(14, 15 - Integer.parseInt(finishedAt.substring(11, 13))))));
        try {
            historyTabs(Helpers.formatDate(finishedAt));
        } finally {
            // Restored even when an assertion fails, so later tests see the original zone.
            TimeZone.setDefault(before);
        }
    }

    private void historyTabs(Calendar finished) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the host's clock starts in 1970
        HistoryActivity history = (HistoryActivity) fromDrawer(list, R.id.nav_history);
        ViewPager pager = history.findViewById(R.id.Pager);
        // The pager opens on the current month. Calendar.MONTH counts from 0, the same as the page
        // index.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), pager.getCurrentItem());
        for (int month = 0; month < 12; month++) {
            pager.setCurrentItem(month, false);
            // FragmentPagerAdapter tags each page fragment "android:switcher:<pager
            // id>:<position>", which is how each month's fragment is found.
            String tag = "android:switcher:" + R.id.Pager + ":" + month;
            // Pages load after setCurrentItem, so the test waits until the month's list exists and
            // has an adapter.
            waitFor("month " + (month + 1), () -> rows(history, tag) != null && rows(history, tag).getAdapter() != null);
            // Only the month of the finished trips holds rows, both of them; every other month is
            // empty.
            assertEquals(month == finished.get(Calendar.MONTH) ? 2 : 0, rows(history, tag).getAdapter().getCount());
        }
        ListView rows = rows(history, "android:switcher:" + R.id.Pager + ":" + finished.get(Calendar.MONTH));
        // The row is built straight from the adapter rather than from the list's visible children.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Carla", text(row, R.id.txtListName));
        assertEquals("999111222", text(row, R.id.txtListPhone));
        assertEquals("Promocionado", text(row, R.id.txtListPromotion));
        assertEquals("Puerta verde", text(row, R.id.txtminota));
        assertEquals("Av. Grau 123", text(row, R.id.txtListAddress));
        // The expected text is formatted in the default zone set by the calling test, so it
        // matches the device's local time.
        assertEquals(new SimpleDateFormat("d/M/yyyy HH:mm").format(finished.getTime()), text(row, R.id.txtListDate));
        assertEquals(app.getColor(R.color.greenpas), background(row));
        assertEquals(app.getColor(R.color.greenop), background(rows.getAdapter().getView(0, null, rows)));
    }

    private static int background(View row) {
        return ((ColorDrawable) ((LinearLayout) row.findViewById(R.id.llhistory)).getBackground()).getColor();
    }

    private static ListView rows(HistoryActivity history, String tag) {
        Fragment month = history.getSupportFragmentManager().findFragmentByTag(tag);
        // This is null until the month fragment and its view exist. Otherwise the list is taken as
        // the view's first child.
        return month == null || month.getView() == null ? null : (ListView) ((ViewGroup) month.getView()).getChildAt(0);
    }

    @Test
    public void formatDateReadsTheServersUtcTimeIntoTheDeviceZone() {
        TimeZone before = TimeZone.getDefault();
        // Lima stays at UTC−5, so 03:30:05 UTC on the 12th reads as 22:30 on the 11th.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Lima"));
        try {
            Calendar date = Helpers.formatDate("2026-04-12T03:30:05.250Z");
            assertEquals(11, date.get(Calendar.DAY_OF_MONTH));
            assertEquals(Calendar.APRIL, date.get(Calendar.MONTH));
            assertEquals(22, date.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, date.get(Calendar.MINUTE));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
