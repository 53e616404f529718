/*
 * Acts as the presenter between the notification-list screen and its interactor, and also as a
 * receiver for broadcasts with action "RESPONSE". The constructor seeds the driver position from
 * saved preferences and starts NotificationService unless the driver is marked occupied.
 * registerReceiver must be called before any broadcast arrives, and unRegisterReceiver undoes it.
 * Incoming broadcasts update the position, refresh or prune the request list, show connection
 * state, or open the map once an offer is accepted. Driver actions (accept, emergency, occupied
 * and flag toggles) go to the interactor, whose callbacks update the view and persist state
 * through the Settings, State, Request and Costumer helpers.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.NotificationService;
import app.product.ditec.delfines_taxista.Validation;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ListNotificationPresenterImpl extends BroadcastReceiver      implements ListNotificationPresenter, OnListNotificationFinishedListener {
    private ListNotificationInteractor interactor;
    private ListNotificationView listNotificationView;
    private Context ctx;
    SharedPreferences prefs;
    /**
     * Last known driver position. It starts from the saved preference floats (0 when absent), each
     * "Location" broadcast overwrites it, and sendsituation reports it.
     */
    private Location myLocation;
    private Socket mSocket;
    private IntentFilter intentFilter;
    private boolean flag_signin;
    /**
     * Stays 0 until the first "Location" broadcast is handled and is then raised to 1, never
     * higher, so later fixes skip the one-time actions.
     */
    int locationUpdates;
    private Runnable runnable2;
    /**
     * Set by validateAcceptRequest and read by acceptedRequest once the interactor confirms; it
     * stays null until the first accept attempt.
     */
    public Request requestAccepted;

    public ListNotificationPresenterImpl(ListNotificationView listNotificationView) {

        this.listNotificationView = listNotificationView;
        this.ctx = listNotificationView.getContext();
        prefs = ctx.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // The provider name is empty; only the coordinates matter, and they default to 0,0 when
        // the preferences hold no saved position.
        myLocation = new Location("");

        Log.i("loclistnot", prefs.getFloat("latitude_taxidriver", 0) + " " + prefs.getFloat("longitude_taxidriver", 0));

        myLocation.setLongitude(prefs.getFloat("longitude_taxidriver", 0));
        myLocation.setLatitude(prefs.getFloat("latitude_taxidriver", 0));


        // Once registered, only intents with action "RESPONSE" and the default category reach
        // onReceive.
        intentFilter = new IntentFilter("RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mSocket =App.getSocket();
        // The interactor gets this presenter as its listener, so its results come back through the
        // callback methods below.
        interactor = new ListNotificationInteractorImpl(this);



        // An occupied driver gets no service start here; validateChange starts it later through
        // reconecting when the driver becomes free and the socket is down.
        if(!Settings.occupied())
        {
            iniciarservicio();
        }
    }

    public void iniciarservicio() {
        // The flag is set before the start call, so State already reports the service as on when
        // it begins. From Android O on, startForegroundService is needed for a service started
        // from a possibly background context.
        State.setOnServiceP(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(new Intent(ctx, NotificationService.class));
        } else {
            ctx.startService(new Intent(ctx, NotificationService.class));
        }
    }

    @Override
    public void reconecting()
    {
        Log.i("signin_reconecting",String.valueOf(mSocket.connected()));
        // A connected socket is left alone; only a disconnected one leads to a service restart.
        if (mSocket.connected() == false){


            iniciarservicio();
        }
    }

    @Override
    public void validateGetData() {
        String email =TaxiDriver.loadEmail();

        // The result comes back through onSuccessGetUserData, or onErrorConnection on failure.
        interactor.getDataTaxiDriver(email);
    }

    @Override
    public void onSuccessGetUserData(TaxiDriver taxiDriver) {
        // The balance shown is the stored credit value; the taxiDriver argument is not read.
        listNotificationView.setAvailableBalance(TaxiDriver.loadCredit());
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdatedList(Request request) {
        // The request argument is ignored; the view reloads the whole list.
        listNotificationView.updateList();
    }

    @Override
    public void onDeletedList(String email,String ide) {
        listNotificationView.updateList();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no "type" extra falls through every branch and does nothing.
        String type=intent.getExtras().getString("type");
        if( type!= null){
            if (type.equals("Location")){
                    Log.i("onReceive",intent.getDoubleExtra("latitude",0)+" "+intent.getDoubleExtra("longitude",0));
                    myLocation.setLatitude(intent.getDoubleExtra("latitude", 0));
                    myLocation.setLongitude(intent.getDoubleExtra("longitude", 0));
                    // only the first location update triggers this
                    if (locationUpdates == 0) {
                        listNotificationView.showGetPositionCorrectly();
                        // Requests are shown on the first fix only when State.onRequest is set.
                        if (State.onRequest())
                        {
                            getRequests();
                        }
                        locationUpdates++;
                    }
                }
                else {
                    if (type.equals("new request")){
                        // The parcelled request is passed on, but onUpdatedList only reloads the
                        // list and wakes the screen.
                        Request request = intent.getExtras().getParcelable("Request");
                        Log.i("listanew","se cambio a true broadcast");
                        onUpdatedList(request);
                        Log.i("origennewrequest","broadcast");
                        listNotificationView.turnScreenOn();
                    }
                    else if(type.equals("aceptooferta"))
                    {
                        Log.i("mioferta","oferta en listnotification receiver");
                        // Order: the request flag is set before sendsituation, so the report
                        // carries inrequest true.
                        State.setOnRequest(true);
                        App.clearmylocations();
                        sendsituation();

                        // Fields carried in the intent are overwritten with the values stored
                        // through the Request and Costumer save helpers, the ones acceptedRequest
                        // writes, before the map opens.
                        Request request = (Request) intent.getExtras().get("request");
                        request.setLongitude(Request.loadLongitude());
                        request.setLatitude(Request.loadLatitude());
                        request.setAddress(Request.loadAddress());
                        request.setTipomovil(Request.loadTipomovil());
                        request.setNote(Request.loadNote());
                        request.setTo(Request.loadTo());
                        request.setPrice(Request.loadPrice());
                        request.setExactPrice(Request.loadExactPrice());
                        request.setLongitudeB(Request.loadLongitudeB());
                        request.setLatitudeB(Request.loadLatitudeB());
                        request.setId(Request.loadId());
                        Costumer costumer = new Costumer();
                        costumer.setName(Costumer.loadName());
                        costumer.setLastname(Costumer.loadLastname());
                        costumer.setEmail(Costumer.loadEmail());
                        costumer.setPhone(Costumer.loadPhone());
                        request.setCostumer(costumer);
                        listNotificationView.navigateToMap(request);
                    }
                    else if (type.equals("taken")||type.equals("precancel request")){
                        Log.i("takenborrado","oferta en listnotification receiver");
                        String email = intent.getExtras().getString("email");
                        String ide = intent.getExtras().getString("ide");
                        onDeletedList(email,ide);
                        // The ide value is rebroadcast under action "finoferta" with extra
                        // "miide", so any other listener can react to that request leaving the
                        // list.
                        Intent intent2 = new Intent();

                        intent2.setAction("finoferta").putExtra("miide",ide);
                        context.sendBroadcast(intent2);
                    }

            }

            // These checks sit inside the null check on type and run after the branches above.
            // They re-read the extra on each test, so one broadcast matches at most one of them.
            if(intent.getExtras().getString("type").equals("state_connect"))
            {
                listNotificationView.stateConnected();
                listNotificationView.cleanList();
                // Connected state shows briefly: the list is cleared at once and the indicator is
                // hidden 1000 ms later on the main looper.
                Runnable hideStateRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listNotificationView.disappearState();
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(hideStateRunnable, 1000);
            }

            // A reconnecting notice is shown only while Validation.isOnline reports true.
            if(intent.getExtras().getString("type").equals("state_reconnecting") && Validation.isOnline())
            {
                listNotificationView.stateReconnecting();
            }

            if(intent.getExtras().getString("type").equals("state_disconnect"))
            {
                listNotificationView.stateDisconnected();
                // A disconnect also empties the list, so no stale requests stay visible.
                listNotificationView.cleanList();
            }

            if(intent.getExtras().getString("type").equals("changegps"))
            {
                listNotificationView.changegps();
            }

            if(intent.getExtras().getString("type").equals("checkversion")) {
                checkVersioninapp();
            }

            if(intent.getExtras().getString("type").equals("checkenabled")) {
                checkenabledinapp();
            }
        }
    }

    @Override
    public void registerReceiver() {
        // Registered as not exported, so only broadcasts from this app reach it. Unregistering
        // without a prior registration throws IllegalArgumentException.
        ContextCompat.registerReceiver(ctx, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void unRegisterReceiver() {
        ctx.unregisterReceiver(this);
    }

    @Override
    public void getRequests() {
        listNotificationView.showrequests();
    }

    @Override
    public void onErrorConnection() {
        listNotificationView.showDialogConnection();
        listNotificationView.hideProgress();
    }

    @Override
    public Location getMyLocation() {
        return myLocation;
    }

    @Override
    public void validateAcceptRequest(Request request) {
        // Stored before the guard so acceptedRequest can use it. While State.onSentAccept is set,
        // no new send is made and an error dialog shows; the failure callbacks below clear that
        // flag.
        requestAccepted = request;

        if (!State.onSentAccept()) {
            listNotificationView.showProgress();
            String email_taxidriver = TaxiDriver.loadEmail();
            String email_customer = request.getCostumer().getEmail();

            String idrequest = request.getId();

            interactor.sendAcceptRequest(email_customer, email_taxidriver, idrequest);
        } else {
            listNotificationView.showDialogErrorSend();
        }
    }

    @Override
    public void validateSendEmergency(int valor) {
        listNotificationView.showProgress();
        String email=TaxiDriver.loadEmail();
        // The valor value is sent unchanged with the driver email. Which of onSuccessSendEmergency
        // or onSuccessoffEmergency follows is decided by the interactor.
        JSONObject jsondata =new JSONObject();
        try {
            jsondata.put("email", email);
            jsondata.put("valor",valor);
        } catch (JSONException e) {

        }

        interactor.sendEmergency(jsondata);
    }

    @Override
    public void onSuccessSendEmergency() {
        listNotificationView.emergencyEnabled();
        listNotificationView.hideProgress();
    }

    @Override
    public void onSuccessoffEmergency() {
        listNotificationView.emergencyDisabled();
        listNotificationView.hideProgress();
    }

    @Override
    public void onErrorSendEmergency() {
        listNotificationView.showDialogErrorSend();
        listNotificationView.hideProgress();
    }

    @Override
    public void acceptedRequest() {
        // The accepted request and customer are persisted through save helpers whose load
        // counterparts the "aceptooferta" branch reads. Coordinates are narrowed to float for
        // storage.
        App.clearmylocations();
        State.setOnRequest(true);
        Request.saveAddress(requestAccepted.getAddress());
        Request.saveLatitude((float) requestAccepted.getLatitude());
        Request.saveLongitude((float) requestAccepted.getLongitude());
        Request.saveNote(requestAccepted.getNote());
        Request.saveTo(requestAccepted.getTo());
        Request.saveTipomovil(requestAccepted.getTipomovil());
        Request.savePrice(requestAccepted.getPrice());
        Request.saveExactPrice(requestAccepted.getExactPrice());
        Request.saveId(requestAccepted.getId());
        Request.saveTipopeticion(requestAccepted.getTipopeticion());
        Costumer.saveEmail(requestAccepted.getCostumer().getEmail());
        Costumer.saveLastName(requestAccepted.getCostumer().getLastname());
        Costumer.saveName(requestAccepted.getCostumer().getName());
        Costumer.savePhone(requestAccepted.getCostumer().getPhone());
        // Runs after State.setOnRequest(true), so the reported situation already shows the driver
        // in a request.
        sendsituation();
        App.clearrequest();
        listNotificationView.hideProgress();
        listNotificationView.navigateToMap(requestAccepted);
    }

    @Override
    public void noCredit() {
        // Each failure path clears onSentAccept so the driver can try again. taken and notExist
        // also reload the list, since the request may no longer be offered.
        State.setOnSentAccept(false);
        listNotificationView.showDialogNoCredit();
        listNotificationView.hideProgress();
    }

    @Override
    public void sockectdisconect() {
        mSocket.disconnect();
    }

    @Override
    public void taken() {
        State.setOnSentAccept(false);
        listNotificationView.showDialogTaken();
        listNotificationView.hideProgress();
        listNotificationView.updateList();
    }

    @Override
    public void notExist() {
        State.setOnSentAccept(false);
        listNotificationView.showDialogNotExist();
        listNotificationView.hideProgress();
        listNotificationView.updateList();
    }

    @Override
    public void onErrorAcceptedRequest() {
        State.setOnSentAccept(false);
        listNotificationView.showDialogErrorAccepted();
        listNotificationView.hideProgress();
    }

    @Override
    public void onInternetError() {

    }

    @Override
    public void checkVersioninapp(){
        PackageInfo pInfo = null;
        // versionCode stays 0 if package info cannot be read, so any positive required version
        // then leads to the install dialog.
        int versionCode =0;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManager",e.toString());
        }
        try{
            versionCode = pInfo.versionCode;
        }
        catch (NullPointerException e){

        }
        Log.i("versioncode",String.valueOf(Settings.getVersion()));
        // Example: installed 12 and required 14 shows the install dialog. Installed 14 and
        // required 14 goes to onCorrectVersion, which takes no action.
        if (versionCode >= Settings.getVersion()) {
            onCorrectVersion();

        } else {
            onIncorrectVersion();
        }
    }

    @Override
    public void checkenabledinapp(){
        // An enabled app goes through the same no-op onCorrectVersion; a disabled one sends the
        // driver to the login screen.
        if (Settings.OnEnabled()) {
            onCorrectVersion();
            Log.i("enabledon","ingresamos al checkenabledinapp y esta true");
        } else {
            Log.i("enabledon","ingresamos al checkenabledinapp y esta false");
            onDisabledapp();
        }
    }

    @Override
    public void onCorrectVersion() {

    }

    @Override
    public void onIncorrectVersion() {
        listNotificationView.showDialogInstallVersion();
    }

    @Override
    public void onDisabledapp() {
        Log.i("enabledon","Ingresamos al ondisabledon");
        listNotificationView.navigatetologin();
    }

    @Override
    public void validateChange() {

        // Toggles occupied. When going free, the service restarts only if the socket is down, and
        // coverage becomes 3. When going occupied, putocuppied sets coverage to 0.
        if (Settings.occupied()) {
            reconecting();
            listNotificationView.changeEnable();
            listNotificationView.showDialogEnable();
            Settings.setOccupied(false);
            Settings.setCoverage(3);
            listNotificationView.checkCoverage();
        } else{
            putocuppied();
        }
        // Runs after the toggle so the report carries the new occupied value.
        sendsituation();
    }

    @Override
    public void putocuppied()
    {
        listNotificationView.changeDisable();
        listNotificationView.showDialogDisable();
        Settings.setOccupied(true);
        Settings.setCoverage(0);
        listNotificationView.checkCoverage();
    }

    @Override
    public void validateChangeServiceC() {

        // The view's Disable variant matches the flag being true, the same pairing
        // checkStateService uses.
        if (Settings.onserviceC()) {
            listNotificationView.changeEnablefabService();
            Settings.setServiceC(false);
        } else{
            listNotificationView.changeDisablefabService();
            Settings.setServiceC(true);
        }
        sendsituation();
    }

    @Override
    public void validateChangeSospechoso() {

        if (Settings.onsospechoso()) {
            listNotificationView.changeEnablefabSospechoso();
            Settings.setSospechoso(false);
        } else{
            listNotificationView.changeDisablefabSospechoso();
            Settings.setSospechoso(true);
        }
        sendsituation();
    }

    @Override
    public void sendsituation()
    {
        Log.i("signin","Se envio la situacion");
        String email=TaxiDriver.loadEmail();
        JSONObject jsondata =new JSONObject();
        try {
            jsondata.put("email", email);
            // Every flag is read at call time. The coordinates are 0,0 until a saved or broadcast
            // position exists.
            jsondata.put("ocupado", Settings.occupied());
            jsondata.put("inrequest",State.onRequest());
            jsondata.put("latitude",myLocation.getLatitude());
            jsondata.put("longitude",myLocation.getLongitude());
            jsondata.put("servicioc", Settings.onserviceC());
            jsondata.put("sospechoso", Settings.onsospechoso());
        } catch (JSONException e) {

        }

        interactor.sendsituation(jsondata);
    }

    @Override
    public void checkStateService() {
        // Syncs the three buttons with the stored flags without changing them or sending anything.
        if (Settings.occupied()) {
            listNotificationView.changeDisable();
        } else {
            listNotificationView.changeEnable();
        }
        if (Settings.onserviceC()) {
            listNotificationView.changeDisablefabService();
        } else {
            listNotificationView.changeEnablefabService();
        }
        if (Settings.onsospechoso()) {
            listNotificationView.changeDisablefabSospechoso();
        } else {
            listNotificationView.changeEnablefabSospechoso();
        }
    }

}
