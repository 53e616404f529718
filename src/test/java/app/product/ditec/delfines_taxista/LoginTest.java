/*
 * Tests for the permission screen, the login form and the kept session, run against the harness
 * server inherited from ServerHarness. The permission tests never show a real system prompt: they
 * read the request the screen last made, grant or deny it on the shadow application, and feed the
 * answer back through the activity's result path, so each step of the chain can be checked by its
 * request code. The login tests fill the form, wait for the progress dialog to close and then read
 * the error the screen shows, or the activity it starts next.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.Permission.ActivityPermission;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The permission walk-through, log in, its errors, the kept session and the terms. */
public class LoginTest extends ServerHarness {

    /** The permission screen with nothing granted, past its intro dialog's Ok and 2 s delay. */
    private Activity permissionScreen() throws Exception {
        // All seven start denied, so the screen finds each one missing and has to ask for it; the
        // tests then grant them one by one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS);
        Activity screen = StartupTest.open(new Intent(app, ActivityPermission.class));
        // Dismisses the intro dialog first; the first permission request only comes after the 2 s
        // delay that follows it.
        clickOk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    private static void clickOk() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts to the main looper, so its effect is visible once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host answers the pending request: its code, and the one permission it names, granted. */
    private String grant(Activity screen, int code) throws Exception {
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        String permission = asked.requestedPermissions[0];
        // Reads the manifest's declared permissions, so a request the manifest does not declare
        // fails here instead of passing silently.
        String[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(permission + " is in the manifest", Arrays.asList(declared).contains(permission));
        shadowOf(app).grantPermissions(permission);
        // The shadow grant alone does not reach the screen; the answer must also be delivered, or
        // the chain would wait forever.
        answer(screen, code, asked.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        return permission;
    }

    /** The host's permission prompt returns its answer, as the system delivers it. */
    private static void answer(Activity screen, int code, String[] permissions, int result) {
        // The "@android:requestPermissions:" key is the framework's own route for permission
        // results, so the activity's onRequestPermissionsResult runs as on a device. The results
        // array has one entry, so each request is expected to name a single permission.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Lets the screen act on the answer, which may open a dialog or send the next request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionChainAsksEachInTurnThenOpensLogin() throws Exception {
        Activity screen = permissionScreen();
        // The codes go 0, 1, 3, 4, 5: after CALL_PHONE the next request the screen makes carries
        // code 3, so no request with code 2 comes up in this walk.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, grant(screen, 0));
        assertEquals(Manifest.permission.CALL_PHONE, grant(screen, 1));
        assertEquals(Manifest.permission.GET_ACCOUNTS, grant(screen, 3));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, grant(screen, 4));
        // Background location is asked only after this explanation is dismissed, unlike the
        // earlier steps.
        clickOk(); // the background location explanation
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, grant(screen, 5));
        // After the last grant, the screen hands off to login and finishes itself.
        assertEquals(LoginActivity.class.getName(), startedBy(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedPermissionIsExplainedAndAskedAgain() throws Exception {
        Activity screen = permissionScreen();
        PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        // With a rationale to show, the denial brings up an explanation dialog instead of the
        // settings path tested below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(screen, 0, first.requestedPermissions, PackageManager.PERMISSION_DENIED);
        assertEquals("Sin el permiso de localización no podemos ubicarlo en el Mapa.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickOk();
        // A new request object shows the permission was asked again, not just left pending.
        assertNotSame(first, shadowOf(screen).getLastRequestedPermission());
        assertEquals(0, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The re-ask starts the system's request-permissions intent, which is how the shadow
        // records a fresh request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", startedBy(screen).getAction());
    }

    @Test
    public void refusalForGoodSendsToTheSettingsInsteadOfAskingAgain() throws Exception {
        Activity screen = permissionScreen();
        PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        // Without a rationale flag the denial counts as final: no new request is made, so the last
        // one stays the same object.
        answer(screen, 0, first.requestedPermissions, PackageManager.PERMISSION_DENIED);
        assertSame(first, shadowOf(screen).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedBy(screen).getAction());
    }

    @Test
    public void notificationsAlreadyGrantedStillLeadToBackgroundLocation() throws Exception {
        Activity screen = permissionScreen();
        // Granting the next three now means the only prompts left are fine location and background
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.POST_NOTIFICATIONS);
        grant(screen, 0);
        // Fine location alone must not end the chain, because background location is still
        // missing.
        assertFalse(screen.isFinishing());
        clickOk(); // the background location explanation
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, grant(screen, 5));
        assertEquals(LoginActivity.class.getName(), startedBy(screen).getComponent().getClassName());
    }

    @Test
    public void loginOpensTheListAndTheServiceSignsIn() {
        signIn(DRIVER, -12.0464, -77.0428);
        assertTrue(ShadowToast.showedToast("Se inicio sesión correctamente"));
        assertTrue(State.onLogin());
        assertEquals(DRIVER, TaxiDriver.loadEmail());
        assertTrue(signedIn(DRIVER));
    }

    @Test
    public void keptSessionSkipsTheForm() throws Exception {
        signIn(DRIVER, -12.0464, -77.0428);
        // Starts from the launcher intent, so the splash screen and what it starts are covered
        // too.
        Activity splash = StartupTest.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The splash starts one screen and that screen starts login; the second open is the login
        // screen itself.
        Activity login = StartupTest.open(startedBy(StartupTest.open(startedBy(splash))));
        // A missing email field means the form was never inflated, because the saved session sent
        // the screen straight on.
        assertNull(login.findViewById(R.id.edtEmail));
        assertEquals(ListNotificationActivity.class.getName(), startedBy(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Fills the form, presses the button and waits for the progress dialog to close. */
    private LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The progress dialog closing marks the server's answer as handled, so the asserts below
        // see the final state.
        waitFor("the progress dialog to close", () -> !progressShowing());
        assertFalse(State.onLogin());
        // This helper is for failed logins only: it asserts that no session was kept and that no
        // screen was started.
        assertNull(startedBy(login));
        return login;
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void emailFieldIsTextForTheKeyboard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditorInfo keyboard = new EditorInfo();
        login.findViewById(R.id.edtEmail).onCreateInputConnection(keyboard);
        // Only the class bits are compared, so a text variation such as email address still
        // passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void emptyEmailMarksTheEmailField() {
        LoginActivity login = login("", PASSWORD);
        assertEquals("Ingrese un email", ((EditText) login.findViewById(R.id.edtEmail)).getError().toString());
    }

    @Test
    public void emptyPasswordMarksThePasswordField() {
        LoginActivity login = login(DRIVER, "");
        assertEquals("Ingrese una contraseña", ((EditText) login.findViewById(R.id.edtPassword)).getError().toString());
    }

    @Test
    public void wrongPasswordShowsItsDialog() {
        login(DRIVER, "otra");
        assertEquals("Su usuario o contraseña es incorrecta", alert());
    }

    @Test
    public void expelledDriverIsRefused() {
        // Expelling the driver on the server first makes a correct password fail.
        call("/operator/expel", "{\"email\":\"" + DRIVER + "\"}");
        LoginActivity login = login(DRIVER, PASSWORD);
        assertEquals("No se pudo completar el inicio de sesión", alert());
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverDownShowsTheConnectionDialog() throws Exception {
        stopServer();
        login(DRIVER, PASSWORD);
        assertEquals(app.getString(R.string.dialog_conection_message), alert());
    }

    @Test
    public void noNetworkShowsTheConnectionDialog() {
        // A null active network is how the shadow reports no connection, so the screen shows its
        // dialog without calling the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(DRIVER, PASSWORD);
        assertEquals(app.getString(R.string.dialog_conection_message), alert());
    }

    @Test
    public void termsLinkOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The terms link is taken to be the last child of the layout that holds the email field.
        LinearLayout form = (LinearLayout) ((EditText) login.findViewById(R.id.edtEmail)).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        Intent browser = startedBy(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://terms.example/terminos", browser.getDataString());
    }
}
