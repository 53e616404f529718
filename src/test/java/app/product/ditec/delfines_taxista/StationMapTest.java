/*
 * Exercises the station map and several side screens against the harness server, with a second
 * driver played by a plain Socket.IO client on the /taxi namespace that signs in, reports
 * positions and raises emergencies. Helpers fetch the GoogleMap behind a fragment, find markers by
 * title and read each marker's icon resource, so tests can assert which mipmap a taxi or reported
 * point gets. Other tests cover advertising pushes, the ad splash, the map chooser's result,
 * listener removal on destroy, the marker-type dialog, a screen whose buttons start nothing, and
 * the boot alarm. The second socket is disconnected after each test.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.DialogPersonal.DialogPublicidadActivity;
import app.product.ditec.delfines_taxista.DialogPersonal.DialogTipoMarcadorActivity;
import app.product.ditec.delfines_taxista.MapChooser.MapChooserActivity;
import app.product.ditec.delfines_taxista.MapChooser.TouchableWrapper;
import app.product.ditec.delfines_taxista.Messages.MessageDemoActivity;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.Permission.ActivityPermission;
import app.product.ditec.delfines_taxista.Publicidad.PublicidadActivity;
import app.product.ditec.delfines_taxista.TaxiStation.TaxiStationActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The station map and its points, advertising, the screens nothing opens, the boot watchdog. */
public class StationMapTest extends ServerHarness {
    /**
     * OTHER is both the second driver's email and the code of the points it owns, so marker titles
     * such as "Trafico " + OTHER identify its markers.
     */
    private static final String OTHER = "driver2@taxi.test";
    private Socket other;

    @After
    public void dropOtherDriver() {
        if (other != null) other.disconnect();
    }

    /** Another driver's app, played by a plain socket client. */
    private void otherSignsIn() throws Exception {
        // A separate client on the same server's /taxi namespace stands in for another device.
        other = IO.socket(baseUrl + "/taxi");
        other.connect();
        other.emit("signin", new JSONObject().put("email_driver", OTHER).put("myversion", 10));
        // Later emits depend on the server knowing this socket, so the helper returns only once
        // the server reports OTHER as signed in.
        waitFor("the other driver to sign in", () -> signedIn(OTHER));
    }

    private void otherAt(double lat, double lng, boolean emergency) throws Exception {
        // Emits "send map" with, in order, the sender's email, a JSON carrying the emergency flag,
        // false, then latitude and longitude; tests read the latitude back from the marker to see
        // the update.
        other.emit("send map", OTHER, new JSONObject().put("emergency", emergency), false, lat, lng);
    }

    private TaxiStationActivity openStation() throws Exception {
        // The station screen is opened only after a nonzero latitude is stored in
        // NotificationService's prefs; 0 is the getFloat default here and means nothing has been
        // stored yet.
        waitFor("the stored position", () -> NotificationService.prefs.getFloat("latitude_taxidriver", 0) != 0);
        return (TaxiStationActivity) AccountHistoryTest.fromDrawer(list, R.id.nav_taxistation);
    }

    static GoogleMap map(AppCompatActivity activity, int id) {
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda and the wait below lasts until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title equals the given one, or null; calling equals on
        // the argument keeps untitled markers from throwing.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    private static int icon(Marker marker) {
        // Icons are compared by the resource id held in the marker's options, so assertions can
        // name R.mipmap entries directly.
        return marker.getOptions().getIcon().getResourceId();
    }

    @Test
    public void stationMapDrawsPointsTaxisInEmergencyAndTheirUpdates() throws Exception {
        // This point is created before the driver signs in, so the map must draw it from the
        // stored points rather than from a live broadcast; type 2 is expected under the "Trafico "
        // title with the traffic icon.
        call("/api/points/create", "{\"code\":\"" + OTHER + "\",\"lat\":-12.05,\"lon\":-77.04,\"tipo\":2}");
        signIn(DRIVER, -12.0464, -77.0428);
        otherSignsIn();
        otherAt(-12.06, -77.05, false);
        // The emergency for OTHER is raised, and the next line waits until the server's alarm list
        // names OTHER before the map opens, so the taxi is expected with the panic icon.
        other.emit("emergency", new JSONObject().put("email", OTHER).put("valor", 1));
        waitFor("the emergency", () -> call("/api/taxis/alarm").contains(OTHER));
        // The emergency also makes this device start DialogPersonalActivity, which this line
        // checks.
        started("DialogPersonalActivity");
        GoogleMap map = map(openStation(), R.id.mapa);
        waitFor("the point and the taxi", () -> marker(map, "Trafico " + OTHER) != null && marker(map, OTHER) != null);
        assertEquals(R.mipmap.ubicaciontrafico, icon(marker(map, "Trafico " + OTHER)));
        assertEquals(R.mipmap.taxipanico, icon(marker(map, OTHER)));

        // A move sent with emergency true keeps the panic icon; the wait compares the marker's
        // latitude with the emitted value exactly.
        otherAt(-12.07, -77.06, true);
        waitFor("the taxi to move", () -> marker(map, OTHER).getPosition().latitude == -12.07);
        assertEquals(R.mipmap.taxipanico, icon(marker(map, OTHER)));
        // A point created while the map is open has to arrive live; type 4 is expected under the
        // "Operativo Municipio " title with the municipal icon.
        call("/api/points/create", "{\"code\":\"" + OTHER + "\",\"lat\":-12.08,\"lon\":-77.07,\"tipo\":4}");
        waitFor("the new point", () -> marker(map, "Operativo Municipio " + OTHER) != null);
        assertEquals(R.mipmap.ubicacionmunicipio, icon(marker(map, "Operativo Municipio " + OTHER)));
    }

