/*
 * Persists the driver's ride-flow flags as booleans in the default SharedPreferences, so they
 * survive process restarts. These cover trip, request, emergency, login, cancel, service and
 * version-check states. Each pair reads with a default and writes with an immediate synchronous
 * commit through one editor that every setter shares. Defaults are false, except onServiceP, which
 * is true until it is first set.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.product.ditec.delfines_taxista.App;

public class State {
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    /**
     * One editor serves the whole class, and commit writes whatever this editor holds, so every
     * setter flushes its own key before it returns.
     */
    private static SharedPreferences.Editor editor = prefs.edit();

    public static boolean onTravel() {

        return prefs.getBoolean("travel", false);
    }

    public static void setOnTravel(boolean travel) {
        editor.putBoolean("travel", travel);
        editor.commit();
    }

    public static boolean onRequest() {
        return prefs.getBoolean("onRequest", false);
    }

    public static void setOnRequest(boolean onRequest) {
        editor.putBoolean("onRequest", onRequest);
        editor.commit();
    }

    public static boolean onEmergency() {
        return prefs.getBoolean("onEmergency", false);
    }

    public static void setOnEmergency(boolean onEmergency) {
        editor.putBoolean("onEmergency", onEmergency);
        editor.commit();
    }

    public static boolean gotData() {
        // Stored under "getData", not "gotData"; any other code that reads the raw key must use
        // that name.
        return prefs.getBoolean("getData", false);
    }

    public static void setGotData(boolean fresh) {
        editor.putBoolean("getData", fresh);
        editor.commit();
    }

    public static boolean onLogin() {
        return prefs.getBoolean("onLogin", false);
    }

    public static void setOnLogin(boolean onLogin) {
        editor.putBoolean("onLogin", onLogin);
        editor.commit();
    }

    public static boolean onSentAccept() {
        // The key is "sentAccept", without the "on" prefix the method names use.
        return prefs.getBoolean("sentAccept", false);
    }

    public static void setOnSentAccept(boolean onSentAccept) {
        editor.putBoolean("sentAccept", onSentAccept);
        editor.commit();
    }

    public static boolean onCanceled() {
        return prefs.getBoolean("onCanceled", false);
    }

    public static void setOnCanceled(boolean onCanceled) {
        editor.putBoolean("onCanceled", onCanceled);
        editor.commit();
    }

    public static boolean onServiceP() {
        // Defaults to true, unlike every other flag here, so before any setOnServiceP call this
        // reports on.
        return prefs.getBoolean("onServiceP", true);
    }

    public static void setOnServiceP(boolean onService) {
        editor.putBoolean("onServiceP", onService);
        editor.commit();
    }

    public static boolean onServicestart() {
        return prefs.getBoolean("servicestart", false);
    }

    public static void setServicestart(boolean servicestart) {
        editor.putBoolean("servicestart", servicestart);
        editor.commit();
    }

    public static boolean onCheckversion() {
        return prefs.getBoolean("checkversion", false);
    }

    public static void setCheckversion(boolean checkversion) {
        editor.putBoolean("checkversion", checkversion);
        editor.commit();
    }

    public static boolean onNewRequest() {
        // The key is all lower case: "onnewrequest".
        return prefs.getBoolean("onnewrequest", false);
    }

    public static void setNewRequest(boolean newrequest) {
        editor.putBoolean("onnewrequest", newrequest);
        editor.commit();
    }
}
