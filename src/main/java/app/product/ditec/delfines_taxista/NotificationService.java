/*
 * Foreground Android service that keeps the driver's Socket.IO session alive, reacts to server
 * events and streams the driver's position. onCreate takes App's shared socket and registers one
 * listener per server event before connecting, and it also connects a Google API client. Once that
 * client connects, onConnected(Bundle) starts fused location updates. Each fix in
 * onLocationChanged is saved in prefs and sent with enviarposicion, and during a request it is
 * also sent as "taxi location". Incoming "new request" events are filtered by distance and
 * coverage and passed through changemylist into App's request list, while "taken" and "precancel
 * request" remove entries from it. Status reaches the UI as "RESPONSE" broadcasts whose "type"
 * extra names the event, limited to this package.
 */
package app.product.ditec.delfines_taxista;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.product.ditec.delfines_taxista.DialogPersonal.DialogPersonalActivity;
import app.product.ditec.delfines_taxista.DialogPersonal.DialogPublicidadActivity;
import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Map.MapActivity;
import app.product.ditec.delfines_taxista.MessagesCentral.MessagesCentralActivity;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Mensaje;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.TaxiStation.TaxiStationActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is both the Google API client callback and the fused LocationListener.
 * onConnected(Bundle) and onLocationChanged belong to location, while the field onConnected is the
 * socket connect listener; they share only a name.
 */
