/*
 * Takes an accepted request through the trip screen against the harness server. accepted signs in,
 * has OfferTest post a request, taps the first row, confirms, and returns the MapActivity intent
 * that was started; trip and tripController open that intent and wait until the screen's first
 * check has logged a RESPONSE_CODE. Passenger actions go through /passenger/ endpoints keyed by
 * the stored id, and results are read back from operator and api endpoints, the latest dialog or
 * toast, and the State flags. A second driver socket, created by some tests, is disconnected after
 * each test.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Map.MapActivity;
import app.product.ditec.delfines_taxista.Messages.MessageActivity;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;

import com.google.android.gms.maps.GoogleMap;

import io.socket.client.Socket;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The trip screen, messages with the passenger, board, finish, cancel, resume. */
public class TripTest extends ServerHarness {
    /**
     * Shared with OfferTest so inbox queries use the same passenger email as the posted request.
     */
    private static final String PAX = OfferTest.PAX;
    /**
     * Set by accepted or by tests that post the request themselves; passenger() needs it before it
     * is called.
     */
    private String id;
    private Socket other;
    /**
     * Socket callbacks add to this list off the test thread while waits read it, hence a
     * CopyOnWriteArrayList.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Passenger views compared in order: name, phone, note, pickup address, destination, price and
     * exact price.
     */
    private static final int[] FIELDS = {R.id.txtNameUser, R.id.txtPhoneUser, R.id.txtNoteUser, R.id.txtAddressUser, R.id.txtTo,
            R.id.txtPrice, R.id.txtExactPrice};

    @After
    public void closeOtherDriver() {
        if (other != null) other.disconnect();
    }

    /** Signs in; the passenger asks; the driver taps the row and confirms. The trip screen's intent. */
    private Intent accepted() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        id = OfferTest.request(this, "normal");
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor("the row to show", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Confirms the alert dialog opened by the row tap, which starts the trip screen.
        confirm();
        return started(MapActivity.class.getName());
    }

    /** The trip screen of an accepted request, once its first check (2 s after opening) is answered. */
    private MapActivity trip() throws Exception {
        return tripController().get();
    }

