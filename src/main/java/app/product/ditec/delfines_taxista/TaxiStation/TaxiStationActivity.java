/*
 * Shows a Google map for a taxi driver with live pins for taxis and for reported places, and lets
 * the driver report a place at the map's center. Pins come from two sources: REST fetches that run
 * once the map is ready, and socket events registered in onCreate. Every socket and HTTP callback
 * hands its JSON to the main looper, so the map and both marker lists are changed only on the main
 * thread. Taxi pins live in MARCADORES, keyed by email, and are redrawn in place on each update.
 * Place pins live in MarcaUbicaciones and are only ever added.
 */
package app.product.ditec.delfines_taxista.TaxiStation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.NotificationService;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.Validation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiStationActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener {

    private GoogleMap mapa;
    /**
     * Initial map center, read from shared preferences when the activity object is built; a
     * missing key gives 0 for that coordinate, so NotificationService.prefs must already be set up
     * by then.
     */
    private LatLng Tacna = new LatLng(NotificationService.prefs.getFloat("latitude_taxidriver",0f), NotificationService.prefs.getFloat("longitude_taxidriver",0f));
    LatLng myLocation;
    /**
     * Taxi pins whose ids are driver emails; buscarP finds the index by email, and
     * actualizarPosicion and removerPosicion act on that index.
     */
    ArrayList<cMarker> MARCADORES = new ArrayList<>();
    /**
     * Place pins drawn by nuevoMarcador, with titles made of type name and code.
     */
    ArrayList<cMarker> MarcaUbicaciones = new ArrayList<>();
    int CODE_RESPONSE=1;
    String tipoUbication;
    /**
     * Hold the type and center of the last fabmarker tap as strings, later sent as request fields.
     */
    String latitudeUbication;
    String longitudeUbication;
    TaxiDriver taxidriver;
    private Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxistation);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapa);
        mapFragment.getMapAsync(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_paradero);

        socket = App.getSocket();
        // Listeners are attached before connect, so events that arrive right after connecting are
        // already handled; the supervisor feed is registered only for supervisors.
        socket.on("ubicationalarma", ubicationalarma);
        if(TaxiDriver.loadIssupervisor())
            socket.on("ubicationsupervisor", ubicationsupervisor);
        socket.on("new ubication taxi",ubicationMarker);
        socket.connect();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Extras replace the stored driver position as the point onMapReady centers on; if an
            // extra is missing, the stored coordinate is kept as the default.
            Tacna = new LatLng(bundle.getDouble(
                    "latitude", Tacna.latitude),
                    bundle.getDouble("longitude", Tacna.longitude));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners that onCreate added to the app-wide socket.
        socket.off("ubicationalarma", ubicationalarma);
        socket.off("ubicationsupervisor", ubicationsupervisor);
        socket.off("new ubication taxi", ubicationMarker);
    }

    /**
     * Socket event for a taxi whose status changed. New emails get a pin colored by their status
     * flags (origen 0), and known emails have their pin moved and recolored.
     */
    private Emitter.Listener ubicationalarma = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("ubicationalarma","se ingreso al socket");
            final JSONObject jsonObject =(JSONObject) args[0];
            Log.i("datasocketalarm : ",jsonObject.toString());
            // Socket callbacks run off the main thread, and the map and MARCADORES may only be
            // touched on it, so the work is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int valor=buscarP(jsonObject);
                    if(valor==-1)
                        nuevoPosicion(jsonObject,0);
                    else
                        actualizarPosicion(valor,jsonObject);
                }
            });
        }
    };
    /**
     * Same upsert as ubicationalarma, but only for events whose grupodefecto equals this driver's
     * default group. A missing grupodefecto key is logged and the event is dropped.
     */
    private Emitter.Listener ubicationsupervisor = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("gruposuper","se ingreso a ubication supervisor");
            Log.i("gruposuper","nuestro grupo es: "+TaxiDriver.loadGroupdefault());
            final JSONObject jsonObject =(JSONObject) args[0];
            Log.i("gruposuper : ",jsonObject.toString());
            try {
                String grupo=jsonObject.getString("grupodefecto");
                if(TaxiDriver.loadGroupdefault().equals(grupo)){
                    Log.i("gruposuper","son iguales el grupo y el requerimiento");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int valor=buscarP(jsonObject);
                            if(valor==-1)
                                nuevoPosicion(jsonObject,0);
                            else
                                actualizarPosicion(valor,jsonObject);
                        }
                    });
                }
            }catch (JSONException e){
                Log.e("JSONExceptionNewpos", e.toString());
            }
        }
    };
    /**
     * Socket event for a newly reported place; it is drawn as a place pin on the main thread.
     */
    private Emitter.Listener ubicationMarker = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("ubicationalarma","se ingreso a ubication");
            final JSONObject jsonObject =(JSONObject) args[0];
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nuevoMarcador(jsonObject);
                }
            });
        }
    };
    /**
     * Draws one place pin from a JSON object with tipo, code, lat and lon. An object missing any
     * of these keys is logged and nothing is drawn.
     */
    void nuevoMarcador(JSONObject jsonObject){
        Log.i("ubicationalarma", "Nueva Posicion");
        // A socket event can come before onMapReady. It is dropped, since there is no map to draw
        // on yet, and onMapReady's buscarMarcas fetches every mark.
        if (mapa == null)
            return;
        try {

            int icono=0;
            String tipo="";
            // Type codes 1 to 4 choose their own icon and label, and any other number falls to
            // Apoyo; for example {"tipo":2,"code":"A7"} gives the traffic icon and the title
            // "Trafico A7".
            int Tipo=jsonObject.getInt("tipo");
            if(Tipo==1){
                icono = R.mipmap.ubicacionoperativo;
                tipo="Operativo";
            }else if(Tipo==2){
                icono = R.mipmap.ubicaciontrafico;
                tipo="Trafico";
            }else if(Tipo==3){
                icono = R.mipmap.ubicacionpersonal;
                tipo="Evento";
            }else if(Tipo==4){
                icono=R.mipmap.ubicacionmunicipio;
                tipo="Operativo Municipio";
            }else{
                icono=R.mipmap.ubicacionapoyo;
                tipo="Apoyo";
            }

            cMarker marca = new cMarker(mapa,tipo+" "+jsonObject.getString("code"),jsonObject.getDouble("lat"),jsonObject.getDouble("lon"));
            marca.dibujar(icono);
            MarcaUbicaciones.add(marca);
            Log.i("ubicationalarma", "try catch de dibujar");
        } catch (JSONException e) {
            Log.e("JSONExceptionRequest", e.toString());
        }
    }
    /**
     * Entry point for everything map-based: it stores the map, centers it on Tacna at zoom 16, and
     * only then starts both fetches, because their results need mapa to draw on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Seeds myLocation with the current target so fabmarker has a point to use; from then on
        // onCameraChange keeps it at the camera center.
        myLocation=mapa.getCameraPosition().target;
        mapa.setOnCameraChangeListener(this);
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(Tacna, 16.0f));


        // The my-location layer is turned on only when fine location is granted; without it the
        // map still works, just without that layer and these UI settings.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapa.setMyLocationEnabled(true);
            mapa.getUiSettings().setZoomControlsEnabled(false);
            mapa.getUiSettings().setCompassEnabled(true);

        }
        buscarMarcas();
        buscartaxialarm();

    }

    /**
     * Linear search of MARCADORES for the first pin whose id equals the object's email. It returns
     * -1 when none matches or when email is missing; for ids [a, b, c] and email b it returns 1.
     */
    int buscarP(JSONObject jsonObject){
        Log.i("valorindex5","Ingresamos a buscarP");
        int r=-1;
        try {
            Log.i("valorindex1",String.valueOf(r));
            int N=MARCADORES.size();
            Log.i("valorindexdeN",String.valueOf(N));
            for (int i=0;i<N;i++){
                if(MARCADORES.get(i).getIde().equals(jsonObject.getString("email"))){
                    r=i;
                    break;
                }
            }
        }catch (JSONException e){
            Log.e("JSONExceptionRequest", e.toString());
        }
        Log.i("valorindex2",String.valueOf(r));
        return r;
    }

    /**
     * Adds a taxi pin keyed by email from latitude and longitude. origen 0 picks the icon from the
     * status flags, and any other value always draws the panic icon.
     */
    void nuevoPosicion(JSONObject jsonObject, int origen){
        // Likewise dropped before onMapReady, whose buscartaxialarm fetches the taxis in alarm.
        if (mapa == null)
            return;
        if(origen==0){
            try {
                cMarker marcador = new cMarker(mapa,jsonObject.getString("email"),jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));
                // Flag order sets precedence: disconnected, then emergency, then inrequest, then
                // ocupado, else online. For example emergency true with ocupado true gives the
                // panic icon. If a flag is missing, the exception comes before dibujar, so nothing
                // is drawn or added.
                if (jsonObject.getBoolean("disconnected")){
                    marcador.dibujar(R.mipmap.taxidesconectado);
                }else{
                    if (jsonObject.getBoolean("emergency")){
                        marcador.dibujar(R.mipmap.taxipanico);
                    }else{
                        if (jsonObject.getBoolean("inrequest")){
                            marcador.dibujar(R.mipmap.taxionservice);
                        }else{
                            if (jsonObject.getBoolean("ocupado")){
                                marcador.dibujar(R.mipmap.taxiocupado);
                            }else{
                                marcador.dibujar(R.mipmap.taxionline);
                            }

                        }
                    }
                }
                MARCADORES.add(marcador);
                Log.i("ubicationalarma", "try catch de dibujar");
            } catch (JSONException e) {
                Log.e("JSONExceptionNewpos", e.toString());
            }
        }else{
            // The alarm list fetched by buscartaxialarm uses this branch, so a newly seen taxi
            // from it shows as panic without reading its flags.
            try {
                cMarker marcador = new cMarker(mapa,jsonObject.getString("email"),jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));
                marcador.dibujar(R.mipmap.taxipanico);
                MARCADORES.add(marcador);
                Log.i("ubicationalarma", "try catch de dibujar");
            } catch (JSONException e) {
                Log.e("JSONExceptionNewpos", e.toString());
            }
        }
    }
    /**
     * Redraws the pin at index r, which must come from buscarP, at the object's new position with
     * the same flag precedence as nuevoPosicion.
     */
    void actualizarPosicion(int r, JSONObject obj){
        try {
            // The old Marker is removed before dibujar makes a new one, since dibujar keeps only
            // the newest reference. If a flag key is missing, the old pin is already gone, no new
            // one is drawn, and the entry stays in MARCADORES.
            MARCADORES.get(r).remover();
            MARCADORES.get(r).update(obj.getDouble("latitude"),obj.getDouble("longitude"));
            if (obj.getBoolean("disconnected")){
                MARCADORES.get(r).dibujar(R.mipmap.taxidesconectado);
            }else{
                if (obj.getBoolean("emergency")){
                    MARCADORES.get(r).dibujar(R.mipmap.taxipanico);
                }else{
                    if (obj.getBoolean("inrequest")){
                        MARCADORES.get(r).dibujar(R.mipmap.taxionservice);
                    }else{
                        if (obj.getBoolean("ocupado")){
                            MARCADORES.get(r).dibujar(R.mipmap.taxiocupado);
                        }else{
                            MARCADORES.get(r).dibujar(R.mipmap.taxionline);
                        }

                    }
                }
            }
        }catch (JSONException e) {
            Log.e("JSONExceptionActPos", e.toString());
        }
    }

    /**
     * Takes the pin off the map and drops it from the list; r must be a valid index, and later
     * indices shift down by one.
     */
    void removerPosicion(int r){
        MARCADORES.get(r).remover();
        MARCADORES.remove(r);
    }

    /**
     * Click handler for the report buttons: the tapped view's tag gives the place type, and the
     * camera center, not the GPS fix, gives the position. For a center of (-18.0, -70.25) the body
     * carries "lat":"-18.0" and "lon":"-70.25" as strings.
     */
    public void fabmarker(View view) {
        // myLocation stays null until onMapReady, and until then a tap does nothing.
        if (myLocation == null)
            return;
        tipoUbication = view.getTag().toString();
        latitudeUbication=String.valueOf(myLocation.latitude);
        longitudeUbication=String.valueOf(myLocation.longitude);
        if(TaxiDriver.loadEmail().equals(null) || TaxiDriver.loadEmail().equals("")){
            Toast.makeText(this,"Taxista no identificado",Toast.LENGTH_SHORT).show();
        }else{
            JSONObject UbicationD= new JSONObject();
            try {
                UbicationD.put("code", TaxiDriver.loadEmail());
                UbicationD.put("lat", latitudeUbication);
                UbicationD.put("lon", longitudeUbication);
                UbicationD.put("tipo", tipoUbication);
            } catch(Exception e) {
                Log.e("JSONException", e.toString());
            }
            // Sent even if building the object failed part-way, with whatever fields were put.
            CreateUbication(UbicationD);
        }
    }

    /**
     * Keeps myLocation equal to the map center after each camera move, for fabmarker to read.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        myLocation=cameraPosition.target;
    }

    /**
     * Fetches the taxis in alarm once and upserts each through buscarP. New ones are drawn with
     * origen 1, and known ones are updated by their flags. When offline, nothing is fetched and
     * there is no retry.
     */
    public void buscartaxialarm(){
        Log.i("findalarma","se ingreso a buscartaxialarm");
        if (Validation.isOnline()) {
            OkHttpRequest okHttpRequest=new OkHttpRequest(App.getInstance().getString(R.string.My_URL)+App.getInstance().getString(R.string.buscartaxialarm));
            try {
                okHttpRequest.getNotParams(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("findalarma","fallo en pedir las ubicaciones");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.i("findalarma","se ingreso a onresponse");
                        // OkHttp calls onResponse off the main thread, so the body is read and
                        // parsed here, and only the map work is posted.
                        String myResponse = response.body().string();
                        try {
                            JSONArray Ubicaciones = new JSONArray(myResponse);
                            Log.i("ubicacionalarmas : ", Ubicaciones.toString());
                            if (Ubicaciones.length() != 0) {
                                for (int i = 0; i < Ubicaciones.length(); i++) {
                                    // Each element gets its own post. If getJSONObject fails
                                    // part-way, the loop stops, but elements already posted are
                                    // still drawn.
                                    final JSONObject objUbicacion = Ubicaciones.getJSONObject(i);
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int valor=buscarP(objUbicacion);
                                            if(valor==-1)
                                                nuevoPosicion(objUbicacion,1);
                                            else
                                                actualizarPosicion(valor,objUbicacion);
                                        }
                                    });
                                }
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("findnalarma","no hay ubicaciones");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.e("JSONExceptionRequest", e.toString());
                        }
                    }
                });
            }catch (IOException e) {
                Log.e("IOException_OkHttp", e.toString());
            }
        }
    }

    /**
     * Fetches all reported places once and draws each through nuevoMarcador on the main thread.
     * When offline, nothing is fetched; a non-array body is logged and nothing is drawn.
     */
    public void buscarMarcas(){
        if (Validation.isOnline()) {
            Log.i("marcaingreso","fallo en pedir las marcas");
            OkHttpRequest okHttpRequest=new OkHttpRequest(App.getInstance().getString(R.string.My_URL)+App.getInstance().getString(R.string.buscarmarcas));
            try {
                okHttpRequest.getNotParams(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("marcafallo","fallo en pedir las marcas");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.i("marcaingresoresponse","se ingreso");
                        String myResponse = response.body().string();
                        try {
                            JSONArray Ubicaciones = new JSONArray(myResponse);
                            Log.i("marcaresponse : ", Ubicaciones.toString());
                            if (Ubicaciones.length() != 0) {
                                for (int i = 0; i < Ubicaciones.length(); i++) {
                                    final JSONObject objUbicacion = Ubicaciones.getJSONObject(i);
                                    Log.i("marcasubi : ", objUbicacion.toString());
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("marcainsertando","fallo en pedir las marcas");
                                            nuevoMarcador(objUbicacion);
                                        }
                                    });
                                }
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("marcavacia","no hay ubicaciones");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.e("JSONExceptionmarcas", e.toString());
                        }
                    }
                });
            }catch (IOException e) {
                Log.e("IOException_OkHttp", e.toString());
            }
        }
    }

    /**
     * Posts a place report and tells the user the outcome with a toast on the main thread. A
     * network failure is only logged, with no toast.
     */
    public void CreateUbication(JSONObject ubication) {
        OkHttpRequest okHttpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.URL_CREATEUBICATION));
        try {
            okHttpRequest.post(ubication.toString(), new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("error","error");
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Log.i("RegisterIntec", response.body().string());
                    int code = response.code();
                    Log.i("R_Code", "" + code);
                    // 200 means saved and 503 means the server could not save; every other code
                    // asks the user to try again.
                    if (code == 200) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TaxiStationActivity.this, "Se guardo correctamente", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if (code==503) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TaxiStationActivity.this, "Ha ocurrido un error al guardar la ubicacion", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TaxiStationActivity.this, "Error vuelvalo a intentar", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            Log.e("RegisterokHttp", e.toString());
        }

    }



    /**
     * A map pin whose position and title are kept apart from the Marker, so the pin can be moved
     * with update and drawn again with dibujar.
     */
    public class cMarker{
        Marker marker;
        private GoogleMap map;
        private String id;
        private double lat;
        private double lon;

        /**
         * Only stores the values; nothing shows on the map until dibujar is called.
         */
        public cMarker(GoogleMap map,String id, double lat, double lon){
            this.map = map;
            this.id = id;
            this.lat = lat;
            this.lon = lon;
        }
        /**
         * Adds a new Marker at the stored position and keeps only that reference, so calling it
         * twice without remover leaves the older pin on the map out of reach.
         */
        public void dibujar(int icono){
            Log.i("ubicationalarma3","se dibujo");
            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(this.lat,this.lon))
                    .icon(BitmapDescriptorFactory.fromResource(icono))
                    .title(id)
            );
            // The map shows one info window at a time, so the title of the pin drawn last is the
            // one left open.
            marker.showInfoWindow();
        }

        /**
         * Must follow a dibujar call, because marker stays null until then.
         */
        public void remover(){
            marker.remove();
        }

        public String getIde(){
            return id;
        }
        /**
         * Changes only the stored position; the pin on the map moves after remover and a new
         * dibujar.
         */
        public void update(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }
}