public class NotificationService extends Service implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Both notification channels in this class are created under this id: a high-importance one in
     * sendNotification and a low-importance one in onStartCommand.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "1000";
    public static final String NOTIFICATION_CHANNEL_NAME = "TAXIAPP";

    /**
     * Static preferences are created when the class loads, so App.getInstance() must already
     * return the application by then. The shared editor writes latitude_taxidriver and
     * longitude_taxidriver, which onConnected(Bundle) and enviarposicion read back with a default
     * of 0.
     */
    public static final String PREFS_NAME = "UserData";
    public static SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    public static SharedPreferences.Editor editor = prefs.edit();
    public static String STARTFOREGROUND_ACTION = "app.product.demarktec.appllevame_taxi.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "app.product.demarktec.appllevame_taxi.action.stopforeground";
    /**
     * Set as the action of the intent behind the foreground notification built in onStartCommand.
     */
    public static String MAIN_ACTION = "app.product.demarktec.appllevame_taxi.foregroundservice.action.main";

    /**
     * Notification id passed to startForeground.
     */
    public static int FOREGROUND_SERVICE = 101;
    /**
     * Gate shared by the request handlers. newRequest does its work only when this is 0 on entry
     * and sets it to 1 while it runs. precancelRequest and taken hold it at 1 while they delete
     * and then set it back to 0.
     */
    int changelist = 0;
    /**
     * Filled by myversion with the installed versionCode and sent as "myversion" in every signin
     * payload; it stays 0 if the lookup fails.
     */
    int mycode = 0;
    long tiempoesperahilo = 0;

    private Socket mSocket;

    private String email_taxidriver;
    /**
     * Customer email read in onLocationChanged during a request and sent as the first argument of
     * "taxi location".
     */
    private String email_user;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fix, set by onLocationChanged and by getLastLocation calls. It stays null until a fix
     * exists, and while it is null newRequest drops requests instead of measuring distance.
     */
    private Location mLastLocation;
    /**
     * Created in onCreate, so it posts to the main thread's looper; the 10-second signin retries
     * are rescheduled through it.
     */
    private Handler handler;
    private Runnable connectRunnable;
    private Runnable reconnectRunnable;
    /**
     * Location timings in milliseconds and the smallest displacement in metres, applied by
     * createLocationRequest.
     */
    private static int UPDATE_INTERVAL = 4000;
    private static int FASTEST_INTERVAL = 2000;
    private static int DISPLACEMENT = 1;


    /**
     * Sound players are created in onCreate and released in onDestroy. Each event handler starts
     * its own player.
     */
    MediaPlayer reproductor, notifimarcador, notifimessagecentral, sound_cancelar, RepEmergency, RepRecibirPublicidad;
    /**
     * Start-command counter: onCreate sets it to 1, and onStartCommand broadcasts "ServiceOn" and
     * increments it only while it is below 3.
     */
    int serviceon;
    /**
     * Signin result shared by both retry loops. An "OK" ack sets it to true; the loop's next run
     * then resets it to false and stops.
     */
    private boolean flag_signin;
    /**
     * The service itself, assigned first in onCreate; myversion needs it, so myversion must not
     * run before onCreate.
     */
    private Context ctx;

    /**
     * Socket.IO connect handler. It starts the signin loop and then broadcasts "state_connect".
     * The loop's first run happens right here on the socket's event thread, and later runs come
     * back through handler.
     */
    private Emitter.Listener onConnected = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.i("miemail","onconected "+TaxiDriver.loadEmail());
            // Re-sends signin every 10 s until the server answers OK
            connectRunnable = new Runnable(){
                public void run() {
                    // Sending happens only when no OK has arrived yet and the socket is connected.
                    // If the socket has dropped, nothing is sent or reposted, so the loop ends
                    // until another connect or reconnecting event starts it again.
                    if (!flag_signin){
                        if(mSocket.connected()){
                            // Refreshes mycode just before each signin, so the payload carries the
                            // installed versionCode.
                            myversion();
                            JSONObject json = new JSONObject();
                            try{
                                json.put("email_driver", TaxiDriver.loadEmail());
                                json.put("myversion",mycode);
                                // The "connect" value tells the server which path sent the signin:
                                // "onconected" here, "onreconecting" in the reconnect loop, and
                                // "newsignin" in the newsignin handler.
                                json.put("connect","onconected");
                                json.put("Android",String.valueOf(Build.VERSION.SDK_INT));
                            }catch(JSONException e){
                            }
                            // The ack's first argument is cast to String. Its answer is only read
                            // on the run 10 s later, which decides whether to send again or stop.
                            mSocket.emit("signin", json, new Ack() {
                                @Override
                                public void call(Object... args) {
                                    String state = (String) args[0];
                                    if (state.equals("OK")){
                                        flag_signin = true;
                                    } else{
                                        flag_signin = false;
                                    }
                                }
                            });
                            Log.i("Signin","conect Reenviando signin..");
                            // Reposts this same runnable object, so
                            // handler.removeCallbacks(connectRunnable) in onDisconnected and
                            // onDestroy can cancel the pending retry.
                            handler.postDelayed(this, 10000);
                        }
                    }else{
                        Log.i("Signin","conect Enviado correctamente");
                        flag_signin = false;
                        handler.removeCallbacks(this);
                    }
                }
            };
            // The first attempt runs synchronously, without waiting 10 s.
            connectRunnable.run();
            // Every broadcast in this class uses the action "RESPONSE" with setPackage, so only
            // this app's receivers get it; "type" tells them which event happened.
            Intent intentbroadcast = new Intent();
            intentbroadcast.setAction("RESPONSE")
                    .putExtra("type", "state_connect")
                    .setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
        }
    };

    /**
     * Same retry loop as onConnected, but kept in reconnectRunnable and built on the main looper.
     * It also re-arms the service-start and version checks.
     */
    private Emitter.Listener onReconnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("miemail","onreconnecting "+TaxiDriver.loadEmail());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reconnectRunnable = new Runnable(){
                        public void run() {
                            if (!flag_signin){
                                if(mSocket.connected()){
                                    myversion();
                                    JSONObject json = new JSONObject();
                                    try{
                                        json.put("email_driver", TaxiDriver.loadEmail());
                                        json.put("myversion",mycode);
                                        // The payload matches the connect loop except for the
                                        // "connect" marker.
                                        json.put("connect","onreconecting");
                                        json.put("Android",String.valueOf(Build.VERSION.SDK_INT));
                                    }catch(JSONException e){
                                    }
                                    mSocket.emit("signin", json, new Ack() {
                                        @Override
                                        public void call(Object... args) {
                                            String state = (String) args[0];
                                            if (state.equals("OK")){
                                                flag_signin = true;
                                            } else{
                                                flag_signin = false;
                                            }
                                        }
                                    });
                                    Log.i("Signin","reconect Reenviando signin..");
                                    handler.postDelayed(this, 10000);
                                }
                            }else{
                                Log.i("Signin","reconect Enviado correctamente");
                                flag_signin = false;
                                handler.removeCallbacks(this);
                            }
                        }
                    };
                    reconnectRunnable.run();
                    Intent intentbroadcast = new Intent();
                    intentbroadcast.setAction("RESPONSE")
                            .putExtra("type", "state_reconnecting");
                    // Both state flags are set before sendBroadcast, so they are already true when
                    // any receiver of "state_reconnecting" runs.
                    State.setServicestart(true);
                    State.setCheckversion(true);
                    Log.i("checkonresume","nos estamos reconectando");
                    intentbroadcast.setPackage(getPackageName());
                    sendBroadcast(intentbroadcast);
                }
            });
        }
    };

    /**
     * Cancels pending retries of the connect loop (connectRunnable only) and reports the disconnect
     * to the UI.
     */
    private Emitter.Listener onDisconnected = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // Posted to the main looper, so the removal of the pending retry happens on the same
            // thread that handler runs it on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(connectRunnable);
                    Intent intentbroadcast = new Intent();
                    intentbroadcast.setAction("RESPONSE")
                            .putExtra("type", "state_disconnect")
                            .setPackage(getPackageName());
                    sendBroadcast(intentbroadcast);
                }
            });
        }
    };

    int changelist2 = 0;
    /**
     * "new request" handler. It measures the distance from the pickup point to the driver's last
     * fix and compares it with the smaller of the server and local coverage. A request that passes
     * is built into a Request and passed to changemylist, but only when the driver is free and no
     * offer screen is open.
     */
    private Emitter.Listener newRequest = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                Log.i("borrado","se ingreso a new request");
                try{
                    JSONObject data = (JSONObject) args[0];
                    Log.i("mensaje",  data.toString());
                    Costumer costumer = new Costumer();
                    Request request = new Request();
                    Log.i("mensaje1",  String.valueOf(changelist));
                    Log.i("mensaje2",  String.valueOf(mLastLocation));

                    // A request that arrives while a delete handler holds the gate at 1 is ignored
                    // entirely. The reset to 0 after the block runs for both the accepted and the
                    // dropped cases.
                    if (changelist == 0){
                        changelist = 1;
                        Log.i("mensaje1",  String.valueOf(changelist));
                        if (mLastLocation!= null){
                            Log.i("mensaje",  "ingresamos");
                            double latitude = data.getDouble("latitude");
                            double longitude = data.getDouble("longitude");
                            double coberturaserver = data.getDouble("coverage");
                            double coveragefinal = 0;

                            // Takes the tighter limit. Server 3.0 with local 2.5 gives 2.5; server
                            // 1.0 with local 2.5 gives 1.0; equal values give the local one, which
                            // is the same number.
                            if (coberturaserver < Settings.getCoverage()){
                                coveragefinal = coberturaserver;
                            }
                            else{
                                coveragefinal = Settings.getCoverage();
                            }
                            // Pickup point against the driver's last fix; the result is compared
                            // directly with the coverage, so both must be in the unit Haversine
                            // returns.
                            double distance = Haversine.calculateDistance(latitude, longitude, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                            Log.i("cobertura","La cobertura es:  "+String.valueOf(Settings.getCoverage()));
                            Log.i("cobertura","La cobertura server es:  "+String.valueOf(coberturaserver));
                            Log.i("cobertura","La cobertura final es:  "+String.valueOf(coveragefinal));
                            Log.i("cobertura","El calculo de distancia es:  "+String.valueOf(distance));

                            String getgenerado = data.getString("generado");
                            Log.i("peticion",getgenerado);
                            String gettipopeticion = data.getString("tipopeticion");
                            Log.i("peticion1",gettipopeticion);
                            Boolean testgetgenerado = getgenerado.equals("GOP1");
                            Boolean testtipopeticion = gettipopeticion.equals("reserva");

                            Log.i("peticion",getgenerado);
                            Log.i("peticion1",gettipopeticion);

                            // Any one condition is enough. At distance 4.0 and coverage 2.5, a
                            // request with generado "GOP1" or tipopeticion "reserva" is still
                            // accepted; otherwise it is dropped.
                            if ((distance <= coveragefinal) ||  testgetgenerado ||  testtipopeticion){
                                // Every field is read with a strict getter, so a missing or
                                // mistyped key throws JSONException, and the whole request is
                                // dropped in the catch below.
                                costumer.setName(data.getString("name"));
                                costumer.setPhone(data.getString("phone"));
                                costumer.setEmail(data.getString("email"));
                                request.setCostumer(costumer);
                                request.setNote(data.getString("note"));
                                request.setAddress(data.getString("address"));
                                request.setLongitude(data.getDouble("longitude"));
                                request.setLatitude(data.getDouble("latitude"));
                                request.setLongitudeB(data.getDouble("longitudeB"));
                                request.setLatitudeB(data.getDouble("latitudeB"));
                                request.setTipomovil(data.getString("tipomovil"));
                                request.setTo(data.getString("to"));
                                request.setId(data.getString("id"));
                                request.setPrice(data.getString("price"));
                                request.setExactPrice(data.getString("exactprice"));
                                request.setGenerado(data.getString("generado"));
                                request.setTipopeticion(data.getString("tipopeticion"));
                                request.setsocketiduser(data.getString("socketiduser"));
                                // Stores the distance computed above, so later screens can use it
                                // without recomputing.
                                request.setDistance(distance);
                                request.setPromotion(data.getBoolean("promotion"));

                                // Requests are shown only when the driver has no active request,
                                // is not marked occupied, and is not on the offer screen;
                                // otherwise the accepted request is neither stored nor shown.
                                if (!State.onRequest() && !Settings.occupied()) {
                                    if (!Settings.onActivityOferta()){

                                        changemylist(request, null, null, null, "update");
                                        if (!State.onLogin()){
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            // With no fix yet, this only fetches the last known location so later
                            // requests can be measured; the current request is not queued.
                            if (mGoogleApiClient.isConnected()) {
                                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }
                        }
                    }
                    changelist = 0;
                }catch(JSONException e){
                    Log.e("JSONExceptionRequest",e.toString());
                }
            }
        }
    };

    /**
     * Cancel acts only during an active request and only when the email matches the stored
     * customer. It then sets the cancel flag, broadcasts, brings MapActivity up and plays the
     * cancel sound.
     */
    private Emitter.Listener cancelRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (State.onRequest()){
                if(mSocket.connected()){
                    Log.i("devuser","cancelrequest ingreso");
                    JSONObject data = (JSONObject) args[0];
                try {
                    String email = data.getString("email");
                    if (email.equals(Costumer.loadEmail())) {
                        Log.i("devuser","cancelrequest evaluacion correcta");
                        Intent intentbroadcast= new Intent();
                        intentbroadcast.setAction("RESPONSE")
                                .putExtra("type","cancel request")
                                .setPackage(getPackageName());
                        State.setOnCanceled(true);
                        sendBroadcast(intentbroadcast);
                        Intent myIntent = new Intent();
                        myIntent.setClass(getApplicationContext(), MapActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because activities are being started
                        // from a service context, which has no task of its own.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        sound_cancelar.start();
                    }
                } catch (JSONException e) {
                    return;
                }
                }
            }
            else{
                Log.i("devuser","no estas con servicio en el cancel");
            }
        }
    };

    /**
     * Finish uses the same customer-email match as cancel and also sets the cancel flag, but it
     * only broadcasts "finalizado", with no screen change or sound.
     */
    private Emitter.Listener finalizado = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (State.onRequest()){
                if(mSocket.connected()){
                    Log.i("devuser","finalizo ingreso");
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String email = data.getString("email");
                        if (email.equals(Costumer.loadEmail())) {
                            Log.i("devuser","finalizo evaluacion correcta");
                            Intent intentbroadcast= new Intent();
                            intentbroadcast.setAction("RESPONSE")
                                    .putExtra("type","finalizado")
                                    .setPackage(getPackageName());
                            State.setOnCanceled(true);
                            sendBroadcast(intentbroadcast);
                        }
                    } catch (JSONException e) {
                        return;
                    }
                }
            }else{
                Log.i("devuser","no estas con servicio finalizado");
            }
        }
    };

    /**
     * Server withdrew a request before it was accepted. The gate is held at 1 during the removal,
     * and an empty "ide" means every request from that email is removed; setPackage is added later
     * inside changemylist.
     */
    private Emitter.Listener precancelRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                Log.i("testcancel","se ingreso a precancel");
                JSONObject data = (JSONObject) args[0];
                try {
                    changelist = 1;
                    String email = data.getString("email");
                    String ide = data.getString("ide");
                    Intent intentbroadcast= new Intent();
                    intentbroadcast.setAction("RESPONSE")
                            .putExtra("type","precancel request")
                            .putExtra("email",email)
                            .putExtra("ide",ide);

                    changemylist(null, email, ide, intentbroadcast, "delete");
                    changelist = 0;
                }catch (JSONException e) {
                    Log.e("JSONException",e.toString());
                }
            }
        }
    };

    /**
     * Emergencies raised by this driver's own email are ignored. Others open
     * DialogPersonalActivity with the sender's email, with the alarm played only when audio is
     * enabled.
     */
    private Emitter.Listener emergency = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                Log.i("devuser", "emergencia activada");
                JSONObject data = (JSONObject) args[0];
                try {
                    String email = data.getString("email");
                    if (!email.equals(TaxiDriver.loadEmail())) {
                        if (Settings.getAudio()) {
                            RepEmergency.start();
                        }
                        Intent myIntent = new Intent();
                        myIntent.setClass(getApplicationContext(), DialogPersonalActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.putExtra("email", email);
                        startActivity(myIntent);
                    }
                } catch (JSONException e) {
                    return;
                }
            }
        }
    };

    /**
     * Plays its sound whenever the socket is connected and opens DialogPublicidadActivity; the
     * event's payload is not read.
     */
    private Emitter.Listener recibirpublicidad = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                Log.i("devuser", "recibirpublicidad activada");
                RepRecibirPublicidad.start();
                Intent myIntent = new Intent();
                myIntent.setClass(getApplicationContext(), DialogPublicidadActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
        }
    };

    /**
     * Stores the server's version_code in Settings and broadcasts "checkversion"; the installed
     * code is not compared here.
     */
    private Emitter.Listener newversion = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                JSONObject data = (JSONObject) args[0];
                try {
                    int versionspush = data.getInt("version_code");
                    Settings.setVersion(versionspush);
                    Intent intentbroadcast= new Intent();
                    intentbroadcast.setAction("RESPONSE");
                    intentbroadcast.putExtra("type","checkversion");
                    intentbroadcast.setPackage(getPackageName());
                    sendBroadcast(intentbroadcast);
                    Log.i("versioncodeN", String.valueOf(Settings.getVersion()));
                } catch (JSONException e) {
                    return;
                }
            }
        }
    };

    /**
     * Disables the driver in Settings and disconnects the socket before broadcasting
     * "checkenabled". The service keeps running and its listeners stay registered.
     */
    private Emitter.Listener expulsado = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Settings.setEnabled(false);
            Intent intentbroadcast= new Intent();
            intentbroadcast.setAction("RESPONSE");
            intentbroadcast.putExtra("type","checkenabled");
            mSocket.disconnect();
            intentbroadcast.setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
        }
    };

    /**
     * Re-enables Settings, clears the login state, disconnects, removes the foreground
     * notification, stops the service and then kills the process.
     */
    private Emitter.Listener retirar = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Settings.setEnabled(true);
            State.setOnLogin(false);
            mSocket.disconnect();
            stopForeground(true);
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    /**
     * Map report from another driver or the server. The numeric type picks the label: 1 Operativo,
     * 2 Trafico, 3 Evento, 4 Operativo Municipio, and anything else Apoyo. For example, tipo 2
     * with code "abc" gives "Trafico reportado por  abc".
     */
    private Emitter.Listener newubicationmarker = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                JSONObject data = (JSONObject) args[0];

                try {

                    String caso = "";
                    String code = data.getString("code");
                    int tipo = data.getInt("tipo");
                    double lat = data.getDouble("lat");
                    double lon = data.getDouble("lon");

                    if (tipo == 1){
                        caso = "Operativo";
                    }
                    else if (tipo == 2){
                        caso = "Trafico";
                    }
                    else if (tipo == 3){
                        caso = "Evento";
                    }
                    else if (tipo == 4){
                        caso = "Operativo Municipio";
                    }
                    else{
                        caso = "Apoyo";
                    }

                    // The notification opens TaxiStationActivity with the report's coordinates as
                    // extras.
                    Intent intent = new Intent(getApplicationContext(), TaxiStationActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    sendNotification(caso + " reportado por  " + code, intent);
                    // The notification is posted for every report, but the marker sound is skipped
                    // when the reporter is this driver.
                    if (!code.equals(TaxiDriver.loadEmail())){
                        if (Settings.getAudio()){
                            notifimarcador.start();
                        }
                    }

                } catch (JSONException e) {
                    return;
                }
            }
        }
    };

    /**
     * Stores the central's message in Mensaje before notifying, so MessagesCentralActivity can
     * show it when the notification is tapped.
     */
    private Emitter.Listener mensajecentral = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                JSONObject data = (JSONObject) args[0];
                try {

                    String mensaje = data.getString("message");
                    Mensaje.setMensaje(mensaje);
                    Intent intent = new Intent(getApplicationContext(), MessagesCentralActivity.class);
                    sendNotification("Central: " + mensaje, intent);
                    if (Settings.getAudio()){
                        notifimessagecentral.start();
                    }

                } catch (JSONException e) {
                    return;
                }
            }
        }
    };

    /**
     * Server-requested position refresh; it sends the same "send map" payload that each location
     * fix sends.
     */
    private Emitter.Listener pactualizar = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                enviarposicion();
            }
        }
    };

    /**
     * One-shot signin requested by the server. There is no retry and no Android field, and
     * flag_signin is not touched, so the retry loops are unaffected.
     */
    private Emitter.Listener newsignin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("miemail", "onconected " + TaxiDriver.loadEmail());
            myversion();
            JSONObject json = new JSONObject();
            try {
                json.put("email_driver", TaxiDriver.loadEmail());
                json.put("myversion", mycode);
                json.put("connect", "newsignin");
            } catch (JSONException e) {
            }
            mSocket.emit("signin", json, new Ack() {
                @Override
                public void call(Object... args) {
                    // A non-OK answer is ignored; no retry follows.
                    String state = (String) args[0];
                    if (state.equals("OK")) {
                        Log.i("signint", "se realizo nuevo signin");
                    }
                }
            });
        }
    };

    /**
     * Another driver took the request. This follows the same path as precancelRequest but
     * broadcasts type "taken", so the UI can tell the two apart.
     */
    private Emitter.Listener taken = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mSocket.connected()){
                Log.i("takenborrado","se ingreso a taken");
                JSONObject data = (JSONObject) args[0];
                try {
                    changelist = 1;
                    String email = data.getString("email");
                    String ide = data.getString("ide");
                    Intent intentbroadcast= new Intent();
                    intentbroadcast.setAction("RESPONSE")
                            .putExtra("type","taken")
                            .putExtra("email",email)
                            .putExtra("ide",ide);

                    changemylist(null, email, ide, intentbroadcast, "delete");
                    changelist = 0;
                }catch (JSONException e) {
                    Log.e("JSONExceptionRequest",e.toString());
                }
            }
        }
    };

    /**
     * Reads the installed versionCode through ctx. If the package lookup fails, pinfo stays null,
     * the NullPointerException is caught, and mycode keeps its previous value.
     */
    public void myversion() {
        PackageInfo pinfo = null;
        try {
            pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManager",e.toString());
        }
        try{
            mycode = pinfo.versionCode;
        }
        catch (NullPointerException e){

        }
    }

    /**
     * Shows an accepted request: it plays the alert when audio is on, opens
     * ListNotificationActivity with the Request as an extra, and broadcasts the same Request as
     * "new request".
     */
    public void llamaractividad(Request request){
        Log.i("hilo","probando hilo");

        if (Settings.getAudio()){
            reproductor.start();
        }

        Intent myIntent = new Intent();
        myIntent.setClass(getApplicationContext(), ListNotificationActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("Request",request);
        startActivity(myIntent);
        Intent intentbroadcast= new Intent();
        intentbroadcast.setAction("RESPONSE")
                .putExtra("Request", request)
                .putExtra("type", "new request")
                .setPackage(getPackageName());
        sendBroadcast(intentbroadcast);
    }


    /**
     * Synchronized on the service so that an update and a delete from different socket events do
     * not interleave on App's list. Any status other than "update" deletes, and that path needs a
     * non-null intentbroadcast.
     */
    public synchronized void changemylist(Request request, String email, String ide, Intent intentbroadcast, String status){
        if (status.equals("update")){
            onUpdatedList(request);
            llamaractividad(request);
        }
        else{
            onDeletedList(email, ide);
            intentbroadcast.setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
        }
    }

    /**
     * Upsert by id with a linear scan. With ids [a, b, c], request b replaces index 1 in place and
     * keeps its position, while request d is appended and the size becomes 4. If ids repeat, the
     * last match is replaced.
     */
    public void onUpdatedList(Request request){
        Log.i("borradoing","el tamaño antes del update es:  "+String.valueOf(App.getlistRequest().size()));
        boolean existe = false;
        int i = 0;
        int index = 0;
        for (i=0;i<App.getlistRequest().size();i++){
            String request_index = App.getlistRequest().get(i).getId();
            Log.i("borradoing","el id a buscar es: "+ request.getId());
            Log.i("borradoing","el id de "+String.valueOf(i)+" es: "+request_index);
            if (request_index.equals(request.getId())){
                index = i;
                existe = true;
            }
        }
        Log.i("borradoing","fin del for del update");
        if (!existe){
            Log.i("borradoing","del servicio onupdatelist no existe");
            App.AddRequest(request);
        }else{
            Log.i("borradoing","del servicio onupdatelist existe "+index);
            App.setrequest(index,request);
        }
        Log.i("borradoing","el tamaño despues del update es:  "+String.valueOf(App.getlistRequest().size()));
    }

    /**
     * Removes every match, not just the first. After a removal, i-- makes the loop re-check the
     * slot that the next element shifted into. With emails [x, x, y] and email x, index 0 is
     * removed twice and y is kept.
     */
    public void onDeletedList(String email, String id){
        Log.i("borrado", id);
        Log.i("borrado1", email);
        Log.i("testcancel","el tamaño de listrequest es:"+String.valueOf(App.getlistRequest().size()));
        int i = 0;
        // An empty id means the server gave no request id, so matching falls back to the
        // customer's email.
        if (id.equals("")){
            for (i=0;i<App.getlistRequest().size();i++){
                Log.i("borradosinid","el id de "+String.valueOf(i)+" es:  "+App.getlistRequest().get(i).getCostumer().getEmail());
                if (App.getlistRequest().get(i).getCostumer().getEmail().equals(email)){
                    App.Removerequest(i);
                    i--;
                }
            }
        }else{
            Log.i("testcancel","el tamaño de listrequest es:"+String.valueOf(App.getlistRequest().size()));
            for (i=0;i<App.getlistRequest().size();i++){
                Log.i("borradoconid","el id de "+String.valueOf(i)+" es:  "+App.getlistRequest().get(i).getId());
                if (App.getlistRequest().get(i).getId().equals(id)){
                    App.Removerequest(i);
                    i--;
                }
            }
        }
    }

    /**
     * Posts a tappable notification that opens the given intent. Id 1 is fixed, so each new
     * notification replaces the previous one.
     */
    public void sendNotification(String msg, Intent intent) {

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        PendingIntent contentIntent;
        // From Android 12, PendingIntents must declare mutability. Request code 0 with
        // FLAG_UPDATE_CURRENT means a later notification for the same activity overwrites the
        // extras of the earlier PendingIntent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.mipmap.ic_logo_ini)
                .setContentTitle(getString(R.string.notifications))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Creating the channel on each call is allowed by the platform; an existing channel with
        // this id is kept, not duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(R.color.BLUE);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Setup order matters. ctx comes first for myversion, the socket listeners are registered
     * before connect so the first connect event is not missed, and serviceon starts at 1.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ctx = this;

        // stopSelf does not return from onCreate, so the rest of the setup still runs and is
        // undone later in onDestroy.
        if (!Settings.OnEnabled()){
            stopSelf();
        }

        reproductor = MediaPlayer.create(this, R.raw.notification);
        notifimarcador = MediaPlayer.create(this, R.raw.sound_marker);
        sound_cancelar = MediaPlayer.create(this, R.raw.sound_cancelar);
        notifimessagecentral = MediaPlayer.create(this, R.raw.sound_sms);
        RepEmergency = MediaPlayer.create(this, R.raw.alarma);
        RepRecibirPublicidad = MediaPlayer.create(this, R.raw.sound_recibirpublicidad);
        connectGoogleApiClient();
        // Socket owned by App and shared with the rest of the app; this service only adds and
        // removes its own listeners.
        mSocket = App.getSocket();

        email_taxidriver = TaxiDriver.loadEmail();
        handler = new Handler();
        mSocket.on(Socket.EVENT_CONNECT, onConnected);
        mSocket.on(Socket.EVENT_RECONNECTING, onReconnecting);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnected);
        mSocket.on("new request", newRequest);
        mSocket.on("cancel request", cancelRequest);
        mSocket.on("Finalizado", finalizado);
        mSocket.on("precancel request", precancelRequest);
        mSocket.on("taken", taken);
        mSocket.on("newsignin", newsignin);
        mSocket.on("emergency", emergency);
        mSocket.on("recibirpublicidad", recibirpublicidad);
        mSocket.on("newversion", newversion);
        mSocket.on("expulsado", expulsado);
        mSocket.on("retirar", retirar);
        mSocket.on("new ubitaxinotif", newubicationmarker);
        mSocket.on("mensajecentral", mensajecentral);
        mSocket.on("pactualizar", pactualizar);
        Log.i("signin_notification",  String.valueOf(mSocket.connected()));
        // If App's socket is already connected, no connect event reaches onConnected, and signin
        // waits for a reconnecting or "newsignin" event.
        if (!mSocket.connected()){
            mSocket.connect();
        }

        serviceon = 1;
    }

    /**
     * Builds the client on the application context with the location API and the Drive file scope,
     * with this service receiving its callbacks. connect() returns at once, and success arrives
     * later in onConnected(Bundle).
     */
    public void connectGoogleApiClient(){
        mGoogleApiClient = new GoogleApiClient.Builder(App.getInstance())
                .addApi(LocationServices.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Each start command promotes the service to the foreground first. It then checks login and
     * enablement, warns about connectivity or GPS, refreshes the position, announces the start,
     * and picks sticky or non-sticky restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, ListNotificationActivity.class);
        notificationIntent.setAction(MAIN_ACTION);
        // Tapping the persistent notification opens ListNotificationActivity in a fresh task,
        // clearing whatever that task held.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        // Low-key status notification; the large icon is the launcher bitmap scaled to 128 by 128.
        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText("Esperando peticiones..")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(R.color.BLUE);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        Notification mNotification = mBuilder.build();
        // startForeground runs before the stopSelf checks below, so every start command promotes
        // the service, even one that then stops.
        startForeground(FOREGROUND_SERVICE, mNotification);

        // Neither check returns, so the rest of this method still runs after stopSelf.
        if (!State.onLogin()){
            stopSelf();
        }

        if (!Settings.OnEnabled()){
            stopSelf();
        }

        // Before Android 8 only: a dialog is shown from the service as a system alert window when
        // the device is offline or GPS is off. A button is disabled when its condition is already
        // met, so being online with GPS off leaves only the GPS and Cancel buttons usable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!Validation.isOnline() || !Validation.enabledGPS()) {
                final Dialog dialog = new Dialog(NotificationService.this, android.R.style.Theme_Holo_Light_Dialog);
                dialog.setContentView(R.layout.layout_notification);
                dialog.setTitle(getString(R.string.advertencia));
                Button btnInternet = (Button) dialog.findViewById(R.id.btnInternet);
                Button btnnGPS = (Button) dialog.findViewById(R.id.btnGPS);
                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                if (Validation.isOnline()) {
                    btnInternet.setEnabled(false);
                }
                if (Validation.enabledGPS()) {
                    btnnGPS.setEnabled(false);
                }
                btnInternet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        // Opens the system wireless settings in a new task, since the dialog has
                        // no activity behind it.
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                    }
                });
                btnnGPS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                    }
                });
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        }

        // On every Android version, GPS off gives a toast and a "changegps" broadcast.
        if (!Validation.enabledGPS()){
            Toast.makeText(this,getString(R.string.on_gps), Toast.LENGTH_LONG).show();
            Intent intentbroadcast= new Intent();
            intentbroadcast.putExtra("type","changegps");
            intentbroadcast.setAction("RESPONSE");
            intentbroadcast.setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
        }

        // The position is broadcast only when the client is connected and a last location exists.
        if (mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Intent intentbroadcast= new Intent();
            intentbroadcast.putExtra("type","Location");
            intentbroadcast.setAction("RESPONSE");
            if (mLastLocation != null){
                intentbroadcast.putExtra("latitude",mLastLocation.getLatitude());
                intentbroadcast.putExtra("longitude",mLastLocation.getLongitude());
                intentbroadcast.setPackage(getPackageName());
                sendBroadcast(intentbroadcast);
            }
        }

        // During a request this sends the driver's email with latitude and longitude as separate
        // arguments. Any exception, including one from a null mLastLocation, is swallowed, and no
        // position is sent.
        if (State.onRequest()){
            try {
                mSocket.emit("taxi location", TaxiDriver.loadEmail(), mLastLocation.getLatitude(), mLastLocation.getLongitude(), new Ack() {
                    @Override
                    public void call(Object... args) {
                        String state = (String) args[0];
                        if (state.equals("OK")) {
                        } else {
                            Log.i("TaxiLocation", "Error enviando localizacion");
                        }
                    }
                });
            }
            catch (Exception e){

            }
        }

        // Trace: after onCreate sets 1, the first and second start commands broadcast "ServiceOn"
        // and re-arm both checks, reaching 3; later starts skip this.
        if (serviceon < 3){
            Log.i("checkonresume","se inicia el servicio");
            State.setServicestart(true);
            State.setCheckversion(true);
            Intent intentbroadcast= new Intent();
            intentbroadcast.setAction("RESPONSE")
                    .putExtra("type","ServiceOn");
            Log.i("ServiceIniciado","Se inicio el servicio");
            intentbroadcast.setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
            serviceon++;
        }

        // State.onServiceP decides whether the system should recreate the service after killing
        // it.
        if (State.onServiceP()){
            Log.i("persistente","servicio persistente activado");
            return START_STICKY;
        }
        else{
            Log.i("persistente","servicio persistente desactivado");
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }


    /**
     * Google client connected. The stored position is broadcast first (0, 0 if none was ever
     * saved), then the location request is built before updates start, because
     * startLocationUpdates reads mLocationRequest.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Float latitude = NotificationService.prefs.getFloat("latitude_taxidriver", 0);
        Float longitude = NotificationService.prefs.getFloat("longitude_taxidriver", 0);
        Log.i("LATITUDE_LONGITUDE", latitude +" "+ longitude);
        Intent intentbroadcast= new Intent();
        intentbroadcast.putExtra("type","Location");
        intentbroadcast.setAction("RESPONSE");
        intentbroadcast.putExtra("latitude", (double) latitude);
        intentbroadcast.putExtra("longitude", (double) longitude);
        intentbroadcast.setPackage(getPackageName());
        sendBroadcast(intentbroadcast);
        createLocationRequest();
        startLocationUpdates();
    }

    /**
     * Registers this service for fused updates on the connected client; it is only called from
     * onConnected(Bundle), after createLocationRequest.
     */
    public void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Fix received. A logged-in driver gets the fix saved, broadcast and sent with enviarposicion,
     * and during a request it is also streamed as "taxi location" and buffered in App. Without a
     * login the fix is discarded, and the driver is disabled with a "checkenabled" broadcast.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (State.onLogin()) {
            // Stored as float, which keeps about seven significant digits. commit writes
            // synchronously, so enviarposicion at the end reads these values.
            editor.putFloat("latitude_taxidriver", (float) location.getLatitude());
            editor.putFloat("longitude_taxidriver", (float) location.getLongitude());
            editor.commit();
            mLastLocation = location;
            if (State.onRequest()) {
                Intent intentbroadcast = new Intent();
                intentbroadcast.putExtra("type", "Location").putExtra("latitude", location.getLatitude()).putExtra("longitude", location.getLongitude()).putExtra("bearing", location.getBearing())
                        .setAction("RESPONSE");
                email_user = Costumer.loadEmail();
                JSONObject json = new JSONObject();
                try {
                    json.put("bearing", location.getBearing());
                    json.put("lon", location.getLongitude());
                } catch (JSONException e) {
                }
                // Arguments are the customer email, latitude, and a JSON holding bearing and
                // longitude.
                mSocket.emit("taxi location", email_user, location.getLatitude(), json, new Ack() {
                    @Override
                    public void call(Object... args) {
                        String state = (String) args[0];
                        if (state.equals("OK")) {
                            Log.i("TaxiLocation", "Sent location taxi");
                        } else {
                            Log.i("TaxiLocation", "Error enviando localizacion");
                        }
                    }
                });
                JSONObject position = new JSONObject();
                try {
                    position.put("lat", location.getLatitude());
                    position.put("lng", location.getLongitude());
                } catch (JSONException e) {
                }
                // Stored positions are flushed to the server every 30 entries
                if (App.countpositionrequest() == 0) {
                    App.addpositionrequest(position);
                } else if (App.countpositionrequest() % 30 == 0) {
                    App.addpositionrequest(position);
                    App.sendmylocations(0, 0.0, 0.0);
                } else {
                    App.addpositionrequest(position);
                }
                intentbroadcast.setPackage(getPackageName());
                sendBroadcast(intentbroadcast);
            } else {
                Intent intentbroadcast = new Intent();
                intentbroadcast.putExtra("type", "Location").putExtra("latitude", location.getLatitude()).putExtra("longitude", location.getLongitude()).setAction("RESPONSE");
                intentbroadcast.setPackage(getPackageName());
                sendBroadcast(intentbroadcast);
            }
            // Runs on every logged-in fix, with or without a request.
            enviarposicion();
        }else{
            Settings.setEnabled(false);
            Intent intentbroadcast= new Intent();
            intentbroadcast.setAction("RESPONSE");
            intentbroadcast.putExtra("type","checkenabled");
            intentbroadcast.setPackage(getPackageName());
            sendBroadcast(intentbroadcast);
        }
    }

    /**
     * Sends "send map" with the driver email, a JSON of occupied and emergency status, the request
     * flag, and the stored latitude and longitude as Floats (0 when none are stored). The ack is
     * ignored.
     */
    public void enviarposicion(){
        JSONObject json = new JSONObject();
        try {
            json.put("ocupado", Settings.occupied());
            json.put("emergency", State.onEmergency());
        } catch (JSONException e) {
        }
        Float latitude = NotificationService.prefs.getFloat("latitude_taxidriver", 0);
        Float longitude = NotificationService.prefs.getFloat("longitude_taxidriver", 0);
        mSocket.emit("send map", TaxiDriver.loadEmail(), json, State.onRequest(), latitude, longitude, new Ack() {
            @Override
            public void call(Object... args) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting the Google client also ends the fused updates tied to it.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // The socket is App's and outlives this service, so the listeners registered in onCreate
        // and the pending signin retries are taken off it; a new service registers its own.
        handler.removeCallbacks(connectRunnable);
        handler.removeCallbacks(reconnectRunnable);
        mSocket.off(Socket.EVENT_CONNECT, onConnected);
        mSocket.off(Socket.EVENT_RECONNECTING, onReconnecting);
        mSocket.off(Socket.EVENT_DISCONNECT, onDisconnected);
        mSocket.off("new request", newRequest);
        mSocket.off("cancel request", cancelRequest);
        mSocket.off("Finalizado", finalizado);
        mSocket.off("precancel request", precancelRequest);
        mSocket.off("taken", taken);
        mSocket.off("newsignin", newsignin);
        mSocket.off("emergency", emergency);
        mSocket.off("recibirpublicidad", recibirpublicidad);
        mSocket.off("newversion", newversion);
        mSocket.off("expulsado", expulsado);
        mSocket.off("retirar", retirar);
        mSocket.off("new ubitaxinotif", newubicationmarker);
        mSocket.off("mensajecentral", mensajecentral);
        mSocket.off("pactualizar", pactualizar);
        // Players are released last, after the listeners that start them have been removed, so no
        // handler can reach a released player.
        reproductor.release();
        notifimarcador.release();
        sound_cancelar.release();
        notifimessagecentral.release();
        RepEmergency.release();
        RepRecibirPublicidad.release();
    }

    /**
     * Failure and suspension are not handled, so location updates do not start or resume from
     * here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Sends a Bundle under "ServiceParams" on the same "RESPONSE" action, without the "type" extra
     * that the other broadcasts carry.
     */
    public void sendBroadcastParams(Bundle params){
        Intent broadcast = new Intent("RESPONSE");
        broadcast.putExtra("ServiceParams", params);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * High-accuracy updates about every 4 s, at most one every 2 s, and only after the device has
     * moved at least 1 m.
     */
    public void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }
}
