/*
 * Drives the map screen during an accepted ride. It builds JSON params from the stored customer,
 * driver and request data, passes them to MapInteractorImpl, and turns the results into view calls
 * and State flag changes. It is also the BroadcastReceiver for "RESPONSE" intents, which carry
 * location updates and ride events. State.onTravel picks how locations are drawn: before boarding,
 * the camera frames the driver and customer together; after onSuccessGetOnBoard, it follows the
 * driver at zoom 17.
 */
package app.product.ditec.delfines_taxista.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.NotificationService;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPresenterImpl extends BroadcastReceiver implements MapPresenter, OnMapFinishedListener {
    private Context ctx;
    private JSONObject params;
    /**
     * Matches action "RESPONSE" with the default category; it is built in the constructor and used
     * by registerBroadcast.
     */
    private IntentFilter intentFilter;
    private MapView mapView;
    private MapInteractor interactor ;
    /**
     * Latest driver position. It starts at 0,0, is overwritten field by field on each Location
     * broadcast, and supplies the coordinates for the finish and boarding steps.
     */
    private Location location = new Location("");
    private Location last_Location = null;
    /**
     * updatesBeforeTravel counts location updates received while not on travel; 0 means the
     * driver marker has not been added yet.
     */
    private int updatesBeforeTravel, updatesOnTravel;
    private Handler handler;

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current one. Creating
     * the interactor registers the socket listener before the service starts and the customer
     * marker is drawn from the stored request coordinates.
     */
    public MapPresenterImpl(MapView mapView){
        this.mapView = mapView;
        this.interactor = new MapInteractorImpl(this);
        this.ctx = mapView.getContext();
        intentFilter = new IntentFilter("RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        handler = new Handler();

        // Iniciamos nuestro servicio para notificaciones
        State.setOnServiceP(true);
        // From Android O, a service started from the background must use startForegroundService,
        // and that service must then call startForeground shortly afterwards.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(new Intent(ctx, NotificationService.class));
        } else {
            ctx.startService(new Intent(ctx, NotificationService.class));
        }
        this.mapView.addMarkerCostumer(Request.loadLatitude(), Request.loadLongitude());

    }
    @Override
    public void checkRequest() {
        JSONObject params = new JSONObject();

        try {
            params.put("ide", Request.loadId());
            params.put("email", TaxiDriver.loadEmail());
        } catch (JSONException e) {
            Log.e("CUR_JSONException",e.toString());
        }

        interactor.checkRequest(params);
    }

    /**
     * Every intent must carry extras with a string "type"; a missing bundle or type throws
     * NullPointerException. The type checks are independent ifs, and unknown types are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){

            String type = intent.getExtras().getString("type");
            // Recibimos la geolocalización
            if(type.equals("Location")){

                // Missing extras default to 0.0 and 0, so a partial broadcast moves the position
                // toward latitude 0, longitude 0.
                this.location.setLongitude(intent.getDoubleExtra("longitude", 0.0));
                this.location.setLatitude(intent.getDoubleExtra("latitude", 0.0));
                this.location.setBearing(intent.getFloatExtra("bearing", 0));
                if(!State.onTravel()){
                    // Bounds that hold both the driver and the pickup point, so that with 70 px
                    // padding the camera shows both at once.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
                    builder.include(new LatLng(Request.loadLatitude(), Request.loadLongitude()));
                    LatLngBounds bounds = builder.build();
                    // newLatLngBounds with padding throws IllegalStateException if the map has not
                    // been laid out yet; that update then skips only the camera move.
                    try{
                        mapView.getGoogleMapView().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,70));
                    }catch(IllegalStateException e ){

                    }

                    // The first update only adds the driver marker; later updates remove the
                    // previous marker first, so a single driver marker remains.
                    if (this.updatesBeforeTravel == 0) {
                        mapView.addMarker(this.location.getLatitude(),this.location.getLongitude(),this.location.getBearing());
                    }else{
                        mapView.removeMarker();
                        mapView.addMarker(this.location.getLatitude(),this.location.getLongitude(),this.location.getBearing());
                        LatLngBounds.Builder builder2 = new LatLngBounds.Builder();
                        builder2.include(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
                        builder2.include(new LatLng(Request.loadLatitude(), Request.loadLongitude()));
                        LatLngBounds bound = builder.build();

                        try{
                            mapView.getGoogleMapView().animateCamera(CameraUpdateFactory.newLatLngBounds(bound,70));
                        }catch(IllegalStateException e ){

                        }
                    }
                    updatesBeforeTravel++;
                }else{
                    // On travel, the camera follows the driver at zoom 17 instead of framing the
                    // pickup, and any exception from removeMarker is ignored.
                    try{
                        mapView.removeMarker();
                    }catch (Exception e){

                    }
                    mapView.addMarker(this.location.getLatitude(),this.location.getLongitude(),this.location.getBearing());
                    mapView.adjustMarker(17,this.location.getLatitude(),this.location.getLongitude());
                    updatesOnTravel++;
                }
            }
            // A cancelled request clears the travel and sent-accept flags, shows its dialog and
            // turns the screen on.
            if(type.equals("cancel request")){
                State.setOnTravel(false);
                State.setOnSentAccept(false);
                mapView.showDialogCancelRequest();
                mapView.turnScreenOn();

            }
            // Clears the same two flags as a cancel, but shows the check-request dialog and does
            // not turn the screen on.
            if(type.equals("finalizado")){
                Log.i("checkfinal","Estamos en el presenter onreceive en finalizado");
                State.setOnTravel(false);
                State.setOnSentAccept(false);
                mapView.showDialogCheckRequest();
            }
            if(type.equals("finishactivity")){
                mapView.finalizar();
            }
        }
    }
    @Override
    public void registerBroadcast() {
        // On API 34 and above with a target SDK of 34 or higher, receivers registered at runtime
        // must state whether they are exported, or registration throws SecurityException.
        // RECEIVER_NOT_EXPORTED keeps the "RESPONSE" broadcasts limited to this app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ){

            if (ctx.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // required for API 34
                ctx.registerReceiver(this,intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(this, intentFilter);
            }
        }else{
            ctx.registerReceiver(this , intentFilter);
        }
    }

    @Override
    public void unRegisterBroadcast() {
        // unregisterReceiver throws IllegalArgumentException if registerBroadcast was not called
        // first, or if the receiver is unregistered twice.
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onDestroy() {
        // Only the socket listener is removed here; the receiver must still be unregistered
        // separately.
        interactor.onDestroy();
    }

    @Override
    public void sendFinishedCareer() {
        mapView.showProgress();
        JSONObject params = new JSONObject();

        try {
            params.put("email_user", Costumer.loadEmail());
            params.put("email_driver", TaxiDriver.loadEmail());
            params.put("ide", Request.loadId());
        } catch (JSONException e) {

        }
        interactor.sendFinishCareer(params);
    }

    @Override
    public void onSuccessSendFinish() {
        mapView.hideProgress();
        // The stored locations are sent with 1 and the final position, then cleared, and the three
        // State flags are reset so that no request remains active.
        App.sendmylocations(1, this.location.getLatitude(),this.location.getLongitude());
        App.clearmylocations();
        State.setOnTravel(false);
        State.setOnRequest(false);
        State.setOnSentAccept(false);
        mapView.onSuccessFinishedCareer();

    }

    @Override
    public void onSuccessFinishedCareer() {
        mapView.onSuccessFinishedCareer();
    }

    @Override
    public void onMessageUser(String msg){
        mapView.showMessageUser(msg);
    }

    @Override
    public void validateSendArrive(String msg) {
        // Params carry the driver email, the stored customer email and the message text; the
        // result arrives in onSuccessSend, onFailedSend or onErrorConnection.
        mapView.showProgress();
        String email = Costumer.loadEmail();
        JSONObject params = new JSONObject();

        try {
            params.put("email_driver", TaxiDriver.loadEmail());
            params.put("email", email);
            params.put("message", msg);
        } catch (JSONException e) {

        }

        interactor.sendArrive(params);
    }

    @Override
    public void onErrorConnection() {
        mapView.showDialogConnection();
        mapView.hideProgress();
    }

    @Override
    public void onSuccessSend() {
        mapView.hideProgress();
    }

    @Override
    public void validateSendEmergency(int valor) {
        mapView.showProgress();
        String email = TaxiDriver.loadEmail();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("valor", valor);
        } catch (JSONException e) {

        }

        interactor.sendEmergency(params);
    }

    @Override
    public void onSuccessSendEmergency() {
        mapView.emergencyEnabled();
        mapView.hideProgress();
    }

    @Override
    public void onSuccessoffEmergency() {
        mapView.emergencyDisabled();
        mapView.hideProgress();
    }

    @Override
    public void onErrorSendEmergency() {
        mapView.showDialogErrorSend();
        mapView.hideProgress();
    }

    @Override
    public void onFailedFinish() {
        mapView.showErrorFinishDialog();
        mapView.hideProgress();
    }

    @Override
    public void onFailedSend() {
        mapView.showDialogFailedSend();
        mapView.hideProgress();
    }

    @Override
    public void onSuccessGetOnBoard() {
        // Acts only while a request is active. After clearMap, only the driver marker is redrawn,
        // and the locations are sent with 0 and zero coordinates before they are cleared. Setting
        // onTravel to true switches later Location broadcasts to the follow-the-driver branch of
        // onReceive.
        if(State.onRequest()){
            mapView.hideProgress();
            mapView.clearMap();
            mapView.addMarker(this.location.getLatitude(),this.location.getLongitude(),this.location.getBearing());
            mapView.adjustMarker(17, this.location.getLatitude(),this.location.getLongitude());
            App.sendmylocations(0, 0.0,0.0);
            App.clearmylocations();
            State.setOnTravel(true);
            mapView.changeBtnRouting();


        }
    }

    @Override
    public void onFailedGetOnBoard() {
        mapView.hideProgress();
        mapView.showDialogFailedGetOnBoard();
    }

    @Override
    public void validateSendGetOnBoard() {
        mapView.showProgress();
        String cEmailUser = Costumer.loadEmail();
        String CEmailTaxi = TaxiDriver.loadEmail();
        String id = Request.loadId();
        JSONObject params = new JSONObject();
        try {
            params.put("email", cEmailUser);
            params.put("email_driver", CEmailTaxi);
            params.put("ide",id);
        } catch (JSONException e) {

        }

        interactor.sendGetOnBoard(params);
    }

    @Override
    public void removeCheckRequest() {

    }

    @Override
    public void onSuccessCheckRequest() {
        // Ignored unless a request is active, so a check result that arrives after
        // onSuccessSendFinish has cleared onRequest does nothing.
        if(State.onRequest()) {
            Log.i("checkfinal","Estamos en el  presenter Onsuccesscheckrequest");
            State.setOnTravel(false);
            State.setOnSentAccept(false);
            mapView.showDialogCheckRequest();

        }

    }
    @Override
    public void onSuccessanothertaxi() {
        // Same flag reset as onSuccessCheckRequest, but shows the dialog for msg 1.
        if(State.onRequest()) {
            Log.i("checkfinal","Estamos en el  presenter Onsuccesscheckrequest");
            State.setOnTravel(false);
            State.setOnSentAccept(false);
            mapView.showDialogCheckRequestanothertaxi();

        }

    }

    @Override
    public void changeStateToFinish() {

    }


}