    @Test
    public void supervisorSeesTheTaxisOfTheGroup() throws Exception {
        signIn("super@taxi.test", -12.0464, -77.0428);
        // The station screen is opened only after the supervisor flag is set, because the screen
        // reads the flag when it starts.
        waitFor("the supervisor flag from the list's data", TaxiDriver::loadIssupervisor);
        GoogleMap map = map(openStation(), R.id.mapa);
        otherSignsIn();
        otherAt(-12.06, -77.05, false);
        // The group's taxi must both exist and show the emitted latitude; with no emergency raised
        // it carries the online icon.
        waitFor("the group's taxi", () -> marker(map, OTHER) != null && marker(map, OTHER).getPosition().latitude == -12.06);
        assertEquals(R.mipmap.taxionline, icon(marker(map, OTHER)));
    }

    @Test
    public void reportedPointIsStoredAndDrawnAndARefusalShowsTheError() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        TaxiStationActivity station = openStation();
        GoogleMap map = map(station, R.id.mapa);
        // The saved point takes the camera target's latitude, as the assertion below checks, so
        // the camera must first be centred on the driver.
        waitFor("the camera on the driver", () -> map.getCameraPosition().target.latitude != 0);
        // The view tagged "2" reports a type 2 point at the current camera target.
        station.getWindow().getDecorView().findViewWithTag("2").performClick();
        waitFor("the saved toast", () -> "Se guardo correctamente".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the first stored point, so the server's point store must start empty for this
        // test.
        JSONObject point = new JSONArray(call("/operator/points")).getJSONObject(0);
        assertEquals(DRIVER, point.getString("code"));
        assertEquals(2, point.getInt("tipo"));
        assertEquals(map.getCameraPosition().target.latitude, point.getDouble("lat"), 1e-6);
        waitFor("the broadcast point", () -> marker(map, "Trafico " + DRIVER) != null);

        // A bare view tagged "Apoyo" is handed straight to fabmarker; saving fails, the error
        // toast shows and the stored count stays at one.
        View unknownType = new View(station);
        unknownType.setTag("Apoyo");
        station.fabmarker(unknownType);
        waitFor("the error toast", () -> "Ha ocurrido un error al guardar la ubicacion".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new JSONArray(call("/operator/points")).length());
    }

