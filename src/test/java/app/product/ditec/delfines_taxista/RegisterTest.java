/*
 * Drives the driver's sign-up against the stub server: the login screen's register button opens
 * the form, and the form hands its six fields as a JSON extra to FotoRequisitoActivity. That
 * screen has an account chosen, makes a folder on the stub Drive, takes document photos through
 * the camera, uploads them and submits the applicant. The helpers build on one another: form fills
 * five fields, chosen adds the unit code and answers the account chooser, and documents also waits
 * for the folder id in shared preferences. Uploads and applicants are checked through the server's
 * /drive/store and /operator/applicants views.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.product.ditec.delfines_taxista.AutoRegister.FotoRequisitoActivity;
import app.product.ditec.delfines_taxista.Login.LoginActivity;

import com.google.android.gms.common.AccountPicker;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The registration form, the Drive folder, the document photos and the submission. */
public class RegisterTest extends ServerHarness {
    /**
     * The account handed back by the chooser; it is expected as the start of the folder's name and
     * as the applicant's email.
     */
    private static final String ACCOUNT = "ana.torres@gmail.com";
    /**
     * Typed into the form, and expected after the account in the folder's name.
     */
    private static final String PHONE = "951777001";
    /**
     * Set by chosen so that a test can recreate the very screen it built.
     */
    private ActivityController<FotoRequisitoActivity> controller;
    /**
     * The first five ids get the values typed in form; the sixth, the unit code, stays blank so
     * each test decides whether to fill it.
     */
    private static final int[] FIELDS = {R.id.edtRegPhone, R.id.edtRegName, R.id.edtRegLastname,
            R.id.edtRegDni, R.id.edtRegPlaca, R.id.edtRegCoduni};

    /** The form that the login screen's "Registrarse" button opens, filled but for the unit code. */
    private Activity form(String dni) throws Exception {
        // setup runs the whole start of the login screen, so its button row is laid out and can be
        // clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.btnLogin).getParent()).getChildAt(3).performClick();
        Activity form = StartupTest.open(shadowOf(login).getNextStartedActivity());
        // Five values for the first five ids; the loop stops at values.length, which leaves the
        // unit code empty.
        String[] values = {PHONE, "Ana", "Torres", dni, "ABC-123"};
        for (int i = 0; i < values.length; i++) ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        return form;
    }

    /** The document screen that the form opens, past the account chooser. */
    private FotoRequisitoActivity chosen(String dni) throws Exception {
        Activity form = form(dni);
        ((EditText) form.findViewById(R.id.edtRegCoduni)).setText("U77");
        // With all six fields filled, Next starts FotoRequisitoActivity; that intent is read back
        // below with startedBy.
        form.findViewById(R.id.btnRegNext).performClick();
        // The account is added to the shadow AccountManager before the screen is set up, so it
        // exists when the screen starts.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // Built from the form's intent, the screen receives the form's data extra.
        controller = Robolectric.buildActivity(FotoRequisitoActivity.class, startedBy(form)).setup();
        FotoRequisitoActivity screen = controller.get();
        // On start the screen asks for an account for a result; the test answers RESULT_OK with
        // the name under KEY_ACCOUNT_NAME, as the chooser would.
        IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, chooser.intent.getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        return screen;
    }

    /** The same, past the folder's creation. */
    private FotoRequisitoActivity documents(String dni) throws Exception {
        FotoRequisitoActivity screen = chosen(dni);
        // Making the folder runs on the server's side in the background; it is done once the
        // screen has stored its id.
        waitFor("the Drive folder", () -> folder() != null);
        return screen;
    }

    /** Presses the document's button; the camera writes its photo. Returns the camera's intent. */
    private Intent shoot(FotoRequisitoActivity screen, String tag) throws Exception {
        screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera by writing a file at the EXTRA_OUTPUT path, with text of known
        // length: "jpeg of DNI" is 11 bytes, the size the upload test expects.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folder of that path may not exist yet on the test's file system.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), ("jpeg of " + tag).getBytes());
        return camera;
    }

    private void waitForFiles(String what, int count) {
        // Every entry in the Drive store counts, the folder included, so one folder and one photo
        // make 2. A failed call counts as not there yet.
        waitFor(what, () -> { try { return store().length() == count; } catch (Exception e) { return false; } });
    }

    private String folder() {
        // The same file and key the screen writes; null until the folder has been made.
        return app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString("idCarpeta", null);
    }

    private JSONObject store() throws Exception {
        return new JSONObject(call("/drive/store"));
    }

