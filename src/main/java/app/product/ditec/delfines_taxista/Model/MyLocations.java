/*
 * Keeps a growing JSON array of position objects as one string in the default preferences under
 * mylocationsarray. Each call reparses the stored string. Saving appends and writes back the whole
 * array, reading and counting return the array or its size, and cleaning resets it to an empty
 * array.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLocations {
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    private static SharedPreferences.Editor editor = prefs.edit();


    public static void savepositionrequest(JSONObject position) {
        try {
            // Starts from an empty array when nothing is stored. With two saved entries, appending
            // a third writes back all three and logs 3.
            JSONArray arreglo = new JSONArray(prefs.getString("mylocationsarray", "[]"));
            arreglo.put(position);
            editor.putString("mylocationsarray", arreglo.toString());
            editor.commit();
            Log.i("valorjson1", arreglo.toString());
            Log.i("valorjson", String.valueOf(arreglo.length()));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static JSONArray readpositionrequest() {

        try {
            return new JSONArray(prefs.getString("mylocationsarray", "[]"));

        } catch (Exception e) {
            e.printStackTrace();

            // If the stored string fails to parse, an empty array is returned instead of an
            // exception.
            return new JSONArray();
        }


    }
    public static int countpositionrequest() {

        try {
            JSONArray arreglo = new JSONArray(prefs.getString("mylocationsarray", "[]"));
            return arreglo.length();

        } catch (Exception e) {
            e.printStackTrace();

            return 0;
        }


    }


    public static void cleanpositionrequest() {
        try {
            editor.putString("mylocationsarray","[]");
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();

        }



    }


}
