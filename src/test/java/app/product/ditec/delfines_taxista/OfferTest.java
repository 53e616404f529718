/*
 * Tests the offer flow on "oferta" requests. A passenger request is posted to the harness server,
 * it appears as a row in the driver's list, and the row's accept button opens the offer screen.
 * Offers the screen sends go over the app's socket and show up in the passenger's inbox on the
 * server; the passenger's accept or reject goes back through HTTP calls. A second driver, played
 * by a plain socket.io client kept in a field and closed after each test, records which events the
 * server broadcasts, so the tests can check who hears about an accepted or taken request.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.recyclerview.widget.RecyclerView;

import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Map.MapActivity;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Oferta.ActivityOferta;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Offers on "oferta" requests, from the row's accept button to the trip screen. */
public class OfferTest extends ServerHarness {
    static final String PAX = "pax@mail.test";
    private Socket other;
    /**
     * Socket callbacks add to this list on the client's own threads while the test thread reads
     * it, which is why it is a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void closeOtherDriver() {
        // Only tests that started driver2 set the field, hence the null check.
        if (other != null) other.disconnect();
    }

    /** A passenger's request near the driver (price 12, exact price 15); returns its id. */
    static String request(ServerHarness h, String tipopeticion) throws Exception {
        // The driver signs in at (-12.0464, -77.0428) and the pickup here is (-12.047, -77.043):
        // about 67 m north-south and 22 m east-west, roughly 70 m in all, which the screen shows
        // as 0.07 KM.
        return new JSONObject(h.call("/passenger/request", "{\"email\":\"" + PAX + "\",\"name\":\"Carla\",\"phone\":\"999111222\","
                + "\"lat\":-12.047,\"lng\":-77.043,\"address\":\"Av. Grau 123\",\"note\":\"Puerta azul\",\"to\":\"Plaza San Martin\","
                + "\"latB\":-12.05,\"lngB\":-77.03,\"price\":\"12\",\"exactprice\":\"15\",\"tipopeticion\":\"" + tipopeticion + "\"}"))
                .getString("id");
    }

    /** The host's part: an installed app that takes ACTION_VIEW for the scheme. */
    static void install(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the activity and its filter are needed so that an intent aimed at this package
        // resolves to it.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** driver2, played by a plain socket, signed in; it notes the events it hears. */
    static Socket driver2(String baseUrl, List<String> heard) throws Exception {
        Socket socket = IO.socket(baseUrl + "/taxi");
        for (String event : new String[] {"acceptoferta", "rechazaroferta", "taken", "msg_usertotaxi"}) {
            // Each handler records only the event's name; the payload is ignored.
            socket.on(event, args -> heard.add(event));
        }
        socket.connect();
        // The ack from the server adds "signin", which the wait below polls for, so the socket is
        // signed in before it is used.
        socket.emit("signin", new JSONObject().put("email_driver", "driver2@taxi.test"), (Ack) args -> heard.add("signin"));
        waitFor("driver2 to sign in", () -> heard.contains("signin"));
        return socket;
    }

    /** The passenger's answer to a driver's offer: "accept" or "reject". */
    private void answer(String verb, String id, String driver) {
        call("/passenger/offer/" + verb, "{\"id\":\"" + id + "\",\"email_driver\":\"" + driver + "\"}");
    }

    /** driver2 offers on the request too, and the passenger takes his offer. */
    private void driver2Gets(String id, int inboxBefore) throws Exception {
        other = driver2(baseUrl, heard);
        // The offer goes over the socket as the app's screen would send it, with a price of 14.
        other.emit("aceptaroferta", new JSONObject().put("email_driver", "driver2@taxi.test").put("ide", id).put("precio", "14"));
        // inboxBefore is how many entries the passenger had before, so the wait ends on this
        // driver's offer, not an older one.
        waitFor("driver2's offer to reach the passenger", () -> inbox().length() == inboxBefore + 1);
        answer("accept", id, "driver2@taxi.test");
    }

    /** Taps the first row's accept button and opens the offer screen it starts. */
    static ActivityOferta openOffer(ListNotificationActivity list) throws Exception {
        return offerController(list).get();
    }

    static ActivityController<ActivityOferta> offerController(ListNotificationActivity list) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The row is bound after layout, so the wait makes sure its view holder exists before it
        // is clicked.
        waitFor("the first row to show", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonaceptar).performClick();
        // The accept button only starts an intent; the test then builds the offer screen from that
        // started intent by hand.
        return Robolectric.buildActivity(ActivityOferta.class, started(ActivityOferta.class.getName())).setup();
    }

