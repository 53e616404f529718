/*
 * Lets the user pick a point on a map and hands it back to the calling activity. The chosen point
 * is the camera centre, which onCameraChange records on every move, and the Accept button returns
 * it as latitude and longitude extras with RESULT_OK. The map arrives through getMapAsync, while a
 * Google API client connected in onStart and disconnected in onStop supplies the last known fix
 * and then high-accuracy updates. Those fixes only move the camera, to zoom level 15. Location
 * callbacks can come before the map is ready, so adjustZoomMap ignores calls until onMapReady has
 * stored the map.
 */
package app.product.ditec.delfines_taxista.MapChooser;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapChooserActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener,MapChooserView,GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,LocationListener,GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener{
    /**
     * Interval values are milliseconds for LocationRequest: one update every 5000 ms, both
     * normally and at the fastest rate.
     */
    private static int UPDATE_INTERVAL=5000;
    private static int FATEST_INTERVAL=5000;
    /**
     * Smallest displacement in metres, so the fused provider skips fixes closer than 15 m to the
     * last one delivered.
     */
    private static int DISPLACEMENT=15;
    Button btnAccept;
    public static boolean mMapIsTouched = false;
    GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    GoogleMap googleMap;
    LatLng myLocation;
    /**
     * Counts handled location updates; only the zero case recentres, and it is never reset, so
     * after a stop and restart only onConnected recentres.
     */
    int countUpdate = 0;
    Marker marker;
    Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_chooser);
        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces all display flags, so only the custom logo view shows and the
        // title and home options are cleared.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_paradero);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);

        // onMapReady is called later on the main thread; until then googleMap stays null.
        supportMapFragment.getMapAsync(this);
        btnAccept = (Button) findViewById(R.id.btnAccept);

        // Location services and a Drive file scope are requested on one client, and connection
        // results come back to this activity's callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptPosition();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous; location work starts only in onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates are requested only after connecting, so removal and disconnect happen only in
        // that state.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    protected void startLocationUpdates() {
        // createLocationRequest must have run first; fixes are delivered to onLocationChanged on
        // this activity.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Only the first update recentres, so later fixes leave the camera where the user moved
        // it.
        if (countUpdate == 0) {
            adjustZoomMap(location.getLatitude(), location.getLongitude(), 15);
            countUpdate++;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns null when the provider holds no cached fix, handled below by
        // logging instead of centring.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // The request is built before startLocationUpdates reads mLocationRequest.
        createLocationRequest();
        startLocationUpdates();
        if (mLastLocation != null) {
            adjustZoomMap(mLastLocation.getLatitude(), mLastLocation.getLongitude(),15);
        } else {
            Log.i("LocationMapPresenter", "No se pudo obtener la localizacion");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (googleMap != null) {
            // Turns on the my-location layer, whose fix is read just below.
            googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMarkerDragListener(this);
            this.googleMap.setOnCameraChangeListener(this);
            // When the layer has no fix yet, centring is left to the location client.
            if (this.googleMap.getMyLocation() != null) {
                adjustZoomMap(this.googleMap.getMyLocation().getLatitude(), this.googleMap.getMyLocation().getLongitude(),15);
            }
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            this.googleMap.stopAnimation();

        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the click unconsumed, so the map's default marker behaviour would
        // run.
        return false;
    }

    /**
     * Does nothing before onMapReady, while googleMap is null; onMapReady centres the map itself
     * when the my-location layer already has a fix.
     */
    public void adjustZoomMap(Double latitud, Double longitud, int zoom) {
        if (googleMap == null)
            return;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(
                        latitud, longitud))
                .zoom(zoom).build();
        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera move, whether from a drag or from adjustZoomMap, overwrites the chosen
        // point with the new centre, so it follows the view rather than the device position.
        myLocation = cameraPosition.target;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void acceptPosition() {
        // myLocation stays null until the first camera change, and until then a tap does nothing.
        if (myLocation == null)
            return;
        Intent intent = new Intent();
        // Coordinates travel as double extras under the keys latitude and longitude, for the
        // caller's onActivityResult.
        intent.putExtra("latitude",myLocation.latitude);
        intent.putExtra("longitude",myLocation.longitude);
        setResult(RESULT_OK,intent);
        // finish closes the picker so the result reaches the calling activity.
        finish();
    }

    @Override
    public Context getContext() {
        // The activity itself is the Context the view contract asks for.
        return this;
    }
}
