/*
 * Driver-facing main screen that lists pending ride requests, lets the driver widen or narrow the
 * search radius, toggle availability and other service flags, raise or clear an emergency alarm,
 * and reach other screens from a navigation drawer. The activity is the view half of a presenter
 * pair: onCreate builds a ListNotificationPresenterImpl around it, and the presenter drives the
 * screen back through the ListNotificationView callbacks. The request list lives in App and is
 * shared with the adapter; the callbacks only refresh views around it. Trip and alarm state is
 * read from the static State and Settings holders. onStart sends the driver straight to
 * MapActivity when a trip is already in progress. The receiver registered in onCreate is
 * unregistered in onDestroy, which also releases any wake lock.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.product.ditec.delfines_taxista.Account.AccountActivity;
import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.History.HistoryActivity;
import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.Map.MapActivity;
import app.product.ditec.delfines_taxista.MessagesCentral.MessagesCentralActivity;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.NotificationService;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.TaxiStation.TaxiStationActivity;
import app.product.ditec.delfines_taxista.Validation;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import io.socket.client.Socket;

/**
 * Public methods that take a View, such as coverageIncrement or Quit, have the onClick-handler
 * signature and only forward to the presenter or open dialogs and screens. Every decision about
 * requests, availability and emergencies is made in the presenter, which reports back through the
 * overridden view methods.
 */
