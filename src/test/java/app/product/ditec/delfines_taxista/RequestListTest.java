package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Mensaje;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the service keeps the driver online and reports the position; requests are listed, filtered and accepted. */
public class RequestListTest extends ServerHarness {
    static final double LAT = -12.0464, LNG = -77.0428;

    /** The latitude d km north of the driver (Haversine's earth radius). */
    static double km(double d) {
        return LAT + Math.toDegrees(d / Haversine.R);
    }

    RecyclerView rows(int count) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor(count + " rows", () -> App.getlistRequest().size() == count && rows.getAdapter().getItemCount() == count);
        return rows;
    }

    View row(int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.scrollToPosition(position);
        waitFor("row " + position + " to be laid out", () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the confirm dialog ("¿Desea realizar el pedido de…"). */
    AlertDialog tap(int position) {
        row(position).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("¿Desea realizar el pedido de"));
        return confirm;
    }

    String answerTo(AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the accept's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Socket events come in order: once the operator's message is stored, every earlier event was handled. */
    void handled() {
        String mark = "sync " + System.nanoTime();
        call("/operator/message", "{\"email\":\"" + DRIVER + "\",\"message\":\"" + mark + "\"}");
        waitFor("the earlier events to be handled", () -> mark.equals(Mensaje.getMensaje()));
    }

    @Test
    public void serviceRunsInTheForegroundAndTheBannerFollowsTheSocket() throws Exception {
        signIn(DRIVER, LAT, LNG);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Esperando peticiones..", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(10, status(DRIVER).getInt("version"));
        TextView banner = list.findViewById(R.id.txtStateConnection);
        restartServer(() -> {
            waitFor("the banner to say disconnected", () -> banner.getText().toString().equals("Desconectado"));
            waitFor("the banner to say reconnecting", () -> banner.getText().toString().equals("Reconectando..."));
        });
        waitFor("the banner to say connected", () -> banner.getText().toString().equals("Conectado"));
        waitFor("the socket to sign in again", () -> signedIn(DRIVER));
        waitFor("the banner to hide", () -> banner.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void eachFixIsStoredShownAndSentToTheServer() throws Exception {
        signIn(DRIVER, LAT, LNG);
        assertTrue(ShadowToast.showedToast("Se obtuvo correctamente su posicion"));
        moveTo(-12.1, -77.03);
        assertEquals(-12.1f, NotificationService.prefs.getFloat("latitude_taxidriver", 0), 0);
        waitFor("the server to know the position", () -> {
            try {
                JSONObject me = status(DRIVER);
                return Math.abs(me.getDouble("latitude") + 12.1) < 1e-5 && Math.abs(me.getDouble("longitude") + 77.03) < 1e-5
                        && !me.getBoolean("ocupado") && !me.getBoolean("inrequest");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void requestsShowAsRowsWithTheirFieldsColoursAndSound() throws Exception {
        signIn(DRIVER, LAT, LNG);
        ask("Ana", km(1.234), LNG, ",\"generado\":\"GOP\",\"tipomovil\":\"Station\",\"note\":\"Frente al parque\",\"price\":\"12\",\"exactprice\":\"15\"");
        ask("Beto", km(2.5), LNG, ",\"generado\":\"APP\",\"price\":\"8\"");
        ask("Cora", km(3), LNG, ",\"generado\":\"GOP\",\"tipopeticion\":\"reserva\",\"price\":\"20\"");
        rows(3);
        View ana = row(0);
        assertEquals("Ana", text(ana, R.id.txtListName));
        assertEquals("Calle Ana", text(ana, R.id.txtListAddress));
        assertEquals("Plaza Ana", text(ana, R.id.txtListTo));
        assertEquals("Frente al parque", text(ana, R.id.txtListRef));
        assertEquals("Station", text(ana, R.id.txttipomovil));
        assertEquals("12", text(ana, R.id.txtListPrice));
        assertEquals("15", text(ana, R.id.txtListExactPrice));
        assertEquals("1.23 KM", text(ana, R.id.txtListDistance));
        assertEquals(View.GONE, ana.findViewById(R.id.buttonaceptar).getVisibility());
        assertEquals(app.getColor(R.color.greenop), ((ColorDrawable) ana.getBackground()).getColor());
        View beto = row(1);
        assertEquals("---", text(beto, R.id.txtListExactPrice));
        assertEquals(app.getColor(R.color.greenpas), ((ColorDrawable) beto.getBackground()).getColor());
        assertEquals(app.getColor(R.color.rojoclaro), ((ColorDrawable) row(2).getBackground()).getColor());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.reproductor).getState());
        assertTrue(started("ListNotificationActivity").hasExtra("Request"));
    }

    @Test
    public void onlyGop1OrReservaPassBeyondTheCoverage() {
        signIn(DRIVER, LAT, LNG);
        ask("Lejos", km(7), LNG, ",\"coverage\":10");
        ask("Corto", km(3), LNG, ",\"coverage\":2");
        String gop1 = ask("Gop", km(20), LNG, ",\"generado\":\"GOP1\"");
        String reserva = ask("Res", km(20), LNG, ",\"tipopeticion\":\"reserva\"");
        rows(2);
        assertEquals(gop1, App.getlistRequest().get(0).getId());
        assertEquals(reserva, App.getlistRequest().get(1).getId());
    }

    @Test
    public void acceptedRequestIsStoredAndOpensTheTripScreen() throws Exception {
        signIn(DRIVER, LAT, LNG);
        String id = ask("Ana", km(1), LNG, "");
        rows(1);
        answer(tap(0));
        Intent trip = started("MapActivity");
        assertEquals(id, ((Request) trip.getParcelableExtra("Request")).getId());
        assertTrue(State.onRequest());
        assertEquals(id, Request.loadId());
        assertEquals("ana@mail.test", Costumer.loadEmail());
        assertTrue(list.isFinishing());
        JSONObject assigned = new JSONArray(call("/operator/requests")).getJSONObject(0);
        assertEquals("assigned", assigned.getString("state"));
        assertEquals(DRIVER, assigned.getString("driver"));
        // While on a trip no request is listed.
        ask("Beto", km(1), LNG, "");
        handled();
        assertEquals(0, App.getlistRequest().size());
    }

    void answer(AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRowTakenByAnotherDriverGoesAndALateAcceptIsTaked() throws Exception {
        signIn(DRIVER, LAT, LNG);
        String id = ask("Ana", km(1), LNG, "");
        rows(1);
        AlertDialog confirm = tap(0);
        Socket other = otherDriver("driver2@taxi.test");
        other.emit("accept", "ana@mail.test", "driver2@taxi.test", id);
        rows(0);
        assertEquals("El pedido ya ha sido tomado", answerTo(confirm));
        other.close();
    }

    @Test
    public void aRowCancelledByThePassengerGoesAndALateAcceptIsNotexist() {
        signIn(DRIVER, LAT, LNG);
        String id = ask("Ana", km(1), LNG, "");
        rows(1);
        AlertDialog confirm = tap(0);
        call("/passenger/cancel", "{\"id\":\"" + id + "\"}");
        rows(0);
        assertEquals("Se cancelo el pedido", answerTo(confirm));
    }

    @Test
    public void aDriverWithoutCreditGetsTheNoCreditDialog() {
        signIn("sincredito@taxi.test", LAT, LNG);
        ask("Ana", km(1), LNG, "");
        rows(1);
        assertEquals("Usted no esta habilitado acerquese a la central para solucionarlo", answerTo(tap(0)));
        assertEquals(app.getColor(R.color.red), ((ColorDrawable) list.findViewById(R.id.primera).getBackground()).getColor());
    }

    @Test
    public void acceptingWithoutNetworkShowsTheConnectionDialog() {
        signIn(DRIVER, LAT, LNG);
        ask("Ana", km(1), LNG, "");
        rows(1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Activa los datos o WI-FI en la configuracion", answerTo(tap(0)));
    }

    @Test
    public void rowButtonsChangeThePriceAndDeleteTheRow() {
        signIn(DRIVER, LAT, LNG);
        ask("Olga", km(1), LNG, ",\"tipopeticion\":\"oferta\",\"price\":\"10\",\"exactprice\":\"10\"");
        rows(1);
        View olga = row(0);
        olga.findViewById(R.id.btnIncrementvalor).performClick();
        assertEquals("11.0", text(olga, R.id.txtvalor));
        assertEquals("11.0", text(olga, R.id.txtListExactPrice));
        olga.findViewById(R.id.btnDecrementvalor).performClick();
        olga.findViewById(R.id.btnDecrementvalor).performClick();
        assertEquals("10.0", text(olga, R.id.txtvalor));
        olga.findViewById(R.id.buttoneliminar).performClick();
        rows(0);
    }

    @Test
    public void remainingCreditShowsInItsColourBand() {
        signIn(DRIVER, LAT, LNG);
        TextView credit = list.findViewById(R.id.cantidadcarreras);
        waitFor("the credit", () -> credit.getText().toString().equals("12"));
        assertEquals(app.getColor(R.color.greendark), ((ColorDrawable) list.findViewById(R.id.primera).getBackground()).getColor());
    }

    @Test
    public void positionsDuringATripGoOutInBatches() throws Exception {
        signIn(DRIVER, LAT, LNG);
        ask("Ana", km(1), LNG, "");
        rows(1);
        answer(tap(0));
        android.app.Activity trip = StartupTest.open(started("MapActivity"));
        for (int i = 1; i <= 31; i++) moveTo(LAT + i * 1e-4, LNG);
        waitFor("the approach track", () -> track("approachTrack") == 31);
        trip.findViewById(R.id.btnOnBoadr).performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog());
        waitFor("the passenger on board", () -> State.onTravel());
        for (int i = 1; i <= 31; i++) moveTo(LAT - i * 1e-4, LNG);
        waitFor("the trip track", () -> track("tripTrack") == 31);
    }

    int track(String name) {
        try {
            return new JSONArray(call("/operator/requests")).getJSONObject(0).getJSONArray(name).length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
