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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 8: offers on "oferta" requests, from the row's accept button to the trip screen. */
public class OfferTest extends ServerHarness {
    static final String PAX = "pax@mail.test";
    private Socket other;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void closeOtherDriver() {
        if (other != null) other.disconnect();
    }

    /** A passenger's request near the driver (price 12, exact price 15); returns its id. */
    static String request(ServerHarness h, String tipopeticion) throws Exception {
        return new JSONObject(h.call("/passenger/request", "{\"email\":\"" + PAX + "\",\"name\":\"Carla\",\"phone\":\"999111222\","
                + "\"lat\":-12.047,\"lng\":-77.043,\"address\":\"Av. Grau 123\",\"note\":\"Puerta azul\",\"to\":\"Plaza San Martin\","
                + "\"latB\":-12.05,\"lngB\":-77.03,\"price\":\"12\",\"exactprice\":\"15\",\"tipopeticion\":\"" + tipopeticion + "\"}"))
                .getString("id");
    }

    /** Waits until an activity of that class (or an intent with that action) is started; the last such. */
    static Intent waitStarted(String classOrAction) {
        Intent[] found = new Intent[1];
        waitFor(classOrAction + " to start", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                String name = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
                if (classOrAction.equals(name)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The host's part: an installed app that takes ACTION_VIEW for the scheme. */
    static void install(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Another driver played by a plain socket, signed in; it notes the events it hears. */
    static Socket otherDriver(String baseUrl, String email, List<String> heard) throws Exception {
        Socket socket = IO.socket(baseUrl + "/taxi");
        for (String event : new String[] {"acceptoferta", "rechazaroferta", "taken", "msg_usertotaxi"}) {
            socket.on(event, args -> heard.add(event));
        }
        socket.connect();
        socket.emit("signin", new JSONObject().put("email_driver", email).put("myversion", 10), (Ack) args -> heard.add("signin"));
        waitFor("the other driver to sign in", () -> heard.contains("signin"));
        return socket;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the accept button of the list's row and opens the offer screen it starts. */
    private ActivityOferta openOffer(int row) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor("row " + row + " to show", () -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.buttonaceptar).performClick();
        return (ActivityOferta) StartupTest.open(waitStarted(ActivityOferta.class.getName()));
    }

    private ActivityOferta offerScreen() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        request(this, "oferta");
        waitFor("the request to reach the list", () -> App.getlistRequest().size() == 1);
        return openOffer(0);
    }

    private JSONArray inbox() {
        try {
            return new JSONArray(call("/passenger/inbox?email=" + PAX));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static AlertDialog waiting() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rowOpensTheOfferScreenWithTheRequest() throws Exception {
        ActivityOferta offer = offerScreen();
        assertEquals("Av. Grau 123", text(offer, R.id.txtorigin));
        assertEquals("Plaza San Martin", text(offer, R.id.txtdestino));
        assertEquals("Puerta azul", text(offer, R.id.txtListRef));
        assertEquals("15", text(offer, R.id.txtListExactPrice));
        assertEquals("15", text(offer, R.id.edtprecio));
        assertEquals("0.07 KM", text(offer, R.id.txtListDistance));
    }

    @Test
    public void priceAndTimeStepWithinTheirBounds() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.incrementprecio(null);
        assertEquals("16.0", text(offer, R.id.edtprecio));
        offer.decrementprecio(null);
        offer.decrementprecio(null);
        assertEquals("15.0", text(offer, R.id.edtprecio));
        offer.incrementtiempo(null);
        assertEquals("7", text(offer, R.id.edttiempo));
        offer.decrementtiempo(null);
        offer.decrementtiempo(null);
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
        assertEquals("offer", sent.getString("type"));
        assertEquals("16.0", sent.getString("precio"));
        assertEquals("4", sent.getString("tiempo"));
        assertEquals("0.07 KM", sent.getString("distancia"));
    }

    @Test
    public void passengerAcceptsAndTheTripOpensWithTheStoredRequest() throws Exception {
        ActivityOferta offer = offerScreen();
        other = otherDriver(baseUrl, "driver2@taxi.test", heard);
        offer.incrementprecio(null);
        offer.aceptarpedido(null);
        String id = offer.requestAccepted.getId();
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        call("/passenger/offer/accept", "{\"id\":\"" + id + "\",\"email_driver\":\"" + DRIVER + "\"}");
        MapActivity trip = (MapActivity) StartupTest.open(waitStarted(MapActivity.class.getName()));
        assertTrue(offer.isFinishing());
        assertTrue(State.onRequest());
        assertEquals(id, Request.loadId());
        assertEquals("Carla", text(trip, R.id.txtNameUser));
        assertEquals("16.0", text(trip, R.id.txtPrice));
        waitFor("the other driver to hear of it", () -> heard.contains("taken"));
        assertFalse(heard.contains("acceptoferta"));
    }

    @Test
    public void rejectionOrAnotherOfferClosesTheDialogAndTheDriverMayOfferAgain() throws Exception {
        ActivityOferta offer = offerScreen();
        String id = offer.requestAccepted.getId();
        offer.aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        call("/passenger/offer/reject", "{\"id\":\"" + id + "\",\"email_driver\":\"" + DRIVER + "\"}");
        waitFor("the waiting dialog to close", () -> !waiting().isShowing());

        offer.aceptarpedido(null);
        waitFor("the second offer to reach the passenger", () -> inbox().length() == 2);
        other = otherDriver(baseUrl, "driver2@taxi.test", heard);
        other.emit("aceptaroferta", new JSONObject().put("email_driver", "driver2@taxi.test").put("ide", id)
                .put("precio", "14").put("tiempo", "7").put("distancia", "1.2 KM"));
        waitFor("the other offer to reach the passenger", () -> inbox().length() == 3);
        call("/passenger/offer/accept", "{\"id\":\"" + id + "\",\"email_driver\":\"driver2@taxi.test\"}");
        waitFor("the waiting dialog to close", () -> !waiting().isShowing());
        assertFalse(offer.isFinishing());
        assertFalse(State.onRequest());
    }

    @Test
    public void withdrawingDropsTheOffer() throws Exception {
        ActivityOferta offer = offerScreen();
        offer.aceptarpedido(null);
        waitFor("the offer to reach the passenger", () -> inbox().length() == 1);
        waiting().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the withdrawal to reach the passenger", () -> inbox().length() == 2);
        assertEquals("offer_withdrawn", inbox().getJSONObject(1).getString("type"));
        assertEquals(0, new JSONArray(call("/operator/requests")).getJSONObject(0).getJSONArray("offers").length());
    }

    @Test
    public void routePreviewBackDisabledAndLeaving() throws Exception {
        ActivityOferta offer = offerScreen();
        install("com.google.android.apps.maps", "https");
        offer.verrecorrido(null);
        Intent route = waitStarted(Intent.ACTION_VIEW);
        assertEquals("com.google.android.apps.maps", route.getPackage());
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=-12.047,-77.043&destination=-12.05,-77.03&travelmode=driving",
                route.getDataString());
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
        ActivityOferta offer = openOffer(0);
        call("/passenger/cancel", "{\"id\":\"" + first + "\"}");
        waitFor("the cancelled request's screen to close", offer::isFinishing);

        offer = openOffer(0);
        assertEquals(second, offer.requestAccepted.getId());
        other = otherDriver(baseUrl, "driver2@taxi.test", heard);
        other.emit("aceptaroferta", new JSONObject().put("email_driver", "driver2@taxi.test").put("ide", second)
                .put("precio", "14").put("tiempo", "7").put("distancia", "1.2 KM"));
        waitFor("the other offer to reach the passenger", () -> inbox().length() == 1);
        call("/passenger/offer/accept", "{\"id\":\"" + second + "\",\"email_driver\":\"driver2@taxi.test\"}");
        waitFor("the taken request's screen to close", offer::isFinishing);
    }
}