public class ListNotificationActivity extends AppCompatActivity implements ListNotificationView,AdapterView.OnItemClickListener,NavigationView.OnNavigationItemSelectedListener {
    private GoogleMap mMap;
    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    ListNotificationRecyclerAdapter adaptador;
    /**
     * Each handler schedules one pending reset for the alarm item's two-tap logic, so a cancelled
     * or replaced runnable can be removed before it fires.
     */
    Handler handlerrunambar,handlerrundisememergency;
    Runnable runambar,rundisememergenc;
    /**
     * ambar counts taps on the alarm item while no emergency is active, and a tap while it is 1
     * sends the alarm. disememergency plays the same role while an emergency is active, and
     * checkEmergency sets it to 1 whenever the menu is prepared in that state.
     */
    int ambar = 0,disememergency=0;
    private MenuItem memergency;
    FloatingActionButton fabmarker,floatingActionButton,fabsospechoso,fabservicio;
    TextView txtCoverage, txtCantidadcarreras;
    ListNotificationPresenter presenter;
    Context ctx;
    Float latitude_taxidriver, longitude_taxidriver;
    /**
     * Search radius in kilometres, loaded from Settings in onCreate and written back to Settings
     * by each step of coverageIncrement and coverageDecrement.
     */
    int coverage;
    SharedPreferences.Editor editor;
    ProgressDialog progressDialog;
    /**
     * 1 when the shared socket was already connected at creation and 0 otherwise. Only the 0 case
     * makes onCreate ask the presenter to fetch data and sets the check-version flag.
     */
    int serviceon;
    LinearLayout llConnection,llprimera;
    TextView txtStateConnection;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private Socket mSocket;
    /**
     * Limits tested before each radius step. The step sizes give the sequence 1, 2, 3, 4, 5, 10,
     * 15 … 50.
     */
    static int MAXIMUM = 50, MINIMUM = 1;
    private PowerManager mPowerManager;
    /**
     * Held from a turnScreenOn call until the next call replaces it or onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the lock screen and light the display when the
        // activity comes to the front, for example when a new request brings it forward.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.drawerlayout);
        recyclerView = findViewById(R.id.recycler_view);
        txtCoverage = findViewById(R.id.txtCoverage);
        txtCantidadcarreras = findViewById(R.id.cantidadcarreras);
        floatingActionButton = findViewById(R.id.fab);
        fabservicio = findViewById(R.id.fabservicio);
        fabsospechoso = findViewById(R.id.fabsospechoso);
        fabmarker = findViewById(R.id.fabmarker);
        llConnection = findViewById(R.id.llConnection);
        txtStateConnection = findViewById(R.id.txtStateConnection);
        llprimera = findViewById(R.id.primera);
        ctx = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The toolbar navigation click goes through onBackPressed, so an open drawer is closed
        // before any back navigation happens.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBar actionBar = getSupportActionBar();
        // Showing only the custom view replaces the default title with the layout_logobarone
        // layout.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logobarone);
        coverage = Settings.getCoverage();
        txtCoverage.setText(String.valueOf(coverage) + " KM");
        // The connection state is sampled once here. Later changes reach the screen only through
        // the presenter's stateConnected, stateReconnecting and stateDisconnected calls.
        mSocket = App.getSocket();
        if (mSocket.connected()) {
            serviceon = 1;
        } else {
            serviceon = 0;
        }
        // The presenter must exist before the adapter and the menu handlers run, since all of them
        // call into it. registerReceiver here pairs with unRegisterReceiver in onDestroy.
        presenter = new ListNotificationPresenterImpl(this);
        presenter.registerReceiver();
        // The adapter reads the list held by App. updateList and cleanList only notify the
        // adapter, so they depend on the adapter seeing the changes made through App.
        adaptador = new ListNotificationRecyclerAdapter(ctx, App.getlistRequest());
        // Hides the list before the first layout when App holds no requests yet.
        activarlistview();
        recyclerView.setAdapter(adaptador);
        // RecyclerView throws IndexOutOfBoundsException during layout when the backing list
        // changed without a matching notification. This subclass logs the exception and skips that
        // layout pass, so the app does not crash.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.i("layoutlog", "indexbound: " + e.toString());

                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        // Non-cancellable progress dialog, shown and hidden by the presenter through showProgress
        // and hideProgress while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Espere un momento..");
        progressDialog.setCancelable(false);
        presenter.checkStateService();
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Initial data is fetched only when the socket was not already connected.
        if (serviceon == 0) {
            presenter.validateGetData();
            State.setCheckversion(true);
        }
        Bundle bundle = getIntent().getExtras();

        handlerrunambar = new Handler();
        handlerrundisememergency = new Handler();

        // Extras mean the activity was opened with a new Request parcel. Setting NewRequest to
        // true makes the following onStart skip presenter.sendsituation; onStart then resets the
        // flag to false. Example: extras present gives onCreate true, onStart takes the "con
        // request" branch, and the flag ends false.
        if (bundle == null) {
            Log.i("listanew", "sin extras");
        } else {
            Log.i("listanew", "se cambio a true extras");
            Request request = getIntent().getExtras().getParcelable("Request");
            State.setNewRequest(true);
            presenter.onUpdatedList(request);
        }

    }

    /**
     * Writes a log line and nothing else.
     */
    public void test(){
        Log.i("testclic","se ejecuto metodo test");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Settings.setonActivityOferta(false);
        presenter.checkVersioninapp();

        // A true onRequest means a trip is already under way. The request and its customer are
        // rebuilt field by field from the values stored by the Request and Costumer load methods
        // and handed to MapActivity with checkorigen 1, where navigateToMap passes 0. This screen
        // then finishes so it does not stay under the map.
        if(State.onRequest() == true){
            Request request = new Request();
            Costumer costumer = new Costumer();
            float longitude = Request.loadLongitude();
            float latitude = Request.loadLatitude();
            String address = Request.loadAddress();
            String tipomovil = Request.loadTipomovil();
            String note = Request.loadNote();
            String to = Request.loadTo();
            String price = Request.loadPrice();
            String exactPrice = Request.loadExactPrice();
            float longitude_B = Request.loadLongitudeB();
            float latitude_B = Request.loadLatitudeB();
            String id = Request.loadId();
            String name = Costumer.loadName();
            String lastname = Costumer.loadLastname();
            String email = Costumer.loadEmail();
            String phone = Costumer.loadPhone();
            request.setLongitude(longitude);
            request.setLatitude(latitude);
            request.setAddress(address);
            request.setTipomovil(tipomovil);
            request.setNote(note);
            request.setTo(to);
            request.setPrice(price);
            request.setExactPrice(exactPrice);
            request.setLongitudeB(longitude_B);
            request.setLatitudeB(latitude_B);
            request.setId(id);
            costumer.setName(name);
            costumer.setLastname(lastname);
            costumer.setEmail(email);
            costumer.setPhone(phone);
            request.setCostumer(costumer);
            Intent viewMapIntent = new Intent(ListNotificationActivity.this, MapActivity.class);
            viewMapIntent.putExtra("Request",request);
            viewMapIntent.putExtra("checkorigen",1);
            startActivity(viewMapIntent);
            finish();
        }else{

            // When MapActivity is the root of a running task, a broadcast with action RESPONSE and
            // type finishactivity is sent to whatever receiver listens for it.
            if (isActivityRunning(MapActivity.class)) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("RESPONSE").putExtra("type", "finishactivity");
                sendBroadcast(broadcastIntent);
            }

            // The presenter's situation report is sent only on an ordinary start, not when
            // onCreate was handed a new request.
            if(State.onNewRequest() == false){

                Log.i("listanew","lista activada sin nuevo request");
                presenter.sendsituation();

            }else{
                Log.i("listanew","lista activada con request");
            }

        }
        Log.i("listanew","se cambio a false");
        // Runs on both branches, so a new-request flag set in onCreate affects only the first
        // onStart.
        State.setNewRequest(false);
    }

    /**
     * Compares the class's canonical name, ignoring case, with each running task's base activity.
     * Only task roots are checked, so an activity stacked above another activity in its task
     * returns false.
     */
    protected Boolean isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE))
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;

        return false;
    }

    /**
     * GONE removes the list from layout entirely when App holds no requests, and VISIBLE brings it
     * back once at least one exists.
     */
    public void activarlistview() {

        if (App.getlistRequest().size() > 0) {
            Log.i("mirecycler", "recycler visible");
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            Log.i("mirecycler", "recycler ocultado");
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void showrequests() {
        Log.i("mirecycler", "showrequest");
        activarlistview();
    }

    /**
     * May be called off the main thread. The visibility change, the adapter notification and the
     * redraw are posted to the UI thread.
     */
    @Override
    public synchronized void updateList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Visibility is updated before the notification, so a list going from empty to
                // non-empty is shown in the same pass that binds its rows.
                activarlistview();
                adaptador.notifyDataSetChanged();
                recyclerView.invalidate();
                recyclerView.refreshDrawableState();
            }
        });
    }

    @Override
    public synchronized void cleanList() {
        Log.i("mirecycler", "se ejecuto el cleanlist");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared list is cleared in the same UI-thread step as the notification, so no
                // layout pass can run against the cleared list before the adapter has been told.
                App.clearrequest();
                activarlistview();
                adaptador.notifyDataSetChanged();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. The wake lock check covers the case where
        // turnScreenOn never ran.
        presenter.unRegisterReceiver();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void checkCoverage() {
        int coverage = Settings.getCoverage();
        txtCoverage.setText(String.valueOf(coverage) + " KM");
    }

    @Override
    public void validateAcceptRequestadapter(Request request) {
        presenter.validateAcceptRequest(request);
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int posicion, long id) {
        Log.i("testclic","clic");
        Request request = (Request) adapterView.getItemAtPosition(posicion);
        if(request.getTipopeticion().equals("reserva")||request.getTipopeticion().equals("normal")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListNotificationActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Advertencia");
            alertDialog.setMessage("¿Desea realizar el pedido de : " +request.getCostumer().getName()+ " ? ");

            alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    presenter.validateAcceptRequest(request);
                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            alertDialog.show();

        }

    }

    @Override
    public void navigateToMap(Request request) {
        Log.i("mioferta", "oferta en listnotification activity");

        Intent intent = new Intent(ctx, MapActivity.class);
        intent.putExtra("Request", request);
        intent.putExtra("checkorigen",0);
        startActivity(intent);
        finish();
    }

    /**
     * Steps down by 1 at or below 5 and by 5 above it, and stops at MINIMUM. Example: 15 → 10 → 5
     * → 4 → … → 1. After saving, nothing further happens with GPS off. With GPS on but offline,
     * the connection dialog is shown.
     */
    public void coverageDecrement(View view) {
        if (coverage > MINIMUM) {
            if (coverage <= 5) {
                coverage--;
            } else {
                coverage = coverage - 5;
            }
            Settings.setCoverage(coverage);
            txtCoverage.setText(String.valueOf(coverage) + " KM");

            if (Validation.enabledGPS()) {
                if (Validation.isOnline()) {

                    // A zero latitude or longitude from the presenter is treated as "position not
                    // obtained yet". A null location skips the warning.
                    if (presenter.getMyLocation() != null && (presenter.getMyLocation().getLatitude() == 0 || presenter.getMyLocation().getLongitude() == 0)) {
                        Toast.makeText(this, "Espere un momento, se debe obtener primero su localizacion", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    showDialogConnection();
                }
            }

        }
    }

    @Override
    public void setAvailableBalance(String availablebalance) {
        txtCantidadcarreras.setText("" + availablebalance);
        int intavailablebalance = Integer.parseInt(availablebalance);
        if(intavailablebalance>10) {
            llprimera.setBackgroundColor(getResources().getColor(R.color.greendark));
        }
        else if (intavailablebalance>5){
            llprimera.setBackgroundColor(getResources().getColor(R.color.orangedark));
        }else{
            llprimera.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Confirmation before salir, which stops the service and ends the whole process.
     */
    public void Quit(View view) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListNotificationActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Advertencia");
        alertDialog.setMessage("¿DESEA REALMENTE SALIR DE LA APLICACIÓN? ");

        alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                salir();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog.show();
    }

    /**
     * Steps up by 1 below 5 and by 5 from 5 on, and stops once MAXIMUM is reached. Example: 4 → 5
     * → 10 → … → 45 → 50. After saving, the same location and connectivity checks as
     * coverageDecrement run, plus the GPS dialog when GPS is off.
     */
    public void coverageIncrement(View view) {
        if (coverage < MAXIMUM) {
            if (coverage < 5) {
                coverage++;
            } else {
                coverage = coverage + 5;
            }
            Settings.setCoverage(coverage);
            txtCoverage.setText(String.valueOf(coverage) + " KM");
            if (Validation.enabledGPS()) {
                if (Validation.isOnline()) {
                    if (presenter.getMyLocation() != null && (presenter.getMyLocation().getLatitude() == 0 || presenter.getMyLocation().getLongitude() == 0)) {
                        Toast.makeText(this, "Espere un momento, se debe obtener primero su localizacion", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showDialogConnection();
                }
            }else{
                showDialogGPS();
            }
        }
    }

    @Override
    public void showDialogConnection() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setCancelable(true);
        alertDialog.setMessage("Activa los datos o WI-FI en la configuracion");
        alertDialog.setTitle("Los datos estan desactivados");
        alertDialog.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        alertDialog.show();
    }

    @Override
    public void showDialogGPS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListNotificationActivity.this);
        builder.setMessage("El sistema GPS esta desactivado, ¿Desea activarlo?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                    }
                });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManager", e.toString());
        }
        if (item.getItemId() == R.id.menu_alarm) {

            if (State.onEmergency() == false) {
                if (ambar == 1) {
                    presenter.validateSendEmergency(1);
                    ambar = 0;
                    // Cancels the pending reset, so the icon is not switched back to alarmoff 3
                    // seconds after the alarm was sent.
                    handlerrunambar.removeCallbacks(runambar);
                } else {
                    ambar++;
                    memergency.setIcon(getResources().getDrawable(R.drawable.alarmambar));
                    runambar = new Runnable() {
                        public void run() {
                            ambar = 0;

                            ambar = 0;
                            memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
                        }
                    };
                    handlerrunambar.postDelayed(runambar, 3000);
                }
            } else {
                if (disememergency == 0) {
                    // Drops any increment still pending from an earlier tap, so at most one is
                    // queued.
                    handlerrundisememergency.removeCallbacks(rundisememergenc);
                    rundisememergenc = new Runnable() {
                        public void run() {
                            disememergency++;
                        }
                    };
                    handlerrundisememergency.postDelayed(rundisememergenc, 3000);
                } else {
                    presenter.validateSendEmergency(0);
                    disememergency = 0;
                }
            }
        }
        return true;
    }


    @Override
    public void emergencyEnabled() {
        State.setOnEmergency(true);
        Toast.makeText(ctx, "Alarma activada", Toast.LENGTH_LONG).show();
        memergency.setIcon(getResources().getDrawable(R.drawable.alarmon));
    }

    @Override
    public void emergencyDisabled() {
        State.setOnEmergency(false);
        Toast.makeText(ctx, "Alarma desactivada", Toast.LENGTH_LONG).show();
        memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        memergency = menu.findItem(R.id.menu_alarm);
        checkEmergency();
        return super.onPrepareOptionsMenu(menu);
    }

    void checkEmergency() {
        // Setting disememergency to 1 here means a single tap on the item sends the disable
        // request while the emergency is active.
        if (State.onEmergency()) {
            disememergency = 1;
            memergency.setIcon(getResources().getDrawable(R.drawable.alarmon));
        } else {
            memergency.setIcon(getResources().getDrawable(R.drawable.alarmoff));
        }
    }

    @Override
    public void showGetPositionCorrectly() {
        Toast.makeText(this, "Se obtuvo correctamente su posicion", Toast.LENGTH_LONG).show();
    }

    @Override
    public void showDialogNoCredit() {
        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle("Aviso")
                .setMessage("Usted no esta habilitado acerquese a la central para solucionarlo")
                .setPositiveButton("Aceptar", null)
                .show();
    }

    @Override
    public void showProgress() {
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (!isFinishing()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showDialogTaken() {
        if (!isFinishing()) {
            new AlertDialog.Builder(ListNotificationActivity.this)
                    .setCancelable(false)
                    .setTitle("Aviso")
                    .setMessage("El pedido ya ha sido tomado")
                    .setPositiveButton("Aceptar", null)
                    .show();
        } else {
            Log.i("takenwil", "taken no mostrado");
        }
    }

    @Override
    public void showDialogNotExist() {
        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle("Aviso")
                .setMessage("Se cancelo el pedido")
                .setPositiveButton("Aceptar", null)
                .show();
    }

    @Override
    public void showDialogInstallVersion() {
        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.advertencia))
                .setMessage("Debe actualizar su versión antes de continuar")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=app.product.ditec.delfines_taxista"));
                        startActivity(intent);
                        finish();

                    }
                })
                .show();
    }

    @Override
    public void showDialogErrorSend() {
        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle("Aviso")
                .setMessage("Error al enviar, por favor intentelo de nuevo")
                .setPositiveButton("Aceptar", null)
                .show();
    }

    @Override
    public void changeDisable() {
        floatingActionButton.setImageResource(R.mipmap.disable_white);
        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        ableCoverageButtons(false);
        cleanList();
    }

    @Override
    public void changeEnable() {
        floatingActionButton.setImageResource(R.mipmap.able_white);
        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
        ableCoverageButtons(true);
        presenter.getRequests();
    }
    @Override
    public void changegps() {

    }

    @Override
    public void changeDisablefabService(){
        fabservicio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));

    }

    @Override
    public void changeEnablefabService(){
        fabservicio.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
    }



    @Override
    public void changeDisablefabSospechoso() {
        fabsospechoso.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
    }

    @Override
    public void changeEnablefabSospechoso() {
        fabsospechoso.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
    }

    @Override
    public void showDialogEnable() {
        Toast.makeText(this, getString(R.string.activado), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showDialogDisable() {
        Toast.makeText(this, getString(R.string.desactivado), Toast.LENGTH_LONG).show();
    }


    public void actionActiveNotifications(View view) {
        // Each of these three handlers leaves validating and applying the change to the presenter.
        presenter.validateChange();
    }
    public void actioncheckservicioC(View view) {
        presenter.validateChangeServiceC();
    }
    public void actionchecksospechoso(View view) {
        presenter.validateChangeSospechoso();
    }
    public void actionstartmapmarker(View view) {

        Intent intent = new Intent(this, TaxiStationActivity.class);
        startActivity(intent);
    }

    @Override
    public void showDialogErrorAccepted() {
        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle("Aviso")
                .setMessage("No se pudo aceptar el pedido")
                .setPositiveButton("Aceptar", null)
                .show();
    }



    @Override
    public void stateConnected() {
        llConnection.setBackgroundColor(getResources().getColor(R.color.green));
        txtStateConnection.setText("Conectado");
    }

    @Override
    public void ableCoverageButtons(boolean enable) {
        Button btndecrement = findViewById(R.id.btnDecrement);
        Button btnincrement = findViewById(R.id.btnIncrement);
        btnincrement.setEnabled(enable);
        btndecrement.setEnabled(enable);
    }

    @Override
    public void stateReconnecting() {
        llConnection.setBackgroundColor(getResources().getColor(R.color.orange));
        txtStateConnection.setVisibility(View.VISIBLE);
        txtStateConnection.setText("Reconectando...");

    }

    @Override
    public void stateDisconnected() {
        llConnection.setBackgroundColor(getResources().getColor(R.color.red));
        txtStateConnection.setVisibility(View.VISIBLE);
        txtStateConnection.setText("Desconectado");
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void disappearState() {
        llConnection.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtStateConnection.setVisibility(View.INVISIBLE);
    }

    //metodo para encender la pantalla y mantenerla prendida

    @Override
    public void turnScreenOn() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, not just keep an
        // already-lit screen on. Each call releases the lock held in mWakeLock and replaces it
        // with a new one; onDestroy releases the last.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        mWakeLock.acquire();

    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_about:
                AlertDialog.Builder a_builder = new AlertDialog.Builder(ListNotificationActivity.this);
                a_builder.setMessage(getString(R.string.vercion) + " " + getString(R.string.marca))
                        .setTitle(getString(R.string.dialog_about_us_title))
                        .setPositiveButton("Aceptar", null)
                        .show();
                break;
            case R.id.nav_taxistation:
                Intent intent = new Intent(ListNotificationActivity.this, TaxiStationActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_logout:
                salir();
                break;
            case R.id.nav_messagecentral:
                Intent CenterIntent = new Intent(ListNotificationActivity.this, MessagesCentralActivity.class);
                startActivity(CenterIntent);
                break;
            case R.id.nav_history:
                Intent historyIntent = new Intent(ListNotificationActivity.this, HistoryActivity.class);
                startActivity(historyIntent);
                break;
            case R.id.nav_account:
                Intent accountIntent = new Intent(ListNotificationActivity.this, AccountActivity.class);
                startActivity(accountIntent);
                break;

            case R.id.nav_directions:
                // An empty geo query aimed at the Google Maps package. resolveActivity checks that
                // the app is installed before startActivity is called, and a toast is shown
                // otherwise.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getContext(), "Maps no esta instalado", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.nav_setting:
                // Explains and then opens the system screen for the "display over other apps"
                // permission, which midialogo uses to show its dialog over other apps. Request
                // code 3333 is passed with it.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ListNotificationActivity.this);
                builder.setTitle("Solicitud de permiso");
                builder.setMessage("Permita la superposicion de aplicaciones para mostrar notificaciones correctamente. Activelo para continuar");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 3333);
                    }
                });
                builder.show();
                break;

        }

        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The order matters: the service flag and stop, and the socket disconnect, must happen before
     * killProcess ends this process.
     */
    public void salir() {
        closeservice();
        presenter.sockectdisconect();
        android.os.Process.killProcess(android.os.Process.myPid());
        this.finish();


    }

    @Override
    public void closeservice() {
        State.setOnServiceP(false);

        // OnServiceP is set to false before the service is started and stopped. Both are done from
        // this screen in the foreground, so startService is allowed on every version; a
        // startForegroundService stopped before its startForeground would crash the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startService(new Intent(ctx, NotificationService.class));
        } else {
            startService(new Intent(ctx, NotificationService.class));
        }
        stopService(new Intent(ctx, NotificationService.class));
    }


    @Override
    public void navigatetologin() {

        new AlertDialog.Builder(ListNotificationActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.advertencia))
                .setMessage("Usted ha sido suspendido de la app, por favor comuníquese con la central (000)000000 o con el área técnica, Ing. Pérez 900000000.")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        closeservice();
                        final Intent intent = new Intent(ctx, LoginActivity.class);
                        Settings.setEnabled(true);
                        State.setOnLogin(false);
                        startActivity(intent);
                        finish();

                    }
                })
                .show();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        State.setNewRequest(false);
        presenter.checkenabledinapp();
        presenter.checkVersioninapp();


        // The GPS and internet checks run only on API 26 and later. GPS is tested first, so with
        // both off only the GPS dialog appears. Either failure marks the driver occupied through
        // putocuppied before the dialog is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (!Validation.enabledGPS()) {
                presenter.putocuppied();
                midialogo("Debe activar el GPS y VERIFIQUE ALTA PRECISION",1);
            } else {
                if (!Validation.isOnline()) {
                    presenter.putocuppied();
                    midialogo("Verifique si esta conectado a INTERNET",2);
                }
            }
        }

    }


    //dialogo superpuesto a otras aplicaciones para activar GPS o internet
    public void midialogo(String titulo,int numero) {

        final Dialog dialog = new Dialog(ListNotificationActivity.this,android.R.style.Theme_Holo_Light_Dialog);
        dialog.setContentView(R.layout.layout_notification);
        dialog.setTitle(getString(R.string.advertencia));
        Button btninternet = (Button) dialog.findViewById(R.id.btnInternet);
        Button  btngps= (Button) dialog.findViewById(R.id.btnGPS);
        Button  btncancel= (Button) dialog.findViewById(R.id.btnCancel);
        TextView  txttitulo= (TextView) dialog.findViewById(R.id.textView4);

        txttitulo.setText(titulo);

        if (numero==1){
            btninternet.setEnabled(false);
        }else{
            btngps.setEnabled(false);
        }

        btninternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        btngps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // TYPE_APPLICATION_OVERLAY lets this dialog appear over other apps. It needs the "display
        // over other apps" permission that the nav_setting item asks for; without it the dialog
        // shows in this screen's own window.
        Window window = dialog.getWindow();
        // canDrawOverlays exists from API 23, and the only caller shown, onResume, reaches this
        // code on API 26 and later.
        if (android.provider.Settings.canDrawOverlays(this)) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }


        @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public Context getContext() {
        return this;
    }


}
