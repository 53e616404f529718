/*
 * Customer record that travels between components as a Parcelable. Separately, static helpers
 * persist the same kinds of values in the private UserData preferences file. Instance fields are
 * set by the constructor or setters and are never written to preferences; the static save and load
 * methods work on the preferences alone. Parcel and preferences both use the NAME, LASTNAME,
 * PHONE, EMAIL and ISABLE keys.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.product.ditec.delfines_taxista.App;

public class Costumer implements Parcelable {

    public static final String PREFS_NAME = "UserData";

    /**
     * These key strings are shared by the preferences entries and the parcel Bundle, so renaming
     * one changes both stored formats.
     */
    public static final String NAME = "name";
    public static final String LASTNAME = "lastname";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String ISABLE = "isable";

    private String name;
    private String lastname;
    private String phone;
    private boolean isAble;
    private String email;
    /**
     * Initialized when the class loads, so App.getInstance() must already return a usable Context
     * before Costumer is first touched.
     */
    public static SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * One editor is shared by all the static save methods. Each save commits at once, which writes
     * synchronously and blocks the caller.
     */
    public static SharedPreferences.Editor editor = prefs.edit();

    public Costumer() {
    }

    public Costumer(String name, String lastname, String phone, boolean isAble, String email) {
        this.name = name;
        this.lastname = lastname;
        this.phone = phone;
        this.isAble = isAble;
        this.email = email;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static void saveName(String name) {
        editor.putString(NAME, name);
        editor.commit();
    }

    /**
     * Returns an empty string when no name was saved; the other String loaders behave the same
     * way.
     */
    public static String loadName() {
        return prefs.getString(NAME, "");
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastname() {
        return lastname;
    }

    public static void saveLastName(String lastname) {
        editor.putString(LASTNAME, lastname);
        editor.commit();
    }

    public static String loadLastname() {
        return prefs.getString(LASTNAME, "");
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public static void savePhone(String phone) {
        editor.putString(PHONE, phone);
        editor.commit();
    }

    public static String loadPhone() {
        return prefs.getString(PHONE, "");
    }

    public void setIsAble(boolean isAble) {
        this.isAble = isAble;
    }

    public boolean getIsAble() {
        return this.isAble;
    }

    /**
     * Defaults to false when nothing was saved.
     */
    public static boolean loadIsAble() {
        return prefs.getBoolean(ISABLE, false);
    }

    public static void saveIsAble(boolean isAble) {
        editor.putBoolean(ISABLE, isAble);
        editor.commit();
    }

    public static void saveEmail(String email) {
        editor.putString(EMAIL, email);
        editor.commit();
    }

    public static String loadEmail() {
        return prefs.getString(EMAIL, "");
    }

    public static final Parcelable.Creator<Costumer> CREATOR = new Parcelable.Creator<Costumer>() {
        public Costumer createFromParcel(Parcel in) {
            // Reads the single Bundle written by writeToParcel. A missing string key comes back
            // null and a missing ISABLE comes back false.
            Bundle b = in.readBundle();
            return new Costumer(b.getString(NAME),
                    b.getString(LASTNAME),
                    b.getString(PHONE),
                    b.getBoolean(ISABLE),
                    b.getString(EMAIL));
        }

        public Costumer[] newArray(int size) {
            return new Costumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * All five fields go into one Bundle keyed by the same constants, so the write order here does
     * not need to match the constructor's argument order.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        Bundle b = new Bundle();
        b.putString(NAME, name);
        b.putString(LASTNAME, lastname);
        b.putString(PHONE, phone);
        b.putBoolean(ISABLE, isAble);
        b.putString(EMAIL, email);
        out.writeBundle(b);
    }

    @Override
    public String toString() {
        // Returns Object's default class-name-and-hash form, not the field values.
        return super.toString();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