    private ActivityController<MapActivity> tripController() throws Exception {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, accepted()).setup();
        // The screen's first check goes out two seconds after opening, so the looper clock is
        // advanced before waiting for its logged response code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the check's answer", () -> !ShadowLog.getLogsForTag("RESPONSE_CODE").isEmpty());
        return map;
    }

    private void passenger(String what, String extra) {
        // The extra text is inserted raw after the id, so it must start with a comma, as in
        // ",\"message\":...".
        call("/passenger/" + what, "{\"id\":\"" + id + "\"" + extra + "}");
    }

    private static AlertDialog dialog() {
        // The latest alert dialog shown anywhere in the app, so dialogSays and confirm act on
        // whichever dialog came last.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogSays(String message) {
        // A dialog only counts while it is still showing; a dismissed one with the same message
        // returns false.
        return message.equals(shadowOf(dialog()).getMessage().toString()) && dialog().isShowing();
    }

    private static boolean toastSays(String message) {
        return message.equals(ShadowToast.getTextOfLatestToast());
    }

    private JSONObject serverRequest() {
        // First request stored on the server, or null when the list is empty.
        return array("/operator/requests").optJSONObject(0);
    }

    private boolean passengerGot(String message) {
        // Matches the message as an exact "message" value inside the passenger's inbox JSON.
        return call("/passenger/inbox?email=" + PAX).contains("\"message\":\"" + message + "\"");
    }

    static void board(MapActivity map) {
        map.findViewById(R.id.btnOnBoadr).performClick();
        assertTrue(dialogSays("\u00bfEl cliente ya abord\u00f3?"));
        confirm();
        // Boarding is complete once State reports the passenger on board.
        waitFor("the passenger to be on board", State::onTravel);
    }

    private void okBackToTheList(MapActivity map) {
        // Accepting the closing dialog must finish the trip screen, start the list and clear the
        // on-request flag.
        confirm();
        assertTrue(map.isFinishing());
        started(ListNotificationActivity.class.getName());
        assertFalse(State.onRequest());
    }

    @Test
    @Config(qualifiers = "h800dp") // the host's text metrics leave the map no room on its default screen
    public void tripScreenShowsThePassengerAndFramesPickupAndDriver() throws Exception {
        MapActivity map = trip();
        String shown = "";
        for (int field : FIELDS) shown += text(map, field) + "|";
        // Each field's text followed by "|"; the note "Puerta azul" and exact price 15 come from
        // the request OfferTest posts.
        assertEquals("Carla|999111222|Puerta azul|Av. Grau 123|Plaza San Martin|12|15|", shown);
        GoogleMap g = map.getGoogleMapView();
        for (double lat : new double[] {-12.049, -12.048}) {
            moveTo(lat, -77.045);
            // Marker 0 is the pickup and marker 1 the driver; the wait holds until the driver's
            // marker shows the new fix.
            waitFor("the driver's marker", () -> g.getMarkers().size() == 2 && g.getMarkers().get(1).getPosition().latitude == lat);
            // The camera sits midway between the pickup and the driver: for the fix -12.049 and
            // pickup -12.047f the target is about -12.048. The pickup is written as a float
            // literal so it matches the value compared within 1e-6.
            assertEquals((lat + -12.047f) / 2, g.getCameraPosition().target.latitude, 1e-6);
        }
        assertEquals(-12.047f, g.getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void arriveReachesThePassenger() throws Exception {
        MapActivity map = trip();
        map.findViewById(R.id.btnArrive).performClick();
        // A progress dialog shows while the arrive call is in flight and hides when it is
        // answered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the progress to hide", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(passengerGot("El taxista ya lleg\u00f3 o se encuentra cerca"));
    }

    @Test
    public void messagesCallsAndSmsWithThePassenger() throws Exception {
        MapActivity map = trip();
        // The second driver's socket records what it hears, so the end of the test can check that
        // the passenger's message reached only this driver.
        other = OfferTest.driver2(baseUrl, heard);
        map.findViewById(R.id.btnCallUser).performClick();
        assertEquals("tel:999111222", started(Intent.ACTION_CALL).getDataString());
        shadowOf(map).clickMenuItem(R.id.message);
        MessageActivity messages = (MessageActivity) StartupTest.open(started(MessageActivity.class.getName()));
        // Preset replies are views tagged with their own text.
        messages.getWindow().getDecorView().findViewWithTag("Estoy en camino").performClick();
        waitFor("the preset reply", () -> passengerGot("Estoy en camino"));
        ((EditText) messages.findViewById(R.id.edtmessageaki)).setText("Voy por la avenida");
        // SendMessage2, callUser and sendSMS are click handlers; null stands in for the clicked
        // view.
        messages.SendMessage2(null);
        waitFor("the typed reply", () -> passengerGot("Voy por la avenida"));
        messages.callUser(null);
        assertEquals("tel:999111222", started(Intent.ACTION_CALL).getDataString());
        messages.sendSMS(null);
        Intent sms = started(Intent.ACTION_SENDTO);
        // Data and sms_body are joined with a space so one assertion checks both.
        assertEquals("smsto:999111222 Por favor llamame", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        // The passenger's message must arrive as an alert titled "Mensaje de su pasajero".
        passenger("message", ",\"message\":\"Estoy en la puerta\"");
        waitFor("the passenger's message", () -> dialogSays("Estoy en la puerta"));
        assertEquals("Mensaje de su pasajero", shadowOf(dialog()).getTitle().toString());
        // The other driver must never hear msg_usertotaxi, which is the passenger's message event.
        assertFalse(heard.contains("msg_usertotaxi"));
    }

    @Test
    public void boardingSendsTheApproachTrackAndLeavesOnlyFinish() throws Exception {
        MapActivity map = trip();
        // The two fixes taken before boarding make up the approach track sent on boarding, hence
        // the expected length 2.
        moveTo(-12.0466, -77.0429);
        moveTo(-12.0468, -77.0430);
        board(map);
        for (int button : new int[] {R.id.btnArrive, R.id.btnOnBoadr, R.id.llMaps, R.id.btnFinish}) {
            // After boarding only Finish stays visible; Arrive, On board and the maps row are
            // hidden.
            assertEquals(button == R.id.btnFinish, map.findViewById(button).getVisibility() == View.VISIBLE);
        }
        waitFor("the approach track", () -> serverRequest().optJSONArray("approachTrack").length() == 2);
        assertEquals("onboard", serverRequest().getString("state"));
        moveTo(-12.0475, -77.0420);
        // Once the passenger is on board the camera follows each new fix at zoom 17.
        waitFor("the camera to follow", () -> map.getGoogleMapView().getCameraPosition().target.latitude == -12.0475);
        assertEquals(17f, map.getGoogleMapView().getCameraPosition().zoom, 0);
    }

    @Test
    public void onAnEndedRequestArriveFailsAndBoardingAsksToRetry() throws Exception {
        MapActivity map = trip();
        // The passenger cancels first, so the later Arrive and On board taps hit a request that
        // has already ended.
        passenger("cancel", "");
        waitFor("the cancel dialog", () -> dialogSays("Se cancelo la carrera"));
        map.findViewById(R.id.btnArrive).performClick();
        waitFor("the failure toast", () -> toastSays("No se pudo enviar correctamente, int\u00e9ntelo nuevamente"));
        map.findViewById(R.id.btnOnBoadr).performClick();
        confirm();
        waitFor("the retry toast", () -> toastSays("Por favor vuelva a intentarlo"));
        // The failed boarding leaves the trip in its pre-boarding state.
        assertFalse(State.onTravel());
    }

    @Test
    public void finishRecordsTheTripAndReturnsToTheList() throws Exception {
        MapActivity map = trip();
        board(map);
        // Two fixes after boarding form the trip track of length 2, and the second becomes
        // lastPosition.
        moveTo(-12.048, -77.040);
        moveTo(-12.049, -77.035);
        map.findViewById(R.id.btnFinish).performClick();
        assertTrue(dialogSays("\u00bfDesea finalizar la carrera?"));
        confirm();
        waitFor("the list to open", map::isFinishing);
        started(ListNotificationActivity.class.getName());
        assertFalse(State.onRequest());
        assertFalse(State.onTravel());
        // tripFinal marks that the final track has been stored, so the fields below are read only
        // after it is set.
        waitFor("the final trip track", () -> serverRequest().optBoolean("tripFinal"));
        JSONObject trip = serverRequest();
        assertEquals("finished", trip.getString("state"));
        assertEquals(2, trip.getJSONArray("tripTrack").length());
        assertEquals(-12.049, trip.getJSONObject("lastPosition").getDouble("lat"), 1e-9);
        // History for the current month, with the month number taken in UTC.
        String month = "/api/taxi/history?month=" + LocalDate.now(ZoneOffset.UTC).getMonthValue() + "&email=" + DRIVER;
        assertEquals("Av. Grau 123", array(month).getJSONObject(0).getString("address"));
        JSONObject data = new JSONObject(call("/api/taxi/data?email=" + DRIVER));
        // Both counters are joined into one string so a single assertion checks them together.
        assertEquals("4 11", data.getInt("services_count") + " " + data.getInt("credit"));
    }

    @Test
    public void finishThatCannotReachTheServerAsksToTryAgain() throws Exception {
        finishFailsAndAsksToTryAgain(false);
    }

    @Test
    public void finishThatTheServerRefusesAsksToTryAgain() throws Exception {
        finishFailsAndAsksToTryAgain(true);
    }

    /** The server is down, or up but answering 503, when the driver finishes. */
    private void finishFailsAndAsksToTryAgain(boolean serverUp) throws Exception {
        MapActivity map = trip();
        board(map);
        // Maintenance mode makes the API answer 503; otherwise the server is stopped so it cannot
        // be reached.
        if (serverUp) call("/operator/maintenance", "{\"on\":true}");
        else stopServer();
        map.findViewById(R.id.btnFinish).performClick();
        confirm();
        waitFor("the finish's toast", () -> toastSays("No se pudo finalizar la carrera, int\u00e9ntelo nuevamente"));
        // The screen must stay open and the trip stay in travel so the driver can try again.
        waitFor("the progress to hide", () -> !progressShowing());
        assertFalse(map.isFinishing());
        assertTrue(State.onTravel());
    }

    @Test
    public void checkFindsTheTripEnded() throws Exception {
        Intent trip = accepted();
        // The passenger finishes before the trip screen is up, so only the check can tell it.
        passenger("finish", "");
        // The screen opens only after the service has recorded the finish, so its first check is
        // the only thing that can find it.
        waitFor("the service to hear it", State::onCanceled);
        MapActivity map = (MapActivity) StartupTest.open(trip);
        waitFor("the check's dialog", () -> dialogSays("Se finalizo la carrera"));
        okBackToTheList(map);
    }

    /** The trip screen of a request the passenger finished, opened while the API answers 503, until its first check's answer. */
    private void checkMeets503() throws Exception {
        Intent trip = accepted();
        passenger("finish", "");
        waitFor("the service to hear it", State::onCanceled);
        call("/operator/maintenance", "{\"on\":true}");
        StartupTest.open(trip);
        // Advances past the two-second delay before the first check, then waits for its logged
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the check's first answer", () -> !ShadowLog.getLogsForTag("RESPONSE_CODE").isEmpty());
    }

    @Test
    public void checkWaitsBeforeAskingAgainAfterA503() throws Exception {
        checkMeets503();
        // Half a second after the first 503, turning maintenance on again reports one refused
        // call, so no retry went out within that time.
        Thread.sleep(500);
        assertEquals(1, new JSONObject(call("/operator/maintenance", "{\"on\":true}")).getInt("refused"));
    }

    @Test
    public void checkIsSentAgainWhileTheServerAnswers503() throws Exception {
        checkMeets503();
        // Turning maintenance off reports how many calls were refused, at least one; a later retry
        // then gets the real answer and shows the finish dialog.
        assertTrue(new JSONObject(call("/operator/maintenance", "{\"on\":false}")).getInt("refused") > 0);
        waitFor("a later try's dialog", () -> dialogSays("Se finalizo la carrera"));
    }

    @Test
    public void checkFindsTheTripTakenByAnotherUnit() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        id = OfferTest.request(this, "normal");
        other = OfferTest.driver2(baseUrl, heard);
        // The Ack records the server's reply; "OK" means the other unit took the request.
        other.emit("accept", PAX, "driver2@taxi.test", id, (io.socket.client.Ack) args -> heard.add((String) args[0]));
        waitFor("the other unit to take it", () -> heard.contains("OK"));
        // The app restarts with that request stored as its trip; the list reopens it and the check runs.
        Request.saveId(id);
        State.setOnRequest(true);
        StartupTest.open(new Intent(app, ListNotificationActivity.class));
        MapActivity map = (MapActivity) StartupTest.open(started(MapActivity.class.getName()));
        waitFor("the check's dialog", () -> dialogSays("El pedido fue tomado por otra Unidad"));
        okBackToTheList(map);
    }

    @Test
    public void checkFindsTheTripStillThisDriversAndItGoesOn() throws Exception {
        MapActivity map = trip();
        // Gives the check time to be answered and its result to run on the main looper; no dialog
        // showing means the trip is still this driver's.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        assertFalse(map.isFinishing());
        assertTrue(State.onRequest());
    }

    @Test
    public void passengerCancelBringsTheDialogOnTheExistingScreen() throws Exception {
        MapActivity map = trip();
        passenger("cancel", "");
        Intent forward = started(MapActivity.class.getName());
        // The cancel forwards to MapActivity with no extras, and the activity is declared
        // singleTask, so the dialog appears on the screen already open.
        assertNull(forward.getExtras());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(forward.getComponent(), 0).launchMode);
        waitFor("the cancel dialog", () -> dialogSays("Se cancelo la carrera"));
        okBackToTheList(map);
    }

    @Test
    public void cancelWakesTheScreenOnlyUntilTheTripScreenCloses() throws Exception {
        ActivityController<MapActivity> screen = tripController();
        passenger("cancel", "");
        waitFor("the cancel dialog", () -> dialogSays("Se cancelo la carrera"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the cancel dialog shows and must be released once the screen
        // is destroyed.
        assertTrue(lock.isHeld());
        confirm();
        screen.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void closedTripScreenStopsListeningForThePassengersMessages() throws Exception {
        tripController().pause().stop().destroy();
        // After destroy the shared socket must keep no listener for the passenger's messages.
        assertFalse(App.getSocket().hasListeners("msg_usertotaxi"));
    }

    @Test
    public void passengerFinishBringsItsDialog() throws Exception {
        MapActivity map = trip();
        passenger("finish", "");
        waitFor("the finish dialog", () -> dialogSays("Se finalizo la carrera"));
        okBackToTheList(map);
    }

    @Test
    public void restartDuringATripReopensTheTripScreen() throws Exception {
        MapActivity first = trip();
        ListNotificationActivity restarted = (ListNotificationActivity) StartupTest.open(new Intent(app, ListNotificationActivity.class));
        // A list opened during a trip finishes at once and starts MapActivity with checkorigen 1.
        assertTrue(restarted.isFinishing());
        Intent resume = started(MapActivity.class.getName());
        assertEquals(1, resume.getIntExtra("checkorigen", 0));
        MapActivity map = (MapActivity) StartupTest.open(resume);
        // The reopened screen restores every passenger field from the stored trip.
        for (int field : FIELDS) assertEquals(text(first, field), text(map, field));
        // The restored screen draws a single marker, at the pickup latitude -12.047f.
        waitFor("the pickup marker", () -> map.getGoogleMapView() != null && map.getGoogleMapView().getMarkers().size() == 1);
        assertEquals(-12.047f, map.getGoogleMapView().getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void navigationGoesToPickupThenToTheDestinationOfAnOfertaTrip() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        id = OfferTest.request(this, "oferta");
        waitFor("the request to reach the list", () -> App.getlistRequest().size() == 1);
        // aceptarpedido(null) sends the driver's offer, and the trip screen is started only after
        // the passenger accepts it through the server.
        OfferTest.openOffer(list).aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> call("/passenger/inbox?email=" + PAX).contains("offer"));
        call("/passenger/offer/accept", "{\"id\":\"" + id + "\",\"email_driver\":\"" + DRIVER + "\"}");
        MapActivity map = (MapActivity) StartupTest.open(started(MapActivity.class.getName()));
        // Both navigation apps are registered so the chooser dialog offers them.
        OfferTest.install("com.google.android.apps.maps", "google.navigation");
        OfferTest.install("com.waze", "waze");
        map.findViewById(R.id.btnGoogleMaps).performClick();
        // The neutral button gives the google.navigation intent and, further down, the negative
        // button the waze one, as the asserted URIs show.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Before boarding, navigation targets the pickup; the float literals are widened to double
        // so the string matches a coordinate that was held as a float.
        assertEquals("google.navigation:q=" + (double) -12.047f + "," + (double) -77.043f, started(Intent.ACTION_VIEW).getDataString());
        board(map);
        assertEquals(View.VISIBLE, map.findViewById(R.id.llMaps).getVisibility());
        map.findViewById(R.id.btnGoogleMaps).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After boarding the destination latB and lngB, -12.05 and -77.03, become the target.
        assertEquals("waze://?ll=" + (double) -12.05f + "," + (double) -77.03f + "&navigate=yes",
                started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void panicAlarmArmsAndDisarms() throws Exception {
        MapActivity map = trip();
        // Arming takes two taps of the alarm item; the server's alarm list then names this driver.
        shadowOf(map).clickMenuItem(R.id.menu_alarm);
        shadowOf(map).clickMenuItem(R.id.menu_alarm);
        waitFor("the alarm to be on", () -> toastSays("Alarma activada"));
        assertEquals(DRIVER, array("/api/taxis/alarm").getJSONObject(0).getString("email"));
        shadowOf(map).clickMenuItem(R.id.menu_alarm);
        // Three seconds of looper time pass between the arming pair and the disarming pair of
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(map).clickMenuItem(R.id.menu_alarm);
        waitFor("the alarm to be off", () -> toastSays("Alarma desactivada"));
        // Once disarmed, the server's alarm list is empty.
        assertEquals(0, array("/api/taxis/alarm").length());
    }

}
