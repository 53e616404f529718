/*
 * Robolectric tests of the list screen's status controls and of what the operator pushes to a
 * signed-in driver. Each test signs in at LAT, LNG and acts on the list screen. It checks the UI,
 * and for status flags it polls with serverSees until the server's stored status for DRIVER
 * agrees. Requests are placed with ask, and whether the list gains a row shows whether the
 * driver's state and coverage admitted them. Helpers such as click, coverage, menu and overlay
 * read the list screen directly, so they need signIn to have opened it first.
 */
package app.product.ditec.delfines_taxista;

import static app.product.ditec.delfines_taxista.RequestListTest.LAT;
import static app.product.ditec.delfines_taxista.RequestListTest.LNG;
import static app.product.ditec.delfines_taxista.RequestListTest.answer;
import static app.product.ditec.delfines_taxista.RequestListTest.km;
import static app.product.ditec.delfines_taxista.RequestListTest.latestMessage;
import static app.product.ditec.delfines_taxista.RequestListTest.rows;
import static app.product.ditec.delfines_taxista.RequestListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import com.google.android.material.navigation.NavigationView;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The driver's status, coverage and alarm on the list screen, and the operator's pushes. */
public class DriverStatusTest extends ServerHarness {

    /** Clicks a view of the list screen and returns its tint afterwards. */
    int click(int id) {
        // The tint is read after the click, so it reflects the new state. In these tests it is red
        // once a flag is set and green once it is cleared.
        list.findViewById(id).performClick();
        return list.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    String coverage() {
        // The coverage label is looked up through the window's decor view rather than the content
        // view.
        return text(list.getWindow().getDecorView(), R.id.txtCoverage);
    }

    void serverSees(String key, boolean value) {
        // The server learns the status asynchronously, so this polls. optBoolean gives false for a
        // missing key, so waiting for false also passes before the key was ever sent.
        waitFor("the server to see " + key + " " + value, () -> status(DRIVER).optBoolean(key) == value);
    }

    @Test
    public void fabSwitchesBetweenFreeAndOccupied() {
        signIn(DRIVER, LAT, LNG);
        // At 1 km, inside the coverage of a free driver, so one row appears.
        ask("Ana", km(1), LNG, "");
        rows(list, 1);
        // Switching to occupied shows a red tint, the desactivado toast and 0 KM, and the existing
        // row is dropped.
        assertEquals(app.getColor(R.color.red), click(R.id.fab));
        assertEquals(app.getString(R.string.desactivado), ShadowToast.getTextOfLatestToast());
        assertEquals("0 KM", coverage());
        rows(list, 0);
        serverSees("ocupado", true);
        // Occupied: even a request that passes at any distance is left out.
        ask("Beto", km(1), LNG, ",\"generado\":\"GOP1\"");
        RequestListTest.handled(this);
        assertEquals(0, App.getlistRequest().size());
        assertEquals(app.getColor(R.color.green), click(R.id.fab));
        assertEquals(app.getString(R.string.activado), ShadowToast.getTextOfLatestToast());
        // Back to free, the coverage reads 3 KM, not the 5 KM the screen starts with.
        assertEquals("3 KM", coverage());
        serverSees("ocupado", false);
        ask("Cora", km(1), LNG, "");
        rows(list, 1);
    }

    @Test
    public void servicioAndSospechosoToggleTheirFlags() {
        signIn(DRIVER, LAT, LNG);
        assertEquals(app.getColor(R.color.red), click(R.id.fabservicio));
        assertTrue(Settings.onserviceC());
        serverSees("servicioc", true);
        assertEquals(app.getColor(R.color.red), click(R.id.fabsospechoso));
        assertTrue(Settings.onsospechoso());
        serverSees("sospechoso", true);
        assertEquals(app.getColor(R.color.green), click(R.id.fabservicio));
        assertFalse(Settings.onserviceC());
        serverSees("servicioc", false);
    }

    @Test
    public void coverageButtonsStayWithinBoundsAndDecideLaterRequests() {
        signIn(DRIVER, LAT, LNG);
        // Coverage starts at 5 KM. Six decrements end at 1 KM, so extra taps below it have no
        // effect.
        assertEquals("5 KM", coverage());
        for (int i = 0; i < 6; i++) list.findViewById(R.id.btnDecrement).performClick();
        assertEquals("1 KM", coverage());
        // A request 2 km away is outside the 1 KM coverage and gets no row.
        ask("Dos", km(2), LNG, "");
        RequestListTest.handled(this);
        for (int i = 0; i < 15; i++) list.findViewById(R.id.btnIncrement).performClick();
        assertEquals("50 KM", coverage());
        // At the same distance with 50 KM coverage, the request is listed. The only row is this
        // later request, not the one refused before.
        String tres = ask("Tres", km(2), LNG, "");
        rows(list, 1);
        assertEquals(tres, App.getlistRequest().get(0).getId());
    }

    Menu menu() {
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is inflated after the screen starts, so the test waits for the alarm
        // item.
        waitFor("the options menu", () -> menu.findItem(R.id.menu_alarm) != null);
        return menu;
    }

    void tapAlarm() {
        menu().performIdentifierAction(R.id.menu_alarm, 0);
    }

    int icon() {
        // The icon is compared by the resource id Robolectric records for the drawable it was
        // created from.
        return shadowOf(menu().findItem(R.id.menu_alarm).getIcon()).getCreatedFromResId();
    }

    @Test
    public void twoAlarmTapsRaiseTheEmergencyAndALaterTapClearsIt() throws Exception {
        signIn(DRIVER, LAT, LNG);
        Socket other = otherDriver("driver2@taxi.test");
        AtomicReference<String> heard = new AtomicReference<>();
        // Records the email carried by the emergency event that the second driver's socket
        // receives.
        other.on("emergency", args -> heard.set(((JSONObject) args[0]).optString("email")));
        tapAlarm();
        // A single tap only arms the alarm and shows the amber icon; the second tap turns it on.
        assertEquals(R.drawable.alarmambar, icon());
        tapAlarm();
        waitFor("OKenabled", () -> State.onEmergency());
        assertEquals(R.drawable.alarmon, icon());
        assertEquals("Alarma activada", ShadowToast.getTextOfLatestToast());
        serverSees("emergency", true);
        waitFor("the other driver to hear it", () -> DRIVER.equals(heard.get()));
        // With the alarm on, a tap counts once the 3 s after the previous tap have passed.
        tapAlarm();
        // Advancing the main looper's clock by 3 s makes the next tap count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tapAlarm();
        waitFor("OKdisabled", () -> !State.onEmergency());
        assertEquals(R.drawable.alarmoff, icon());
        assertEquals("Alarma desactivada", ShadowToast.getTextOfLatestToast());
        serverSees("emergency", false);
        other.close();
    }

    @Test
    public void anEmergencyTheServerRefusesShowsTheSendError() {
        signIn(DRIVER, LAT, LNG);
        // The server answers "error" for a driver it does not know.
        TaxiDriver.saveEmail("nadie@taxi.test");
        // Two taps, the same as when raising the alarm.
        tapAlarm();
        tapAlarm();
        assertEquals("Error al enviar, por favor intentelo de nuevo", latestMessage());
        assertFalse(State.onEmergency());
    }

    @Test
    public void anAlarmWithoutNetworkShowsTheConnectionDialog() {
        signIn(DRIVER, LAT, LNG);
        // The network is removed after sign-in, so only the alarm's send meets the offline state.
        // Progress must not stay up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapAlarm();
        tapAlarm();
        assertEquals("Activa los datos o WI-FI en la configuracion", latestMessage());
        assertFalse(progressShowing());
    }

    @Test
    public void anotherDriversEmergencyOpensTheSupportDialog() throws Exception {
        signIn(DRIVER, LAT, LNG);
        Socket other = otherDriver("driver2@taxi.test");
        // The other driver's emergency carries its email and valor 1. The list answers by starting
        // the support dialog screen.
        other.emit("emergency", new JSONObject().put("email", "driver2@taxi.test").put("valor", 1));
        Activity dialog = StartupTest.open(started("DialogPersonalActivity"));
        // Not PREPARED means the emergency sound was started.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.RepEmergency).getState());
        assertEquals("La unidad driver2@taxi.test Solicita apoyo ", text(dialog.getWindow().getDecorView(), R.id.txtMessageDialogPersonal));
        dialog.findViewById(R.id.btnIrUbicacion).performClick();
        // The location button starts the station screen and closes the dialog.
        started("TaxiStationActivity");
        assertTrue(dialog.isFinishing());
        other.close();
    }

    @Test
    public void aVersionAboveTheAppsBlocksItNowAndOnLaterResumes() {
        signIn(DRIVER, LAT, LNG);
        // Version 10 is stored with no dialog shown, while 11 brings up the update message.
        call("/operator/version", "{\"version_code\":10}");
        waitFor("version 10 to be stored", () -> Settings.getVersion() == 10);
        assertNull(shown());
        call("/operator/version", "{\"version_code\":11}");
        assertEquals("Debe actualizar su versión antes de continuar", latestMessage());
        // Dialogs are cleared so that the message seen after resume must come from the resume
        // itself.
        ShadowAlertDialog.reset();
        resume();
        assertEquals("Debe actualizar su versión antes de continuar", latestMessage());
    }

    @Test
    public void anExpelledDriverIsSuspendedAndLoggedOut() throws Exception {
        signIn(DRIVER, LAT, LNG);
        call("/operator/expel", "{\"email\":\"" + DRIVER + "\"}");
        assertTrue(latestMessage().startsWith("Usted ha sido suspendido de la app"));
        // Once the suspension message is answered, the login screen opens, the login state clears
        // and the notification service stops.
        answer(shown());
        Activity login = StartupTest.open(started("LoginActivity"));
        assertTrue(login.findViewById(R.id.edtEmail).isShown());
        assertFalse(State.onLogin());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The server too now refuses this driver's login as suspended.
        assertTrue(call("/api/login", "{\"email\":\"" + DRIVER + "\",\"password\":\"" + PASSWORD + "\",\"type\":\"taxi\"}").contains("suspendido"));
    }

    @Test
    public void aWithdrawnDriverIsLoggedOutSilently() {
        signIn(DRIVER, LAT, LNG);
        call("/operator/withdraw", "{\"email\":\"" + DRIVER + "\"}");
        // No dialog is expected: the logout happens on its own, the socket leaves and the service
        // stops itself.
        waitFor("the logout", () -> !State.onLogin());
        waitFor("the socket to go", () -> !signedIn(DRIVER));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shown());
    }

