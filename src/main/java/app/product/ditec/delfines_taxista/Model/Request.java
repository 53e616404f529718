/*
 * Request record holding a Costumer, two coordinate pairs, distance, a promotion flag, identifiers
 * and address, to, price and other string fields, transported between components as a Parcelable.
 * Separately, static save and load methods persist a single set of these values in the private
 * preferences file named tag, independent of any instance. The same key constants name both the
 * preferences entries and the parcel Bundle entries. Instance fields change only through the
 * constructors, the setters and the public fields.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.product.ditec.delfines_taxista.App;

import java.util.Date;

public class Request implements Parcelable {
    private Costumer costumer;
    /**
     * Both coordinate pairs default to 0.0, so a Request built with the no-argument constructor
     * has all four at zero.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double latitudeB = 0.0;
    private double longitudeB = 0.0;
    private double distance;
    /**
     * The year to minute fields and generado are set only through setters. They are not written to
     * the parcel, so a Request rebuilt from a parcel has them at 0 or null.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private String generado;
    private String tipopeticion;
    private boolean promotion;



    /**
     * Name of the preference file.
     */
    private static final String PREFS_NAME ="tag";
    /**
     * These keys name both the preferences entries and the parcel Bundle entries, so changing one
     * changes both stored formats. USER is used only for the nested Costumer in the parcel.
     */
    private static final String ADDRESS = "address";
    private static final String LAT = "latitude";
    private static final String LONG = "longitude";
    private static final String LATB = "latitudeB";
    private static final String LONGB = "longitudeB";
    private static final String TIPOPET = "tipopeticion";
    private static final String NOTE = "note";
    private static final String IDE = "id";
    private static final String SOCKETIDUSER = "socketiduser";
    private static final String TO = "to";
    private static final String PRICE = "price";
    private static final String EXACTPRICE = "exactprice";
    private static final String TIPOMOVIL = "tipomovil";
    private static final String DISTANCE = "distance";
    private static final String PROMOTION = "promotion";
    /**
     * note, id and socketiduser are public, so they can also change without going through the
     * setters.
     */
    public String note;
    public String id,socketiduser;
    private static final String USER = "user";
    private String to;
    private String price;
    private String exactprice;
    private String tipomovil;
    private String address;

    /**
     * Created when the class loads, so App.getInstance() must return a usable Context before
     * Request is first used. This file is separate from Costumer's UserData file.
     */
    private static SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * A single editor is shared by every static save; each save commits immediately and blocks
     * until the write is done.
     */
    private static SharedPreferences.Editor editor = prefs.edit();
    private Date date;


    /**
     * Leaves the strings and costumer null, the numbers at 0 and promotion false.
     */
    public Request(){

    }

    /**
     * Argument order must match the order in which CREATOR reads the Bundle values. Several
     * neighbouring parameters share a type, so a swap would still compile.
     */
    public Request(String note, Costumer costumer, String address, double latitude, double longitude, double latitudeB, double longitudeB, String tipopeticion, double distance, boolean promotion, String to, String price, String exactprice, String tipomovil,String id,String socketiduser){
        this.costumer = costumer;
        this.note = note;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeB = latitudeB;
        this.longitudeB = longitudeB;
        this.tipopeticion = tipopeticion;
        this.distance = distance;
        this.promotion = promotion;
        this.to = to;
        this.price = price;
        this.exactprice = exactprice;
        this.tipomovil = tipomovil;
        this.id = id;
        this.socketiduser = socketiduser;

    }

    public boolean getPromotion() {
        return promotion;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getGenerado() {
        return generado;
    }

    public void setGenerado(String generado) {
        this.generado = generado;
    }

    public String getTipopeticion() {
        return tipopeticion;
    }

    public void setTipopeticion(String tipopeticion) {
        this.tipopeticion = tipopeticion;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * Coordinates are persisted as float, although the instance holds double. A float near 77
     * degrees moves in steps of about 7.6e-6, so a saved -77.0427934 loads back within about 4e-6
     * of that value. An absent key loads as 0, the same as a real zero.
     */
    public static float loadLatitude() {
        return prefs.getFloat(LAT, 0);
    }

    /**
     * Callers holding a double, such as the value from getLatitude, must cast it to float before
     * calling.
     */
    public static void saveLatitude(float latitude) {
        editor.putFloat(LAT, latitude);
        editor.commit();
    }

    public static float loadLongitude() {
        return prefs.getFloat(LONG, 0);
    }

    public static void saveLongitude(float longitude) {
        editor.putFloat(LONG, longitude);
        editor.commit();
    }

    public static float loadLatitudeB() {
        return prefs.getFloat(LATB, 0);
    }

    public static void saveLatitudeB(float latitudeB) {
        editor.putFloat(LATB, latitudeB);
        editor.commit();
    }

    public static float loadLongitudeB() {
        return prefs.getFloat(LONGB, 0);
    }

    public static void saveLongitudeB(float longitudeB) {
        editor.putFloat(LONGB, longitudeB);
        editor.commit();
    }

    /**
     * Persistence covers only the four coordinates and the string fields. Distance, promotion and
     * the Costumer have no save or load helpers.
     */
    public static void saveTipopeticion(String tipopeticion) {
        editor.putString(TIPOPET, tipopeticion);
        editor.commit();
    }
    /**
     * The String loaders in this class return an empty string when the key was never saved.
     */
    public static String loadTipopeticion() {
        return prefs.getString(TIPOPET, "");
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public static void saveNote(String note) {
        editor.putString(NOTE, note);
        editor.commit();
    }
    public static String loadNote() {
        return prefs.getString(NOTE, "");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static void saveId(String id) {
        editor.putString(IDE, id);
        editor.commit();
    }
    public static String loadId() {
        return prefs.getString(IDE, "");
    }

    public String getsocketiduser() {
        return socketiduser;
    }

    public void setsocketiduser(String socketiduser) {
        this.socketiduser = socketiduser;
    }

    public static void savesocketiduser(String socketiduser) {
        editor.putString(SOCKETIDUSER, socketiduser);
        editor.commit();
    }
    public static String loadsocketiduser() {
        return prefs.getString(SOCKETIDUSER, "");
    }

    /**
     * Returns the Costumer reference held here, not a copy, so changes made through it are visible
     * in this Request.
     */
    public Costumer getCostumer() {
        return costumer;
    }

    public void setCostumer(Costumer costumer) {
        this.costumer = costumer;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public static String loadAddress() {
        return prefs.getString(ADDRESS, "");
    }

    public static void saveAddress(String address) {
        editor.putString(ADDRESS, address);
        editor.commit();
    }

    public String getTipomovil() {
        return tipomovil;
    }

    public void setTipomovil(String tipomovil) {
        this.tipomovil = tipomovil;
    }

    public static String loadTipomovil() {
        return prefs.getString(TIPOMOVIL, "");
    }

    public static void saveTipomovil(String tipomovil) {
        editor.putString(TIPOMOVIL, tipomovil);
        editor.commit();
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public static String loadTo() {
        return prefs.getString(TO, "");
    }

    public static void saveTo(String to) {
        editor.putString(TO, to);
        editor.commit();
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public static String loadPrice() {
        return prefs.getString(PRICE, "");
    }

    public static void savePrice(String price) {
        editor.putString(PRICE, price);
        editor.commit();
    }

    public String getExactPrice() {
        return exactprice;
    }

    public void setExactPrice(String exactprice) {
        this.exactprice = exactprice;
    }

    public static String loadExactPrice() {
        return prefs.getString(EXACTPRICE, "");
    }

    public static void saveExactPrice(String exactprice) {
        editor.putString(EXACTPRICE, exactprice);
        editor.commit();
    }

    /**
     * Rebuilds a Request from the single Bundle that writeToParcel writes.
     */
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        public Request createFromParcel(Parcel in) {
            // A missing string key reads as null, a missing double as 0.0 and a missing boolean as
            // false.
            Bundle b = in.readBundle();
            // The Bundle needs Costumer's class loader to unmarshal the nested Costumer stored
            // under USER. Without it, the lookup can fail to find the app's class.
            b.setClassLoader(Costumer.class.getClassLoader());
            // Values are read in the constructor's parameter order, not in the order writeToParcel
            // put them. Because the Bundle is keyed, the write order does not matter.
            return new Request(b.getString(NOTE),
                    (Costumer) b.getParcelable(USER),
                    b.getString(ADDRESS),
                    b.getDouble(LAT),
                    b.getDouble(LONG),
                    b.getDouble(LATB),
                    b.getDouble(LONGB),
                    b.getString(TIPOPET),
                    b.getDouble(DISTANCE),
                    b.getBoolean(PROMOTION),
                    b.getString(TO),
                    b.getString(PRICE),
                    b.getString(EXACTPRICE),
                    b.getString(TIPOMOVIL),
                    b.getString(IDE),
                    b.getString(SOCKETIDUSER));
        }
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    /**
     * Zero because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        Bundle b = new Bundle();
        // Costumer is nested as its own Parcelable, so its writeToParcel runs inside this Bundle.
        // A null costumer comes back as null.
        b.putParcelable(USER, costumer);
        b.putString(ADDRESS, address);
        b.putString(TO, to);
        b.putString(PRICE, price);
        b.putString(TIPOMOVIL, tipomovil);
        b.putString(EXACTPRICE, exactprice);
        b.putString(NOTE, note);
        b.putString(IDE, id);
        b.putString(SOCKETIDUSER, socketiduser);
        b.putDouble(LAT, latitude);
        b.putDouble(LONG, longitude);
        b.putDouble(LATB, latitudeB);
        b.putDouble(LONGB, longitudeB);
        b.putString(TIPOPET, tipopeticion);
        b.putDouble(DISTANCE, distance);
        b.putBoolean(PROMOTION, promotion);
        out.writeBundle(b);
    }

    /**
     * getLatitude and getLongitude return the instance values, not the persisted ones;
     * loadLatitude and loadLongitude give the saved copy.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public double getLatitudeB() {
        return latitudeB;
    }

    public double getLongitudeB() {
        return longitudeB;
    }

    public void setLatitudeB(double latitudeB) {
        this.latitudeB = latitudeB;
    }

    public void setLongitudeB(double longitudeB) {
        this.longitudeB = longitudeB;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
