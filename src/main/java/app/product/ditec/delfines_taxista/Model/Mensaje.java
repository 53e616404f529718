/*
 * Stores one message string in the app's default preferences under MensajeOperadora. setMensaje
 * commits synchronously, and getMensaje returns an empty string until something has been set.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.product.ditec.delfines_taxista.App;

public class Mensaje {

    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    private static SharedPreferences.Editor editor = prefs.edit();

    public static void setMensaje(String mensaje) {
        editor.putString("MensajeOperadora", mensaje);
        editor.commit();
    }

    public static String getMensaje() {
        return prefs.getString("MensajeOperadora", "");
    }
}