    private ActivityOferta offerScreen() throws Exception {
        return offerScreenController().get();
    }

    private ActivityController<ActivityOferta> offerScreenController() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        request(this, "oferta");
        // The list row only exists after the request reaches the app's list, so clicking earlier
        // would find no row.
        waitFor("the request to reach the list", () -> App.getlistRequest().size() == 1);
        return offerController(list);
    }

    private JSONArray inbox() {
        return array("/passenger/inbox?email=" + PAX);
    }

    private static AlertDialog waiting() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rowOpensTheOfferScreenWithTheRequest() throws Exception {
        ActivityOferta offer = offerScreen();
        String shown = "";
        for (int field : new int[] {R.id.txtorigin, R.id.txtdestino, R.id.txtListRef, R.id.txtListExactPrice, R.id.edtprecio,
                R.id.txtListDistance}) {
            shown += text(offer, field) + "|";
        }
        // The price field starts at the exact price, 15, not at the asked price of 12.
        assertEquals("Av. Grau 123|Plaza San Martin|Puerta azul|15|15|0.07 KM|", shown);
    }

    @Test
    public void priceAndTimeStepWithinTheirBounds() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.incrementprecio(null);
        // One step up from 15 gives 16.0.
        assertEquals("16.0", text(offer, R.id.edtprecio));
        offer.decrementprecio(null);
        offer.decrementprecio(null);
        // Two steps down from 16 stop at 15: the first lands on 15 and the second leaves it there.
        assertEquals("15.0", text(offer, R.id.edtprecio));
        offer.incrementtiempo(null);
        // Time starts at 4, as the sent offer below shows, so one step up to 7 is a step of 3.
        assertEquals("7", text(offer, R.id.edttiempo));
        offer.decrementtiempo(null);
        offer.decrementtiempo(null);
        // Two steps down from 7 stop at 4: 7 becomes 4 and the next step leaves it at 4.
        assertEquals("4", text(offer, R.id.edttiempo));
    }

    @Test
    public void offerReachesThePassengerAndTheDialogShowsItsPrice() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.incrementprecio(null);
        offer.aceptarpedido(null);
        assertTrue(waiting().isShowing());
        assertEquals("Estamos enviando su oferta de 16.0 soles al cliente", shadowOf(waiting()).getMessage().toString());
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        JSONObject sent = inbox().getJSONObject(0);
        // The sent offer carries the raised price 16.0, the untouched time 4 and the distance 0.07
        // KM.
        assertEquals("offer 16.0 4 0.07 KM", sent.getString("type") + " " + sent.getString("precio") + " "
                + sent.getString("tiempo") + " " + sent.getString("distancia"));
    }

    @Test
    public void passengerAcceptsAndTheTripOpensWithTheStoredRequest() throws Exception {
        ActivityOferta offer = offerScreen();
        // driver2 is signed in before the accept so it can be checked for what it hears
        // afterwards.
        other = driver2(baseUrl, heard);
        offer.incrementprecio(null);
        offer.aceptarpedido(null);
        String id = offer.requestAccepted.getId();
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        answer("accept", id, DRIVER);
        MapActivity trip = (MapActivity) StartupTest.open(started(MapActivity.class.getName()));
        assertTrue(offer.isFinishing());
        assertTrue(State.onRequest());
        assertEquals(id, Request.loadId());
        assertEquals("Carla", text(trip, R.id.txtNameUser));
        assertEquals("16.0", text(trip, R.id.txtPrice));
        // The other driver hears "taken" for the request, but never the accept meant for the
        // chosen driver.
        waitFor("the other driver to hear of it", () -> heard.contains("taken"));
        assertFalse(heard.contains("acceptoferta"));
    }

    @Test
    public void acceptedOfferIsBroadcastOnlyWithinTheApp() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        answer("accept", offer.requestAccepted.getId(), DRIVER);
        waitFor("the screen to close", offer::isFinishing);
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "aceptooferta".equals(i.getStringExtra("type"))).findFirst().get();
        // The package on the intent keeps the broadcast inside the app.
        assertEquals(app.getPackageName(), sent.getPackage());
    }

    @Test
    public void closedOfferScreenStopsListeningOnTheSocket() throws Exception {
        ActivityController<ActivityOferta> screen = offerScreenController();
        screen.get().salirahora(null);
        // Runs the lifecycle through destroy, which is where the screen removes its socket
        // listeners.
        screen.pause().stop().destroy();
        assertFalse(App.getSocket().hasListeners("acceptoferta") || App.getSocket().hasListeners("rechazaroferta"));
    }

    @Test
    public void rejectionOrAnotherOfferClosesTheDialogAndTheDriverMayOfferAgain() throws Exception {
        // The new screen below opens with those old listeners still attached, so the answers reach
        // both screens.
        offerScreen().salirahora(null); // a look, then back to the list: that screen's socket listeners stay
        ActivityOferta offer = openOffer(list);
        String id = offer.requestAccepted.getId();
        offer.aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        answer("reject", id, DRIVER);
        waitFor("the waiting dialog to close", () -> !waiting().isShowing());
        offer.aceptarpedido(null);
        waitFor("the second offer to reach the passenger", () -> inbox().length() == 2);
        // The inbox holds two offers by then, so driver2's offer is the third; the passenger
        // accepting it closes this driver's dialog without starting a trip.
        driver2Gets(id, 2);
        waitFor("the waiting dialog to close", () -> !waiting().isShowing());
        assertFalse(offer.isFinishing());
        assertFalse(State.onRequest());
    }

    @Test
    public void withdrawingDropsTheOffer() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        // The positive button of the waiting dialog withdraws the offer.
        waiting().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the withdrawal to reach the passenger", () -> inbox().length() == 2);
        assertEquals("offer_withdrawn", inbox().getJSONObject(1).getString("type"));
        // After the withdrawal the first request on the server has no offers left.
        assertEquals(0, new JSONArray(call("/operator/requests")).getJSONObject(0).getJSONArray("offers").length());
    }

    @Test
    public void routePreviewBackDisabledAndLeaving() throws Exception {
        ActivityOferta offer = offerScreen();
        // Installs an app that takes https views, so the route intent addressed to that package
        // resolves.
        install("com.google.android.apps.maps", "https");
        offer.verrecorrido(null);
        Intent route = started(Intent.ACTION_VIEW);
        assertEquals("com.google.android.apps.maps", route.getPackage());
        // Origin is the pickup point and destination the drop-off point from the request.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=-12.047,-77.043&destination=-12.05,-77.03&travelmode=driving",
                route.getDataString());
        // Back is ignored on this screen; only salirahora closes it.
        offer.onBackPressed();
        assertFalse(offer.isFinishing());
        offer.salirahora(null);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void requestCancelledOrTakenClosesTheOfferScreen() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        String first = request(this, "oferta");
        String second = request(this, "oferta");
        waitFor("both requests to reach the list", () -> App.getlistRequest().size() == 2);
        ActivityOferta offer = openOffer(list);
        // Cancelling the request that the open screen shows must close that screen.
        call("/passenger/cancel", "{\"id\":\"" + first + "\"}");
        waitFor("the cancelled request's screen to close", offer::isFinishing);
        offer = openOffer(list);
        // With the first request gone, the first row now holds the second request.
        assertEquals(second, offer.requestAccepted.getId());
        // This driver has sent no offer on the second request, so the passenger's inbox starts at
        // 0 for it.
        driver2Gets(second, 0);
        waitFor("the taken request's screen to close", offer::isFinishing);
    }
}