    /** Presses "Enviar registro" and returns the message of the dialog that answers it. */
    private String submit(FotoRequisitoActivity screen) {
        // The submit button is reached by position, as the last child of the content view's root.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        // A ProgressDialog is shown while the registration is sent; the answer is the first later
        // dialog that is not one.
        waitFor("the answer's dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void formRefusesAnEmptyFieldAndHandsTheDataOn() throws Exception {
        Activity form = form("47000001");
        // Pressed with the unit code blank: that field gets its error and no screen is started.
        form.findViewById(R.id.btnRegNext).performClick();
        assertEquals("Complete este dato", ((EditText) form.findViewById(R.id.edtRegCoduni)).getError().toString());
        assertNull(startedBy(form));
        ((EditText) form.findViewById(R.id.edtRegCoduni)).setText("U77");
        form.findViewById(R.id.btnRegNext).performClick();
        Intent next = startedBy(form);
        assertEquals(FotoRequisitoActivity.class.getName(), next.getComponent().getClassName());
        // The extra is compared as text, so the six keys must also come in this order.
        assertEquals(new JSONObject().put("phone", PHONE).put("name", "Ana").put("lastname", "Torres")
                .put("dni", "47000001").put("placa", "ABC-123").put("coduni", "U77").toString(),
                next.getStringExtra("ITEM_EXTRA"));
    }

    @Test
    public void chosenAccountGetsItsFolderOnDrive() throws Exception {
        documents("47000001");
        // The store is keyed by file id; the stored folder id picks out the folder's entry.
        JSONObject created = store().getJSONObject(folder());
        assertEquals(ACCOUNT + " " + PHONE, created.getString("name"));
        assertEquals("application/vnd.google-apps.folder", created.getString("mimeType"));
        // The folder must sit under this fixed parent id.
        assertEquals("1zStMfw2TmyoZy4_DRUBBEZMa08ivH6M4", created.getJSONArray("parents").getString(0));
    }

    @Test
    public void eachDocumentPhotoIsMarkedAndUploaded() throws Exception {
        FotoRequisitoActivity screen = documents("47000001");
        View root = screen.getWindow().getDecorView();
        String[] tags = {"DNI", "TARJETA DE PROPIEDAD", "LICENCIA", "SOAT", "PERFIL", "CARRO"};
        int[] checks = {R.id.check, R.id.check0, R.id.check1, R.id.check2, R.id.check3, R.id.check4};

        // A cancelled capture leaves the DNI check hidden and uploads nothing, so the store holds
        // only the folder.
        root.findViewWithTag("DNI").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, screen.findViewById(R.id.check).getVisibility());
        assertEquals(1, store().length());

        // Each photo adds one file, so after tag i the store holds the folder and i + 1 photos, i
        // + 2 entries in all.
        for (int i = 0; i < tags.length; i++) {
            Intent camera = shoot(screen, tags[i]);
            shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
            assertEquals(View.VISIBLE, screen.findViewById(checks[i]).getVisibility());
            waitForFiles("the upload of " + tags[i], i + 2);
        }
        JSONObject store = store();
        // Each tag needs a file named IMG_ plus the tag, under the folder, whose size matches the
        // bytes written for it.
        for (String tag : tags) {
            boolean found = false;
            for (int i = 0; i < store.names().length(); i++) {
                JSONObject file = store.getJSONObject(store.names().getString(i));
                if (!file.getString("name").startsWith("IMG_" + tag)) continue;
                assertEquals(folder(), file.getJSONArray("parents").getString(0));
                assertEquals(("jpeg of " + tag).length(), file.getInt("size"));
                found = true;
            }
            assertTrue(tag, found);
        }
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsMarkedAndUploaded() throws Exception {
        // The photo is taken before the recreation, and its result reaches the new instance.
        Intent camera = shoot(documents("47000001"), "LICENCIA");
        FotoRequisitoActivity again = controller.recreate().get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.check1).getVisibility());
        // 2 entries: the folder and this photo.
        waitForFiles("the upload", 2);
        assertTrue(store().toString().contains("IMG_LICENCIA"));
    }

    @Test
    public void folderThatFailedIsMadeOnTheNextLaunch() throws Exception {
        // A one-slot array, because the lambda can only assign through an effectively final
        // reference.
        Activity[] first = {null};
        // restartServer runs the lambda while the server is down, so making the folder fails and
        // the screen shows a toast that starts with "Error;".
        restartServer(() -> {
            try { first[0] = chosen("47000001"); } catch (Exception e) { throw new RuntimeException(e); }
            waitFor("the folder's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error;"));
        });
        assertNull(folder());
        // Opening the screen again with the same intent, now that the server is back, makes the
        // folder.
        StartupTest.open(first[0].getIntent());
        waitFor("the Drive folder", () -> folder() != null);
    }

    @Test
    public void submissionStoresTheApplicant() throws Exception {
        String message = submit(documents("47000001"));
        assertTrue(message, message.startsWith("Gracias Ana"));
        JSONObject applicant = new JSONArray(call("/operator/applicants")).getJSONObject(0);
        assertEquals("47000001", applicant.getString("dni"));
        assertEquals(ACCOUNT, applicant.getString("email"));
        assertEquals("U77", applicant.getString("coduni"));
    }

    @Test
    public void dniAlreadyHeldGetsItsDialog() throws Exception {
        // DNI 40000001 is expected to be answered as already registered, so no applicant is
        // stored.
        assertEquals("El DNI ya se encuentra registrado", submit(documents("40000001")));
        assertEquals(0, new JSONArray(call("/operator/applicants")).length());
    }

    @Test
    public void noNetworkShowsTheError() throws Exception {
        FotoRequisitoActivity screen = documents("47000001");
        // With no active network, the screen answers with its error dialog and the server gets no
        // applicant.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No se pudo enviar su registro, inténtelo de nuevo", submit(screen));
        assertEquals(0, new JSONArray(call("/operator/applicants")).length());
    }
}
