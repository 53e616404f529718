/*
 * Persists driver-side app settings as single keys in the default SharedPreferences, through
 * static getter and setter pairs that need no instance. Each setter commits at once and
 * synchronously, so the value is on disk when it returns. Missing keys fall back to defaults:
 * coverage 5, version 1, enabled and audio true, and false for every other flag. State and
 * TaxiDriver write to the same preferences file, so key names must stay distinct across the three
 * classes.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.product.ditec.delfines_taxista.App;

public class Settings {

	/**
	 * Resolved when the class is first loaded, using the Context from App.getInstance(), so the
	 * first use must come after that instance is set.
	 */
	private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    private static SharedPreferences.Editor editor = prefs.edit();

    public static void setCoverage(int coverage){
    	editor.putInt("coverage", coverage);
    	editor.commit();
    }
    
    public static int getCoverage(){
    	return prefs.getInt("coverage", 5);
    }

	public static void setVersion(int version){
		editor.putInt("version", version);
		editor.commit();
	}

	public static int getVersion(){
		return prefs.getInt("version", 1);
	}

	public static void setOccupied(boolean occupied){
		editor.putBoolean("occupied", occupied);
		editor.commit();
	}

	public static boolean occupied(){
		return prefs.getBoolean("occupied", false);
	}

	public static void setServiceC(boolean onService) {
        editor.putBoolean("onService", onService);
        editor.commit();
    }

    public static boolean onserviceC() {
        return prefs.getBoolean("onService", false);
    }

	public static void setSospechoso(boolean sospechoso) {
		editor.putBoolean("onSospechoso", sospechoso);
		editor.commit();
	}

	public static boolean onsospechoso() {
		return prefs.getBoolean("onSospechoso", false);
	}

	public static void setEnabled(boolean enabled){
		editor.putBoolean("Activadow", enabled);
		editor.commit();
	}

	public static boolean OnEnabled(){
		return prefs.getBoolean("Activadow", true);
	}

	public static boolean onActivityOferta(){
		return prefs.getBoolean("ActivityOferta", false);
	}

	public static void setonActivityOferta(boolean activated){
		editor.putBoolean("ActivityOferta", activated);
		editor.commit();
	}

	public static void setAudio(boolean onSound){
		editor.putBoolean("onVolumen", onSound);
		editor.commit();
	}

	public static Boolean getAudio() {
		return prefs.getBoolean("onVolumen", true);
	}
}
