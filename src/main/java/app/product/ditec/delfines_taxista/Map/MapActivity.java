/*
 * Shows the driver's current ride: passenger details from the launching intent, a Google map with
 * taxi and pickup markers, and buttons for arrival, boarding and finishing. The activity is the
 * MapView for a MapPresenter. User actions call presenter validate or send methods, and the
 * presenter calls back into the MapView methods to show progress, markers, dialogs and screen
 * changes. Shared State flags (onTravel, onEmergency, onCanceled, onRequest, servicestart) decide
 * which buttons and markers appear and whether a resume checks the request again. The map arrives
 * asynchronously, so the drawing methods only work once onMapReady has stored it.
 */
package app.product.ditec.delfines_taxista.Map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.Messages.MessageActivity;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends AppCompatActivity implements MapView, OnMapReadyCallback {
    /**
     * Created in onCreate with this activity as its view; user actions and lifecycle hooks route
     * through it, and onDestroy unregisters its broadcast and destroys it.
     */
    MapPresenter presenter;
    private ProgressDialog progressDialog;
    Request request;
    Costumer costumer;
    GoogleMap map;
    /**
     * Holds only the taxi marker from the latest successful addMarker call; customer markers are
     * not kept and go only with clearMap.
     */
    Marker marker;
    /**
     * count lets just one finish or taken-by-another dialog appear; cancelcheck does the same for
     * the cancel dialog; ambar and disememergency count alarm taps; centigooglemaps set to 1 makes
     * navigation target point B.
     */
    int count = 0, cancelcheck = 0, ambar = 0, disememergency = 0,centigooglemaps = 0;
    /**
     * Pending alarm timers are kept here so that a later tap can remove them from their handlers.
     */
    Runnable runambar,rundisememergenc;
    Handler handlerrunambar,handlerrundisememergency;
    /**
     * Copied from the checkorigen extra; 0, which is also the value when the extra is absent,
     * makes the first onResume schedule a delayed request check, after which it becomes 2.
     */
    int checkonresume;
    /**
     * Alarm menu item, found in onPrepareOptionsMenu; the emergency callbacks and alarm taps set
     * its icon, so they need the menu prepared first.
     */
    private MenuItem memergency;
    private PowerManager.WakeLock mWakeLock;
    TextView txtNameUser, txtAddressUser, txtNoteUser, txtPhoneUser, txtTo, txtPrice, txtExactPrice, txtTitle;
    Button btnCallUser, btnGoogleMaps;
    //mensaje sound
    MediaPlayer mpsoundmensaje;
    private PowerManager mPowerManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen show over the keyguard and turn the display on when the activity starts;
        // turnScreenOn adds the same flags again later.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_map);
        txtNameUser = (TextView) findViewById(R.id.txtNameUser);
        btnGoogleMaps = (Button) findViewById(R.id.btnGoogleMaps);
        txtAddressUser = (TextView) findViewById(R.id.txtAddressUser);
        txtNoteUser = (TextView) findViewById(R.id.txtNoteUser);
        txtPhoneUser = (TextView) findViewById(R.id.txtPhoneUser);
        txtTo = (TextView) findViewById(R.id.txtTo);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtExactPrice = (TextView) findViewById(R.id.txtExactPrice);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnCallUser = (Button) findViewById(R.id.btnCallUser);
        // Starts the asynchronous map load; map stays null until onMapReady, so nothing in
        // onCreate draws on it.
        getGoogleMap();
        presenter = new MapPresenterImpl(this);
        // Paired with unRegisterBroadcast in onDestroy.
        presenter.registerBroadcast();
        // Precondition: the launching intent has extras holding a "Request" parcelable;
        // Bundle.getInt returns 0 for a missing checkorigen.
        request = getIntent().getExtras().getParcelable("Request");
        checkonresume = getIntent().getExtras().getInt("checkorigen");
        costumer = request.getCostumer();

        // This setTitle(String) overload writes to txtTitle, not the window title, so it must run
        // after the views are looked up above.
        setTitle("Datos del pasajero : " + costumer.getName());
        setNameUser(costumer.getName());
        // An empty note or destination shows a placeholder instead of a blank field.
        if (!request.getNote().isEmpty())
            setNoteUser(request.getNote());
        else
            setNoteUser("Nota no disponible");
        if (!request.getTo().isEmpty())
            setTo(request.getTo());
        else
            setTo("---");

        // Only a price of exactly "0" shows as ---. For example, "15" is shown as is, and "0.0"
        // does not match, so it is shown as is too.
        if("0".equals(request.getPrice().toString())){
            setPrice("---");
        }else {
            setPrice(request.getPrice());
        }

        // setExactPrice repeats this "0" check itself, so callers outside onCreate get the same
        // placeholder.
        if("0".equals(request.getExactPrice().toString())){
            setExactPrice("---");
        }else {
            setExactPrice(request.getExactPrice());
        }

        setAddressUser(request.getAddress());
        setPhoneUser(costumer.getPhone());
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("Enviando respuesta al pasajero...");
        // One dialog serves two waits: showProgressArrive makes it cancelable and showProgress
        // turns that off again.
        progressDialog.setCancelable(false);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_heroica);
        // Separate handlers, so removing the amber timer never touches the disarm timer and vice
        // versa.
        handlerrunambar = new Handler();
        handlerrundisememergency = new Handler();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // MediaPlayer.create returns null when the resource cannot be prepared; showMessageUser
        // then shows the message without the sound.
        mpsoundmensaje = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.speak));
    }

    @Override
    public void turnScreenOn() {
        // Same lock-screen flags as onCreate, for calls made while the activity is already
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // ACQUIRE_CAUSES_WAKEUP forces the screen on when the lock is taken. Each call releases the
        // lock of the call before and acquires a new one; onDestroy releases the last.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        mWakeLock.acquire();
        Log.i("encendido","se encendio");
    }
    @Override
    public void showProgress() {
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void showProgressArrive() {
        // Unlike showProgress, the arrival wait can be dismissed with Back.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Dismissal is skipped once the activity is finishing, when its window may already be
        // going away.
        if (!isFinishing())
            progressDialog.dismiss();
    }

    public void getGoogleMap() {
        // Consultamos si ya se ha inicializado el mapa o no
        try {
            // Requests the map only while none is stored; getMapAsync later calls onMapReady on
            // this activity. A missing fragment or a failed cast lands in the catch and shows a
            // toast.
            if (map == null)
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo obtener mapa", Toast.LENGTH_SHORT).show();
        }
    }

    //region Métodos sobreescritos de la interfaz
    @Override
    public void clearMap() {
        // Requires onMapReady to have run. Removes every marker, taxi and customer alike, but
        // marker still refers to the removed taxi marker.
        map.clear();
    }

    @Override
    public void addMarker(double latitude, double longitude, float rotation) {
        try {
            // Anchor 0.5,0.5 centres the taxi icon on the point, so the rotation turns it about
            // its middle; if an IllegalStateException is thrown, marker keeps its previous value.
            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .rotation(rotation)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi))
            );
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void addMarkerCostumer(double latitude, double longitude) {
        // Unlike addMarker, this skips silently when the map is not ready yet; the returned marker
        // is not kept.
        if (map != null)
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker)));
    }

    @Override
    public void adjustMarker(int zoom, double latitude, double longitude) {
        // Requires a ready map; for example, adjustMarker(15, lat, lng) animates the camera to
        // that point at zoom level 15.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                latitude, longitude), zoom));
    }

    @Override
    public void removeMarker() {
        // Precondition: addMarker has succeeded at least once; otherwise marker is null.
        marker.remove();
    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManager", e.toString());
        }
        String version = pInfo.versionName;
        switch (item.getItemId()) {
            case R.id.menu_alarm:
                // Raising the alarm takes two taps within 3 seconds: the first arms it and shows
                // the amber icon, the second sends it.
                if (!State.onEmergency()) {
                    // Second tap while armed: sends emergency 1 and removes the pending reset, so
                    // the timer cannot later put the icon back to off.
                    if (ambar == 1) {
                        presenter.validateSendEmergency(1);
                        ambar = 0;
                        handlerrunambar.removeCallbacks(runambar);
                    } else {
                        ambar++;
                        memergency.setIcon(getResources().getDrawable(R.drawable.alarmambar));
                        // After 3 seconds without a second tap, the armed state and icon go back
                        // to off; for example, taps 4 seconds apart each only arm.
                        runambar = new Runnable() {
                            @Override
                            public void run() {
                                ambar = 0;
                                ambar = 0;
                                memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
                            }
                        };
                        handlerrunambar.postDelayed(runambar, 3000);
                    }
                } else {
                    // Turning it off: with disememergency at 0, a tap starts a 3 second timer that
                    // raises it to 1, and a tap after that sends 0. checkEmergency already sets 1
                    // when the menu is prepared during an emergency, so then a single tap turns it
                    // off.
                    if (disememergency == 0) {
                        // A tap before the 3 seconds are up drops the old timer and restarts the
                        // wait.
                        handlerrundisememergency.removeCallbacks(rundisememergenc);
                        rundisememergenc = new Runnable() {
                            @Override
                            public void run() {
                                disememergency++;
                            }
                        };
                        handlerrundisememergency.postDelayed(rundisememergenc, 3000);
                    } else {
                        // Reset, so the next disarm again needs the timer or a menu refresh.
                        presenter.validateSendEmergency(0);
                        disememergency = 0;
                    }
                }
                break;
            case R.id.message:
                startActivity(new Intent(MapActivity.this, MessageActivity.class));
                break;
        }


        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public void emergencyEnabled() {
        // Global flag read by onOptionsItemSelected and checkEmergency to choose the arm or the
        // disarm path; memergency must already be set.
        State.setOnEmergency(true);
        Toast.makeText(this,"Alarma activada",Toast.LENGTH_LONG).show();
        memergency.setIcon(getResources().getDrawable(R.drawable.alarmon));
    }

    @Override
    public void emergencyDisabled() {
        State.setOnEmergency(false);
        Toast.makeText(this,"Alarma desactivada",Toast.LENGTH_LONG).show();
        memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the alarm icon follows the shared State flag even when
        // it changed elsewhere.
        memergency = menu.findItem(R.id.menu_alarm);
        checkEmergency();
        return super.onPrepareOptionsMenu(menu);
    }

    void checkEmergency() {
        if (State.onEmergency()) {
            disememergency = 1;
            memergency.setIcon(getResources().getDrawable(R.drawable.alarmon));
        } else {
            memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showDialogErrorSend() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Aviso")
                .setMessage("Error al enviar, por favor intentelo de nuevo")
                .setPositiveButton("Aceptar", null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes registerBroadcast from onCreate so the receiver does not outlive the activity.
        presenter.unRegisterBroadcast();
        presenter.onDestroy();
        // Releases the last lock taken by turnScreenOn and the player created in onCreate.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (mpsoundmensaje != null)
            mpsoundmensaje.release();
    }

    public void callUser(View view) {
        String phone = costumer.getPhone().toString();
        // ACTION_CALL dials straight away and needs the call permission; without it startActivity
        // throws and the catch shows a toast.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo realizar la llamada", Toast.LENGTH_SHORT).show();
        }
    }
    public void returnGoogleMaps(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Seleccione la aplicaci\u00f3n");
        builder.setTitle("Escoja entre Waze o Google Maps");
        builder.setNeutralButton("Google Map", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri mapmovement;
                // centigooglemaps becomes 1 only in changeBtnRouting for an "oferta" request, and
                // then the route goes to point B instead of the pickup; for example, a pickup at
                // -12.05,-77.04 gives google.navigation:q=-12.05,-77.04.
                if(centigooglemaps==0)
                    mapmovement = Uri.parse("google.navigation:q=" + request.getLatitude() + "," + request.getLongitude());
                else
                    mapmovement = Uri.parse("google.navigation:q=" + request.getLatitudeB() + "," + request.getLongitudeB());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapmovement);
                // Pinning the package keeps another app from handling the intent; resolveActivity
                // returns null when that app is not installed.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getContext(), "Maps no esta instalado", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Waze", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri mapmovement;
                // Same choice of point as above, in Waze's ll format, with navigate=yes to start
                // the route.
                if(centigooglemaps==0)
                    mapmovement = Uri.parse("waze://?ll=" + request.getLatitude() + "," + request.getLongitude()+"&navigate=yes");
                else
                    mapmovement = Uri.parse("waze://?ll=" + request.getLatitudeB() + "," + request.getLongitudeB()+"&navigate=yes");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapmovement);
                mapIntent.setPackage("com.waze");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getContext(), "Waze no esta instalado", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }

    public void arriveAction(View view) {
        // Sends a fixed notice text; validation and sending are left to the presenter.
        presenter.validateSendArrive("El taxista ya lleg\u00f3 o se encuentra cerca");
    }

    @Override
    public void changeBtnRouting() {
        // Switches from the approach buttons to the finish step; onStart calls it again when a
        // trip is already under way.
        Button btnArrive = (Button) findViewById(R.id.btnArrive);
        Button btnOnBoard = (Button) findViewById(R.id.btnOnBoadr);
        Button btnFinish = (Button) findViewById(R.id.btnFinish);
        LinearLayout lnMaps = (LinearLayout) findViewById(R.id.llMaps);

        btnArrive.setVisibility(View.GONE);
        btnOnBoard.setVisibility(View.GONE);
        btnFinish.setVisibility(View.VISIBLE);
        // The request type is read from stored state, not from the request field; "oferta" keeps
        // the maps row and points it at B, and any other type hides the row.
        if(Request.loadTipopeticion().equals("oferta")){
            centigooglemaps=1;
            btnGoogleMaps.setBackgroundColor(getResources().getColor(R.color.blue_light));
            btnGoogleMaps.setTextColor(getResources().getColor(R.color.white));
        }else {
            lnMaps.setVisibility(View.GONE);
        }
    }

    public void getOnBoardAction(View view) {
        // The dialog cannot be cancelled, so the driver must answer; only "Si" sends the boarding
        // event.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Aviso");
        builder.setMessage("\u00bfEl cliente ya abord\u00f3?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.validateSendGetOnBoard();
            }
        });

        builder.setNegativeButton("No", null);
        builder.show();
    }

    public void finishCareer(View view) {
        // Same confirm pattern as boarding; "Si" asks the presenter to send the finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Aviso");
        builder.setMessage("\u00bfDesea finalizar la carrera?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.sendFinishedCareer();
            }
        });

        builder.setNegativeButton("No", null);
        builder.show();
    }

    @Override
    public void onSuccessFinishedCareer() {
        // A successful finish leads back to the notification list and closes this screen.
        navigateToListNotifications();
    }

    @Override
    public void showDialogFailedSend() {
        Toast.makeText(this, "No se pudo enviar correctamente, int\u00e9ntelo nuevamente", Toast.LENGTH_LONG).show();
    }

    @Override
    public void showErrorFinishDialog() {
        // OkHttp's thread calls this, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MapActivity.this, "No se pudo finalizar la carrera, int\u00e9ntelo nuevamente", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void navigateToListNotifications() {
        startActivity(new Intent(MapActivity.this, ListNotificationActivity.class));
        // finish removes this screen, so Back from the list does not return to the closed ride.
        finish();
    }

    @Override
    public void finalizar() {
        finish();
    }

    @Override
    public void showDialogFailedGetOnBoard() {
        // The worker thread only posts to the UI thread, so the toast shows whichever thread calls
        // this.
        Thread t = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapActivity.this, "Por favor vuelva a intentarlo", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        t.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On return during a trip, restores the routing buttons and clears the markers; right
        // after creation map may still be null, so that failure is ignored.
        if (State.onTravel()) {
            changeBtnRouting();
            try {
                clearMap();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void showDialogCheckRequest() {
        // count is shared with the taken-by-another dialog, so at most one of the two appears per
        // activity; onCanceled stays true until Aceptar is pressed.
        if (count == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            State.setOnCanceled(true);
            builder.setTitle("Aviso");
            builder.setMessage("Se finalizo la carrera");
            Log.i("checkfinal", "Estamos en el showdialogrequest");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MapActivity.this, ListNotificationActivity.class));
                    State.setOnCanceled(false);
                    App.sendmylocations(0, 0.0, 0.0);
                    App.clearmylocations();
                    State.setOnRequest(false);
                    finish();
                }
            });

            builder.show();
            count++;
        }
    }
    @Override
    public void showDialogCheckRequestanothertaxi() {
        // Same flow as showDialogCheckRequest with a different message; because count is shared, a
        // finish dialog already shown blocks this one.
        if (count == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            State.setOnCanceled(true);
            builder.setTitle("Aviso");
            builder.setMessage("El pedido fue tomado por otra Unidad");
            Log.i("checkfinal", "Estamos en el showdialogrequest");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MapActivity.this, ListNotificationActivity.class));
                    State.setOnCanceled(false);
                    State.setOnRequest(false);
                    App.sendmylocations(0, 0.0, 0.0);
                    App.clearmylocations();
                    finish();
                }
            });

            builder.show();
            count++;
        }
    }

    //Se crea la cuadro de dialogo para cancelar carrera
    @Override
    public void showDialogCancelRequest() {
        // Uses its own counter, so a cancel dialog can still appear after a finish or taken
        // dialog.
        if (cancelcheck == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            State.setOnCanceled(true);
            builder.setTitle("Aviso");
            builder.setMessage("Se cancelo la carrera");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MapActivity.this, ListNotificationActivity.class));
                    State.setOnCanceled(false);
                    State.setOnRequest(false);
                    App.sendmylocations(0, 0.0, 0.0);
                    App.clearmylocations();
                    finish();
                }
            });
            builder.show();
            cancelcheck++;
        }
    }

    //region Métodos Setters
    @Override
    public void setNameUser(String nameUser) {
        txtNameUser.setText(nameUser);
    }

    /**
     * The driver-side setters from MapView do nothing on this screen.
     */
    @Override
    public void setNameUserDriver(String nameDriver) {

    }

    @Override
    public void setAddressUser(String address) {
        txtAddressUser.setText(address);
    }

    @Override
    public void setNameAddressUserDriver(String addressDriver) {

    }

    @Override
    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    @Override
    public void setPhoneUser(String mobile) {
        txtPhoneUser.setText(mobile);
    }

    @Override
    public void setNumberPhoneUserDriver(String mobileDriver) {

    }

    @Override
    public void setNoteUser(String note) {
        txtNoteUser.setText(note);
    }

    @Override
    public void setNoteUserDriver(String noteDriver) {

    }

    @Override
    public void setTo(String to) {
        txtTo.setText(to);
    }

    @Override
    public void setPrice(String price) {
        txtPrice.setText(price);
    }

    @Override
    public void setExactPrice(String exactprice) {
        // Maps exactly "0" to ---; for example, "0" shows --- and "12.50" shows as is.
        if("0".equals(exactprice.toString())){
            txtExactPrice.setText("---");
        }else {
            txtExactPrice.setText(exactprice);
        }
    }

    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Provides the alarm and message items used by onOptionsItemSelected and
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_map, menu);

        return true;
    }

    @Override
    public Marker getMarker() {
        return marker;
    }

    @Override
    public GoogleMap getGoogleMapView() {
        return map;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the null check, so getGoogleMapView and the drawing methods can use it
        // from now on.
        this.map = googleMap;
        if (map != null) {
            // Before the trip starts, the pickup is marked from the stored request coordinates,
            // not from the request extra.
            if (!State.onTravel()) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(Request.loadLatitude(), Request.loadLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker)));
            }
            // The my-location layer needs location permission already granted; otherwise the Maps
            // library throws SecurityException.
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void showDialogConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        builder.setCancelable(true);
        builder.setMessage("Activa los datos o WI-FI en la configuracion");
        builder.setTitle("Los datos estan desactivados");
        builder.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system wireless settings so the driver can turn data back on.
                MapActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First resume after a launch with checkorigen 0: checks the request after 2 seconds, then
        // sets 2 so later resumes take the other branch.
        if (checkonresume == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("doblepeticion", "check doble peticion");
                    presenter.checkRequest();
                }
            }, 2000);
            checkonresume = 2;
            // Clears the service-start flag so the next resume does not check a second time.
            State.setServicestart(false);
        } else {
            // A later resume checks at once only when servicestart was set; otherwise, if a cancel
            // or finish dialog left onCanceled set, it calls the presenter's check-success
            // callback again.
            if (State.onServicestart()) {
                Log.i("checkonresume", "Se abrio y se consulto por http");
                presenter.checkRequest();
                State.setServicestart(false);
            } else {
                Log.i("checkonresume", "se activo onresume");
                // The cast requires the presenter to implement OnMapFinishedListener; otherwise it
                // throws ClassCastException.
                if (State.onCanceled()) {
                    Log.i("checkfinal", "Estamos en el onresume del mapactivity");
                    ((OnMapFinishedListener) presenter).onSuccessCheckRequest();
                }
            }
        }
    }

    @Override
    public void showMessageUser(String message) {
        // Skipped while finishing; a null player from onCreate only drops the sound, and any error
        // while showing the dialog is swallowed.
        if (!isFinishing()) {
            try {
                if (mpsoundmensaje != null)
                    mpsoundmensaje.start();
                AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                builder.setCancelable(false);
                builder.setMessage(message).setTitle("Mensaje de su pasajero").setPositiveButton("OK", null).show();
            } catch (Exception e) {
            }
        }
    }
}
