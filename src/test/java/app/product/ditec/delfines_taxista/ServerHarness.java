package app.product.ditec.delfines_taxista;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Login.LoginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared set-up of the tests: the replacement server from stubs/ started fresh for each test on
 * the port that R.string.My_URL names, the host's part (runtime permissions), the HTTP inputs of
 * the passenger and the operator, and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerHarness {
    protected static final String DRIVER = "driver1@taxi.test";
    protected static final String PASSWORD = "clave123";
    protected Application app;
    protected String baseUrl;
    protected ListNotificationActivity list;
    protected NotificationService service;
    private Process server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        repointPreferences();
        App.clearrequest();
        baseUrl = app.getString(R.string.My_URL);
        launchServer();
        grantPermissions(app);
        // The host's media player knows every sound as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private void launchServer() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(URI.create(baseUrl).getPort()));
        server = builder.start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = output.readLine(); ; line = output.readLine()) {
            if (line == null) fail("the stub server did not start");
            if (line.startsWith("listening on")) break;
        }
        Thread drain = new Thread(() -> { try { while (output.readLine() != null) { } } catch (Exception e) { } });
        drain.setDaemon(true);
        drain.start();
    }

    /** The host's part: the runtime permissions that ActivityPermission asks for, granted. */
    static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws Exception {
        Socket socket = App.getSocket();
        socket.off();
        socket.disconnect();
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * The model classes keep their preferences in static fields, made once per JVM; a new test
     * has a new Application, so they are pointed at its files again, emptied.
     */
    private void repointPreferences() throws Exception {
        String[] owners = {"Model.MyLocations", "Model.Costumer", "Model.TaxiDriver", "Model.Settings",
                "Model.State", "Model.Request", "Model.Mensaje", "NotificationService"};
        for (String owner : owners) {
            Class<?> type = Class.forName("app.product.ditec.delfines_taxista." + owner);
            SharedPreferences fresh = null;
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == SharedPreferences.class) {
                    field.setAccessible(true);
                    Field file = field.get(null).getClass().getDeclaredField("mFile");
                    file.setAccessible(true);
                    String name = ((File) file.get(field.get(null))).getName().replace(".xml", "");
                    fresh = app.getSharedPreferences(name, 0);
                    fresh.edit().clear().commit();
                    field.set(null, fresh);
                }
            }
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == SharedPreferences.Editor.class) {
                    field.setAccessible(true);
                    field.set(null, fresh.edit());
                }
            }
        }
    }

    /**
     * Runs the main looper, its clock keeping up with real time, until the condition holds, or
     * fails after 15 s.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Logs the seed driver in through the login form, as the driver does, opens the request list
     * that the login starts, and starts the service that the list asks for. The service's socket
     * then signs in and the first position fix comes from the LocationManager.
     */
    protected ListNotificationActivity signIn(String email, double latitude, double longitude) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the login to open the list", () -> startedBy(login) != null);
        list = Robolectric.buildActivity(ListNotificationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        service = Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor("the socket to sign in", () -> signedIn(email));
        moveTo(latitude, longitude);
        return list;
    }

    /** The host's part: a GPS fix from the LocationManager, which fused location passes on. */
    protected void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the server holds a connected socket signed in as this driver. */
    protected boolean signedIn(String email) {
        try {
            JSONArray drivers = new JSONArray(call("/operator/drivers"));
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject driver = drivers.getJSONObject(i);
                if (driver.getString("email").equals(email)) return driver.getBoolean("connected");
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether a progress dialog ("Espere un momento..") is up. */
    static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** The text of a TextView in a screen or a row. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent startedBy(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    protected String call(String path) {
        return call(path, null);
    }

    /** An HTTP call to the stub server; a null body makes a GET. Returns the answer's text. */
    protected String call(String path, String body) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = connection.getResponseCode() < 400;
        try (Scanner in = new Scanner(ok ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
    }

    /** The stub server goes down (the app's socket sees the drop) and a fresh one comes up on the same port. */
    protected void restartServer(Runnable whileDown) throws Exception {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
        whileDown.run();
        launchServer();
    }

    /** A passenger's request from name@mail.test at the given pickup; more adds JSON fields. Returns its id. */
    protected String ask(String name, double lat, double lng, String more) {
        try {
            return new JSONObject(call("/passenger/request", "{\"email\":\"" + name + "@mail.test\",\"name\":\"" + name
                    + "\",\"phone\":\"999111222\",\"lat\":" + lat + ",\"lng\":" + lng + ",\"address\":\"Calle " + name
                    + "\",\"to\":\"Plaza " + name + "\",\"latB\":-12.05,\"lngB\":-77.03" + more + "}")).getString("id");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Another driver's app, played by a plain socket.io client signed in as that driver. */
    protected Socket otherDriver(String email) throws Exception {
        Socket other = IO.socket(baseUrl + "/taxi");
        other.connect();
        other.emit("signin", new JSONObject().put("email_driver", email).put("myversion", 10));
        waitFor(email + " to sign in", () -> signedIn(email));
        return other;
    }

    /** A JSON array the stub server answers (the operator's views). */
    protected JSONArray array(String path) {
        try {
            return new JSONArray(call(path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The operator's view of one driver: profile, connection and live status. */
    protected JSONObject status(String email) {
        JSONArray drivers = array("/operator/drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.optJSONObject(i).optString("email").equals(email)) return drivers.optJSONObject(i);
        }
        return null;
    }

    /** Waits until the app has started an activity whose class name ends with, or whose action is, what; skips earlier starts. */
    protected static Intent started(String what) {
        Intent[] found = {null};
        waitFor(what + " to be started", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (what.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().endsWith(what)) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