    /** The host resumes the list screen. */
    void resume() {
        // onResume is called through the instrumentation, which reruns the screen's checks without
        // leaving it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
    }

    /** The list screen resumed and the overlay dialog it shows. */
    Dialog overlay(String title, int disabled) {
        resume();
        Dialog overlay = ShadowDialog.getLatestDialog();
        // textView4 holds the overlay's title. The button for the check that still passes is
        // disabled.
        assertEquals(title, text(overlay.getWindow().getDecorView(), R.id.textView4));
        assertFalse(overlay.findViewById(disabled).isEnabled());
        // The host has not granted "display over other apps", so the dialog shows in the screen's own window.
        assertNotEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlay.getWindow().getAttributes().type);
        return overlay;
    }

    @Test
    public void gpsOrNetworkOffBringsTheOverlayWithItsSettings() {
        signIn(DRIVER, LAT, LNG);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With only GPS off, the overlay asks for GPS, the Internet button is disabled, and the
        // GPS button opens location settings.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        overlay("Debe activar el GPS y VERIFIQUE ALTA PRECISION", R.id.btnInternet).findViewById(R.id.btnGPS).performClick();
        started(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // While the overlay is up, the driver counts as occupied.
        assertTrue(Settings.occupied());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS back on and no network, the overlay asks for Internet and the GPS button is
        // disabled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        overlay("Verifique si esta conectado a INTERNET", R.id.btnGPS).findViewById(R.id.btnInternet).performClick();
        started(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    }

    @Test
    public void drawerShowsAboutOpensDirectionsAndOverlaySettingAndLogsOut() {
        signIn(DRIVER, LAT, LNG);
        Menu drawer = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_about, 0);
        assertEquals("Versión 0.1.0 Delfines Taxi", latestMessage());
        // The host has the Maps app.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        drawer.performIdentifierAction(R.id.nav_directions, 0);
        // The directions item opens a geo URI with an empty query.
        assertEquals("geo:0,0?q=", started(Intent.ACTION_VIEW).getDataString());
        // The setting item asks first. Its positive button opens the overlay permission settings
        // for this package.
        drawer.performIdentifierAction(R.id.nav_setting, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("package:" + app.getPackageName(), started(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION).getDataString());
        drawer.performIdentifierAction(R.id.nav_logout, 0);
        assertExited();
    }

    void assertExited() {
        // Idling first lets the logout's posted work run before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(State.onServiceP());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor("the socket to go", () -> !signedIn(DRIVER));
        assertTrue(list.isFinishing());
    }

    @Test
    public void quitAsksAndThenStopsTheServiceAndTheSocket() {
        signIn(DRIVER, LAT, LNG);
        ViewGroup bar = (ViewGroup) list.findViewById(R.id.btnIncrement).getParent();
        // The quit control is taken as the last child of the bar holding the increment button.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals("¿DESEA REALMENTE SALIR DE LA APLICACIÓN? ", latestMessage());
        // Answering the confirmation leads to the same exit as the drawer's logout.
        answer(shown());
        assertExited();
    }
}
