/*
 * Holds the logged-in driver's profile both as an in-memory object and as keys in the default
 * SharedPreferences. Instance getters and setters carry values for one object, while static save
 * and load helpers write or read single keys directly. saveT and getFromPreferences move a whole
 * profile between the two. The load helpers return "" for a missing key, whereas
 * getFromPreferences leaves missing strings null and the balance at 0.0. Every write commits
 * synchronously through the one static editor, localEditor.
 */
package app.product.ditec.delfines_taxista.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.product.ditec.delfines_taxista.App;

public class TaxiDriver {
    /**
     * Preference key names; renaming one orphans any value already stored under the old name.
     */
    public static String NAME = "name";
    public static String LASTNAME = "lastname";
    public static String PHONE = "phone";
    public static String BALANCE = "balance";
    public static String EMAIL = "email";
    public static String TOKEN = "token";
    public static String GCM = "gcm";
    public static String NUMBERCAREERS = "numberCareers";
    public static String GROUPDEFAULT = "groupdefault";
    public static String ISSUPERVISOR = "issupervisor";
    /**
     * Both fields are set at class load from App.getInstance(), so the first use must come after
     * that instance exists.
     */
    static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    static SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();

    private String name;
    private String lastname;
    private String phone;
    private String credit;
    private float balance;
    private Careers careers;

	private String email;
    private String token;
    private String Gcm;

    private Boolean issupervisor;
    private String groupdefault;

	private String bono;

	private String services;

    public void TaxiDriver(String name,String lastname,String phone, float balance, String email,Careers careers,int numBalanes ,Boolean issupervisor,String groupdefault,String credit){
        this.name=name;
        this.lastname=lastname;
        this.phone=phone;
        this.balance = balance;
        this.email=email;
		this.careers=careers;
		this.issupervisor=issupervisor;
		this.groupdefault = groupdefault;
		this.credit = credit;
    }

    /**
     * Rebuilds a driver from stored keys: name, last name, phone, email, career count, balance and
     * GCM id. Token, credit, supervisor flag and default group are not read, so those fields stay
     * null. The careers object is newly created and carries only the stored count.
     */
    public static TaxiDriver getFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        TaxiDriver taxiDriver = new TaxiDriver();
        taxiDriver.setName(prefs.getString(NAME, null));
        taxiDriver.setLastname(prefs.getString(LASTNAME, null));
        taxiDriver.setPhone(prefs.getString(PHONE, null));
        taxiDriver.setEmail(prefs.getString(EMAIL, null));
        taxiDriver.setCareers(new Careers());
        taxiDriver.careers.setNumCareers(prefs.getInt(NUMBERCAREERS, 0));
        taxiDriver.setBalance(prefs.getFloat(BALANCE, 0.00f));
        taxiDriver.setGcm(prefs.getString(GCM, null));
        return taxiDriver;
    }

    /**
     * Passing null to putString removes that key, so afterwards loadName returns "" and
     * getFromPreferences yields a null name. The balance is set to 0.0 rather than removed. The
     * career count, token, GCM, credit, supervisor and group keys keep their values.
     */
    public static void clear(Context context){
        localEditor.putString(NAME, null);
        localEditor.putString(LASTNAME, null);
        localEditor.putString(PHONE, null);
        localEditor.putString(EMAIL, null);
        localEditor.putFloat(BALANCE, 0.00f);
        localEditor.commit();
    }

    /**
     * Writes the profile fields that getFromPreferences reads back, except GCM. The careers object
     * must be non-null, because its count is computed here with calculateNumberCareers and stored
     * as an int.
     */
    public static void saveT(TaxiDriver taxiDriver) {
        localEditor.putString(NAME, taxiDriver.getName());
        localEditor.putString(LASTNAME, taxiDriver.getLastname());
        localEditor.putString(PHONE, taxiDriver.getPhone());
        localEditor.putString(EMAIL, taxiDriver.getEmail());
        localEditor.putInt(NUMBERCAREERS, taxiDriver.getCareers().calculateNumberCareers());
        localEditor.putFloat(BALANCE, taxiDriver.getBalance());
        localEditor.commit();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void saveName(String name){
        localEditor.putString(NAME, name);
        localEditor.commit();
    }

    public static String loadName(){
        // Unlike getFromPreferences, this returns "" when the key is absent.
        return prefs.getString(NAME,"");
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public static void saveLastname(String lastname){
        localEditor.putString(LASTNAME, lastname);
        localEditor.commit();
    }

    public static String loadLastname(){
        return prefs.getString(LASTNAME,"");
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return this.phone;
    }

    public static void savePhone(String phone){
        localEditor.putString(PHONE, phone);
        localEditor.commit();
    }

    public static String loadPhone(){
        return prefs.getString(PHONE,"");
    }

    public float getBalance() {
        return this.balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public static void saveBalance(float balance){
        localEditor.putFloat(BALANCE, balance);
        localEditor.commit();
    }



    public Careers getCareers() {
        return this.careers;
    }

    public void setCareers(Careers careers) {
        this.careers = careers;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public static void saveEmail(String email){
        localEditor.putString(EMAIL, email);
        localEditor.commit();
    }

    public static String loadEmail(){
        return prefs.getString(EMAIL,"");
    }



    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * An instance method that stores the token held in this object, so setToken must be called
     * first.
     */
    public void saveToken(){
        localEditor.putString(TOKEN, token);
        localEditor.commit();
    }

    public static String loadToken(){
        return prefs.getString(TOKEN,"");
    }

    public String getGcm() {
        return Gcm;
    }

    public void setGcm(String gcm) {
        Gcm = gcm;
    }

    /**
     * Stores this object's GCM value under the GCM key, which getFromPreferences reads back.
     */
    public void saveGcm(){
        localEditor.putString(GCM, Gcm);
        localEditor.commit();
    }

    public static String loadGCM(){
        return prefs.getString(GCM,"");
    }

    public void setCredit(String credit) {
    	this.credit = credit;
    }

    public String getCredit() {
    	return this.credit;
    }

    public static void saveCredit(String credit) {
    	// Uses the literal key "Credit", which has no constant among the key names above.
    	localEditor.putString("Credit", credit);
    	localEditor.commit();
    }

    public static String loadCredit() {
    	return prefs.getString("Credit","");
    }


    public void setIssupervisor(Boolean value){
        this.issupervisor=value;
    }

    public Boolean getIssupervisor(){
        return this.issupervisor;
    }

    public static void saveIssupervisor(Boolean value){
        // putBoolean takes a primitive, so a null value is unboxed and throws
        // NullPointerException.
        localEditor.putBoolean(ISSUPERVISOR,value);
        localEditor.commit();
    }

    public static Boolean loadIssupervisor(){
        return prefs.getBoolean(ISSUPERVISOR,false);
    }

	/**
	 * Only these two helpers use this key; getFromPreferences does not load it into an instance.
	 */
	public static void saveGroupdefault(String value){
		localEditor.putString(GROUPDEFAULT,value);
		localEditor.commit();
	}

	public static String loadGroupdefault(){
		return prefs.getString(GROUPDEFAULT,"");
	}

	public void setBono(String bono) {
		this.bono = bono;
	}

	public String getBono() {
		return this.bono;
	}


	public void setServices(String services) {
		this.services=services;
	}

	public String getServices() {
		return this.services;
	}
}