    @Test
    public void otherDriversPointNotifiesAndOpensTheMapThere() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        call("/api/points/create", "{\"code\":\"" + OTHER + "\",\"lat\":-12.1,\"lon\":-77.1,\"tipo\":3}");
        String text = "Evento reportado por  " + OTHER;
        // The notification is looked up by its exact text, including the double space before the
        // email.
        waitFor("the notification", () -> AccountHistoryTest.notification(app, text) != null);
        // The service's point-sound player must not be left merely PREPARED once the notification
        // is posted.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.notifimarcador).getState());
        // The notification's content intent is opened directly, and the station screen centres on
        // the point's coordinates, -12.1 and -77.1, asserted below.
        Intent opens = shadowOf(AccountHistoryTest.notification(app, text).contentIntent).getSavedIntent();
        GoogleMap map = map((TaxiStationActivity) StartupTest.open(opens), R.id.mapa);
        assertEquals(-12.1, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-77.1, map.getCameraPosition().target.longitude, 1e-9);
        waitFor("the point", () -> marker(map, "Evento " + OTHER) != null);
    }

    /**
     * Base64 image posted as the advertising banner; showsBanner recognises it by a bitmap width
     * of 3.
     */
    private static final String BANNER = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";

    /** The 3x2 banner, once Picasso has loaded it from the server into this view. */
    private static boolean showsBanner(ImageView view) {
        // Checks the drawable type before reading its bitmap, so an empty view or a non-bitmap
        // placeholder gives false instead of throwing.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 3;
    }

    @Test
    public void advertisingPushShowsTheServersBanner() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        // Posting the banner to the operator endpoint pushes it to the signed-in driver; the wait
        // holds until the list screen's latest started activity is the advertising dialog.
        call("/operator/advertising", "{\"banner\":\"" + BANNER + "\"}");
        waitFor("the advertising dialog", () -> startedBy(list) != null
                && startedBy(list).getComponent().getClassName().equals(DialogPublicidadActivity.class.getName()));
        // The advertising sound player must have left the PREPARED state once the push arrives.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.RepRecibirPublicidad).getState());
        // getNextStartedActivity takes that intent off the list's queue before the dialog is
        // opened from it.
        Activity dialog = StartupTest.open(shadowOf(list).getNextStartedActivity());
        ImageView banner = dialog.findViewById(R.id.publicidadimg);
        waitFor("the banner", () -> showsBanner(banner));
        dialog.findViewById(R.id.btndialogpersonal).performClick();
        // The dialog's button only closes it; nothing else is checked after the click.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void adSplashShowsTheLastBannerThenMovesOn() throws Exception {
        // On this first run no banner has been shown yet, and the splash still moves on to the
        // permission screen.
        Activity first = StartupTest.open(new Intent(app, PublicidadActivity.class));
        waitFor("the splash to move on", () -> startedBy(first) != null);
        assertEquals(ActivityPermission.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Opening the advertising dialog makes it show a banner, and a splash opened afterwards
        // must show a drawable equal to that one.
        ImageView shown = StartupTest.open(new Intent(app, DialogPublicidadActivity.class)).findViewById(R.id.publicidadimg);
        waitFor("the banner", () -> shown.getDrawable() != null);
        Activity splash = StartupTest.open(new Intent(app, PublicidadActivity.class));
        assertEquals(shown.getDrawable(), ((ImageView) splash.findViewById(R.id.publicidadimg)).getDrawable());
        waitFor("the splash to move on", () -> splash.isFinishing());
        assertEquals(ActivityPermission.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapChooserReturnsTheCentreItWasMovedTo() throws Exception {
        // The device fix is set before the chooser opens, so the map centres there and Accept
        // returns exactly these coordinates.
        moveTo(-12.0464, -77.0428);
        MapChooserActivity chooser = Robolectric.buildActivity(MapChooserActivity.class).setup().get();
        View wrapper = chooser.getSupportFragmentManager().findFragmentById(R.id.mapView).getView();
        assertTrue(wrapper instanceof TouchableWrapper);
        // ACTION_DOWN sets the static mMapIsTouched flag and ACTION_UP clears it; being static,
        // the flag belongs to the class, not this instance.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(MapChooserActivity.mMapIsTouched);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(MapChooserActivity.mMapIsTouched);
        waitFor("the camera on the fix", () -> map(chooser, R.id.mapView).getCameraPosition().target.latitude != 0);
        // Drains pending main-looper tasks so the map's centre is in place when Accept is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.btnAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(-12.0464, shadowOf(chooser).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-77.0428, shadowOf(chooser).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void mapChooserIgnoresAcceptUntilTheMapHasACentre() {
        // No fix was set here, so the map has no centre and Accept must leave the screen open.
        MapChooserActivity chooser = Robolectric.buildActivity(MapChooserActivity.class).setup().get();
        chooser.findViewById(R.id.btnAccept).performClick();
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void closedStationMapStopsListeningOnTheSocket() {
        // Setting the supervisor flag first also registers the supervisor event; after a full
        // lifecycle to destroy, none of the three station events may keep a listener on the shared
        // App socket.
        TaxiDriver.saveIssupervisor(true);
        Robolectric.buildActivity(TaxiStationActivity.class).setup().pause().stop().destroy();
        for (String event : new String[] {"ubicationalarma", "ubicationsupervisor", "new ubication taxi"}) {
            assertFalse(event, App.getSocket().hasListeners(event));
        }
    }

    @Test
    public void markerTypeDialogReturnsTheChosenType() {
        DialogTipoMarcadorActivity dialog = Robolectric.buildActivity(DialogTipoMarcadorActivity.class).setup().get();
        // The view tagged "3" chooses type 3, which comes back as the string extra "tipo" with
        // RESULT_OK.
        dialog.getWindow().getDecorView().findViewWithTag("3").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("3", shadowOf(dialog).getResultIntent().getStringExtra("tipo"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void messageDemoButtonsDoNothing() {
        MessageDemoActivity demo = Robolectric.buildActivity(MessageDemoActivity.class).setup().get();
        // Every Button under the content root is clicked; afterwards no activity may have been
        // started and the screen must not finish.
        clickButtons(demo.findViewById(android.R.id.content));
        assertNull(startedBy(demo));
        assertFalse(demo.isFinishing());
    }

    private static void clickButtons(View view) {
        // Depth-first walk: clicks the view if it is a Button, then recurses into the children of
        // any ViewGroup.
        if (view instanceof Button) view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickButtons(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void bootSetsTheWatchdogAlarmWhichStartsNothingOnThisSdk() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        // Drains the service starts queued by the sign-in so the final null check sees only starts
        // caused by the alarm.
        while (shadowOf(app).getNextStartedService() != null) { } // the starts the sign-in made
        // setPackage limits the boot broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Exactly one alarm, repeating every 30000 ms, whose PendingIntent targets
        // MyNotificationReceiver.
        assertEquals(1, set.size());
        assertEquals(30000, set.get(0).getIntervalMs());
        assertEquals(MyNotificationReceiver.class.getName(), shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
        // Fires the alarm by hand and runs the main looper; on this SDK no service start may
        // follow.
        set.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
