/*
 * Tests the request list and NotificationService against the stub server. signIn logs the driver
 * in, opens ListNotificationActivity and starts the service, whose socket signs in. Passengers'
 * requests posted with ask then come in over the socket and become entries in App's list and rows
 * of the RecyclerView. The helpers wait for row counts, lay rows out and read the latest dialog
 * while skipping progress dialogs; handled posts an operator message as a marker, so that earlier
 * socket events are known to be handled. The tests cover the foreground notification, the
 * connection banner, position reports, row content and filtering, each outcome of an accept, the
 * offer price buttons, wake locks and the trip's tracks.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Mensaje;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import io.socket.client.Socket;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The service keeps the driver online and reports the position; requests are listed, filtered and accepted. */
public class RequestListTest extends ServerHarness {
    /**
     * The driver's fix; each request is placed km(d) north of it.
     */
    static final double LAT = -12.0464, LNG = -77.0428;

    /** The latitude d km north of the driver (Haversine's earth radius). */
    static double km(double d) {
        // An arc of d along a meridian spans d / R radians. Converted to degrees, it puts the
        // pickup d away by Haversine, so km(1.234) shows as "1.23 KM".
        return LAT + Math.toDegrees(d / Haversine.R);
    }

    static void rows(Activity list, int count) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Both App's static list and the adapter must reach the count; checking only one could
        // pass before the adapter has been told.
        waitFor(count + " rows", () -> App.getlistRequest().size() == count && rows.getAdapter().getItemCount() == count);
    }

    View row(int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition is null for rows not laid out, so the row is scrolled
        // into view and the looper run until it exists.
        rows.scrollToPosition(position);
        waitFor("row " + position + " to be laid out", () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static int color(View view) {
        // Rows and the credit band are expected to have plain colour backgrounds; any other
        // drawable makes the cast fail.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Signs the driver in and has passenger Ana ask for a taxi 1 km away; returns the request's id. */
    String oneRow(String driver) {
        signIn(driver, LAT, LNG);
        String id = ask("Ana", km(1), LNG, "");
        rows(list, 1);
        return id;
    }

    /** Taps the row and returns the confirm dialog. */
    AlertDialog tap(int position) {
        row(position).performClick();
        // The confirm dialog must name Ana, the passenger that oneRow posts.
        assertTrue(latestMessage().startsWith("¿Desea realizar el pedido de : Ana"));
        return shown();
    }

    static void answer(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String answerTo(AlertDialog confirm) {
        answer(confirm);
        // The answer is the first dialog after the confirm that is not a progress dialog.
        waitFor("the accept's answer", () -> shown() != null && shown() != confirm);
        return latestMessage();
    }

    /** The latest dialog shown, other than a progress dialog ("Espere un momento.."), or null. */
    static AlertDialog shown() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest dialog may be one; returning null
        // keeps the waits going until the real answer shows.
        return latest instanceof ProgressDialog ? null : latest;
    }

    static String latestMessage() {
        waitFor("a dialog", () -> shown() != null);
        return shadowOf(shown()).getMessage().toString();
    }

    /** Socket events come in order: once the operator's message is stored, every earlier event was handled. */
    static void handled(ServerHarness test) {
        // nanoTime makes each marker unique, so a message left by an earlier call cannot match.
        String mark = "sync " + System.nanoTime();
        test.call("/operator/message", "{\"email\":\"" + DRIVER + "\",\"message\":\"" + mark + "\"}");
        // Mensaje holds the latest operator message once the socket's handler has stored it.
        waitFor("the earlier events to be handled", () -> mark.equals(Mensaje.getMensaje()));
    }

    @Test
    public void serviceRunsInTheForegroundAndTheBannerFollowsTheSocket() throws Exception {
        signIn(DRIVER, LAT, LNG);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Esperando peticiones..", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The server's view of the driver must record version 10.
        assertEquals(10, status(DRIVER).optInt("version"));
        View banner = list.findViewById(R.id.llConnection);
        // While the server is down the banner must read "Desconectado" and then "Reconectando...";
        // after the restart it turns green with "Conectado", the socket signs in again and the
        // text hides.
        restartServer(() -> {
            waitFor("the banner to say disconnected", () -> text(banner, R.id.txtStateConnection).equals("Desconectado"));
            waitFor("the banner to say reconnecting", () -> text(banner, R.id.txtStateConnection).equals("Reconectando..."));
        });
        waitFor("the banner to say connected", () -> text(banner, R.id.txtStateConnection).equals("Conectado"));
        assertEquals(app.getColor(R.color.green), color(banner));
        waitFor("the socket to sign in again", () -> signedIn(DRIVER));
        waitFor("the banner to hide", () -> banner.findViewById(R.id.txtStateConnection).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void eachFixIsStoredShownAndSentToTheServer() {
        signIn(DRIVER, LAT, LNG);
        // The first fix is announced with a toast.
        assertTrue(ShadowToast.showedToast("Se obtuvo correctamente su posicion"));
        moveTo(-12.1, -77.03);
        // The latitude is kept as a float, so it is compared with -12.1f exactly.
        assertEquals(-12.1f, NotificationService.prefs.getFloat("latitude_taxidriver", 0), 0);
        // The server learns the position later, over the socket; each coordinate may differ by up
        // to 1e-5 degrees.
        waitFor("the server to know the position", () -> Math.abs(status(DRIVER).optDouble("latitude") + 12.1) < 1e-5
                && Math.abs(status(DRIVER).optDouble("longitude") + 77.03) < 1e-5);
    }

    @Test
    public void requestsShowAsRowsWithTheirFieldsColoursAndSound() {
        signIn(DRIVER, LAT, LNG);
        // Each more string starts with a comma, because it is appended inside the request's JSON
        // object.
        ask("Ana", km(1.234), LNG, ",\"generado\":\"GOP\",\"tipomovil\":\"Station\",\"price\":\"12\",\"exactprice\":\"15\"");
        ask("Beto", km(2.5), LNG, ",\"generado\":\"APP\",\"price\":\"8\"");
        ask("Cora", km(3), LNG, ",\"generado\":\"GOP\",\"tipopeticion\":\"reserva\"");
        rows(list, 3);
        View ana = row(0);
        assertEquals("Ana", text(ana, R.id.txtListName));
        assertEquals("Calle Ana", text(ana, R.id.txtListAddress));
        assertEquals("Plaza Ana", text(ana, R.id.txtListTo));
        assertEquals("Station", text(ana, R.id.txttipomovil));
        assertEquals("12", text(ana, R.id.txtListPrice));
        assertEquals("15", text(ana, R.id.txtListExactPrice));
        // 1.234 km is shown with two decimals.
        assertEquals("1.23 KM", text(ana, R.id.txtListDistance));
        assertEquals(View.GONE, ana.findViewById(R.id.buttonaceptar).getVisibility());
        // A GOP row is greenop, an APP row greenpas and a reserva row rojoclaro.
        assertEquals(app.getColor(R.color.greenop), color(ana));
        // Beto sent no exactprice, so that field shows "---".
        assertEquals("---", text(row(1), R.id.txtListExactPrice));
        assertEquals(app.getColor(R.color.greenpas), color(row(1)));
        assertEquals(app.getColor(R.color.rojoclaro), color(row(2)));
        // The alert sound must not be left merely prepared.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.reproductor).getState());
        // Each request also starts ListNotificationActivity carrying the Request.
        assertTrue(started("ListNotificationActivity").hasExtra("Request"));
    }

    @Test
    public void onlyGop1OrReservaPassBeyondTheCoverage() {
        signIn(DRIVER, LAT, LNG);
        // Of these four, only the GOP1 and reserva requests are expected as rows, in that order,
        // though both are 20 km away; the two with a coverage field are not listed.
        ask("Lejos", km(7), LNG, ",\"coverage\":10");
        ask("Corto", km(3), LNG, ",\"coverage\":2");
        String gop1 = ask("Gop", km(20), LNG, ",\"generado\":\"GOP1\"");
        String reserva = ask("Res", km(20), LNG, ",\"tipopeticion\":\"reserva\"");
        rows(list, 2);
        assertEquals(gop1, App.getlistRequest().get(0).getId());
        assertEquals(reserva, App.getlistRequest().get(1).getId());
    }

    @Test
    public void anAcceptedRequestIsStoredAndOpensTheTripScreen() {
        String id = oneRow(DRIVER);
        answer(tap(0));
        assertEquals(id, ((Request) started("MapActivity").getParcelableExtra("Request")).getId());
        assertTrue(State.onRequest());
        assertEquals(id, Request.loadId());
        assertEquals("ana@mail.test", Costumer.loadEmail());
        // Accepting opens MapActivity with the request and closes the list.
        assertTrue(list.isFinishing());
        JSONObject assigned = array("/operator/requests").optJSONObject(0);
        // The server's record of the request becomes assigned to this driver.
        assertEquals("assigned " + DRIVER, assigned.optString("state") + " " + assigned.optString("driver"));
        // While on a trip no request is listed.
        ask("Beto", km(1), LNG, "");
        // handled makes sure Beto's event was processed, so the empty list means it was dropped,
        // not merely not yet arrived.
        handled(this);
        assertEquals(0, App.getlistRequest().size());
    }

    @Test
    public void aRowTakenByAnotherDriverGoesAndALateAcceptIsTaked() throws Exception {
        String id = oneRow(DRIVER);
        AlertDialog confirm = tap(0);
        // A bare socket.io client signed in as a second driver accepts the request first, with the
        // passenger, driver and id.
        Socket other = otherDriver("driver2@taxi.test");
        other.emit("accept", "ana@mail.test", "driver2@taxi.test", id);
        rows(list, 0);
        assertEquals("El pedido ya ha sido tomado", answerTo(confirm));
        // Closed so this second socket does not outlive the test.
        other.close();
    }

    @Test
    public void aRowCancelledByThePassengerGoesAndALateAcceptIsNotexist() {
        String id = oneRow(DRIVER);
        AlertDialog confirm = tap(0);
        // The passenger cancels through HTTP while the confirm dialog is still open.
        call("/passenger/cancel", "{\"id\":\"" + id + "\"}");
        rows(list, 0);
        assertEquals("Se cancelo el pedido", answerTo(confirm));
    }

    @Test
    public void aDriverWithoutCreditGetsTheNoCreditDialog() {
        oneRow("sincredito@taxi.test");
        assertEquals("Usted no esta habilitado acerquese a la central para solucionarlo", answerTo(tap(0)));
        // The credit band also turns red for this account.
        assertEquals(app.getColor(R.color.red), color(list.findViewById(R.id.primera)));
    }

    @Test
    public void acceptingWithoutNetworkShowsTheConnectionDialog() {
        oneRow(DRIVER);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Activa los datos o WI-FI en la configuracion", answerTo(tap(0)));
        // The progress dialog must be gone once the error is shown.
        assertFalse(progressShowing());
    }

    @Test
    public void anAcceptTheServerAnswersErrorShowsItsDialog() {
        oneRow(DRIVER);
        // The server answers "error" for a driver it does not know.
        TaxiDriver.saveEmail("nadie@taxi.test");
        assertEquals("No se pudo aceptar el pedido", answerTo(tap(0)));
        assertFalse(progressShowing());
    }

    /** Signs the driver in and has passenger Olga's offer request, price 10, listed; returns its row. */
    View offerRow() {
        signIn(DRIVER, LAT, LNG);
        ask("Olga", km(1), LNG, ",\"tipopeticion\":\"oferta\",\"price\":\"10\",\"exactprice\":\"10\"");
        rows(list, 1);
        return row(0);
    }

    @Test
    public void rowButtonsChangeThePriceAndDeleteTheRow() {
        View olga = offerRow();
        // Plus adds 1 to both the price field and the exact price, 10 to "11.0".
        olga.findViewById(R.id.btnIncrementvalor).performClick();
        assertEquals("11.0", text(olga, R.id.txtvalor));
        assertEquals("11.0", text(olga, R.id.txtListExactPrice));
        olga.findViewById(R.id.btnDecrementvalor).performClick();
        // Two presses of minus from 11.0 are expected to leave 10.0, the offer's starting price,
        // not 9.0.
        olga.findViewById(R.id.btnDecrementvalor).performClick();
        assertEquals("10.0", text(olga, R.id.txtvalor));
        olga.findViewById(R.id.buttoneliminar).performClick();
        rows(list, 0);
    }

    @Test
    public void anEmptiedPriceFieldLeavesThePlusAndMinusButtonsHarmless() {
        View olga = offerRow();
        ((EditText) olga.findViewById(R.id.txtvalor)).setText("");
        olga.findViewById(R.id.btnDecrementvalor).performClick();
        olga.findViewById(R.id.btnIncrementvalor).performClick();
        assertEquals("", text(olga, R.id.txtvalor));
    }

    @Test
    public void theListRefreshedFromAnotherThreadHidesWhenEmpty() throws Exception {
        oneRow(DRIVER);
        // Laid out first, so that a change of visibility reaches the screen's view root.
        row(0);
        // Runs the looper one second further so that layout settles before the list is emptied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.clearrequest();
        Throwable[] thrown = {null};
        // updateList is called off the main thread; anything it throws is kept, and join makes it
        // finish before the check.
        Thread refresh = new Thread(() -> {
            try { list.updateList(); } catch (Throwable t) { thrown[0] = t; }
        });
        refresh.start();
        refresh.join();
        assertNull(thrown[0]);
        // The hiding reaches the screen through the main looper, so the test waits for it.
        waitFor("the empty list to hide", () -> list.findViewById(R.id.recycler_view).getVisibility() == View.GONE);
    }

    /** The wake lock that the latest request took, once it is not the given one. */
    static PowerManager.WakeLock wakeLockAfter(PowerManager.WakeLock previous) {
        // null as previous accepts any lock; otherwise the latest lock must be a new one.
        waitFor("the screen to be woken", () -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock() != previous);
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void eachRequestWakesTheScreenWithOneLockThatTheScreenReleases() {
        oneRow(DRIVER);
        PowerManager.WakeLock first = wakeLockAfter(null);
        assertTrue(first.isHeld());
        ask("Beto", km(1), LNG, "");
        PowerManager.WakeLock second = wakeLockAfter(first);
        // The second request's lock must have released the first one.
        assertFalse(first.isHeld());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        // Destroying the list releases the lock it still holds.
        assertFalse(second.isHeld());
    }

    @Test
    public void aServiceStartedAgainOnTheSameSocketHandlesEachRequestOnce() {
        signIn(DRIVER, LAT, LNG);
        // The service is destroyed and built again with start id 2 while App's socket stays the
        // same.
        service.onDestroy();
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 2).get();
        moveTo(LAT, LNG);
        // Drains the starts made so far, so that the count below sees only those caused by Ana's
        // request.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ask("Ana", km(1), LNG, "");
        rows(list, 1);
        handled(this);
        int opened = 0;
        // Exactly one start with a Request extra shows that the request was handled once, not once
        // per service instance.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) if (next.hasExtra("Request")) opened++;
        assertEquals(1, opened);
    }

    @Test
    public void remainingCreditShowsInItsColourBand() {
        signIn(DRIVER, LAT, LNG);
        // A credit of 12 is shown in the dark green band.
        waitFor("the credit", () -> text(list.findViewById(R.id.primera), R.id.cantidadcarreras).equals("12"));
        assertEquals(app.getColor(R.color.greendark), color(list.findViewById(R.id.primera)));
    }

    int track(String name) {
        // The length of the named track array in the first request the server holds.
        return array("/operator/requests").optJSONObject(0).optJSONArray(name).length();
    }

    @Test
    public void positionsDuringATripGoOutInBatches() throws Exception {
        oneRow(DRIVER);
        answer(tap(0));
        Activity trip = StartupTest.open(started("MapActivity"));
        // 31 fixes while heading to the pickup; all 31 must reach the server's approachTrack.
        for (int i = 1; i <= 31; i++) moveTo(LAT + i * 1e-4, LNG);
        waitFor("the approach track", () -> track("approachTrack") == 31);
        trip.findViewById(R.id.btnOnBoadr).performClick();
        // The on-board button asks for confirmation; its positive answer puts the trip in the
        // travelling state.
        answer(ShadowAlertDialog.getLatestAlertDialog());
        waitFor("the passenger on board", () -> State.onTravel());
        // 31 more fixes, going south this time, must all reach tripTrack.
        for (int i = 1; i <= 31; i++) moveTo(LAT - i * 1e-4, LNG);
        waitFor("the trip track", () -> track("tripTrack") == 31);
    }
}
