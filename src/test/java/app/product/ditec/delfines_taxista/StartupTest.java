/*
 * Drives the launch chain as the device would: the package's launcher intent opens the splash,
 * which finishes once three seconds of looper time pass, and each next screen is opened from the
 * intent its predecessor started, ending on the login form. open turns any captured intent into a
 * running activity and is reused by other test classes.
 */
package app.product.ditec.delfines_taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.Permission.ActivityPermission;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends ServerHarness {

    /** Starts the activity that an intent names, as the host does. */
    static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the intent must be explicit;
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherPassesSplashAndPermissionsToTheLoginForm() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        // Advances the main looper's clock by three seconds so the splash's delayed step runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());

        // Each screen is opened from the intent the previous one started, so the assertions follow
        // the chain splash, permissions, login.
        Activity permission = open(startedBy(splash));
        assertTrue(permission instanceof ActivityPermission);
        Activity login = open(startedBy(permission));
        assertTrue(login instanceof LoginActivity);
        assertNotNull(login.findViewById(R.id.edtEmail));
        assertNotNull(login.findViewById(R.id.btnLogin));
    }
}
