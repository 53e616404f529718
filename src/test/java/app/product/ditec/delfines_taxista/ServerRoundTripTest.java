/*
 * Checks one round trip through the test server: a signed-in driver's app receives a passenger
 * request posted over HTTP, the app's shared request list holds it under the id the server
 * returned, and the list screen draws its pickup address.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class ServerRoundTripTest extends ServerHarness {

    @Test
    public void signedInSocketGetsThePassengersRequest() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        String id = new JSONObject(call("/passenger/request", "{\"email\":\"pax@mail.test\",\"name\":\"Carla\","
                + "\"phone\":\"999111222\",\"lat\":-12.047,\"lng\":-77.043,\"address\":\"Av. Grau 123\","
                + "\"to\":\"Plaza San Martin\",\"latB\":-12.05,\"lngB\":-77.03,\"price\":\"12\",\"exactprice\":\"12\"}"))
                .getString("id");
        // The request reaches the app asynchronously, so the test waits for App's list to hold
        // exactly one entry before reading index 0.
        waitFor("the request to reach the list", () -> App.getlistRequest().size() == 1);
        assertEquals(id, App.getlistRequest().get(0).getId());
        waitFor("the row to show", () -> list.findViewById(R.id.txtListAddress) != null);
        assertEquals("Av. Grau 123", ((TextView) list.findViewById(R.id.txtListAddress)).getText().toString());
    }
}
