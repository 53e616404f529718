/*
 * Application subclass that holds process-wide static state: the app instance used for resource
 * lookups, a Socket.IO client, an ad ImageView and a shared list of Request objects. onCreate must
 * run before the static getters return anything useful, since it sets the instance, the image and
 * the socket. sendmylocations reads the locations stored through MyLocations and emits them on the
 * socket under one of two event names, chosen by State.onTravel.
 */
package app.product.ditec.delfines_taxista;

import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import androidx.multidex.MultiDex;

import app.product.ditec.delfines_taxista.Model.MyLocations;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.State;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;

import org.json.JSONObject;

public class App extends Application {
    private static App mInstance;
    private static Socket mSocket;
    private static ImageView publicidad;
    private static ArrayList<Request> listRequests = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        mInstance = this;
        publicidad = new ImageView(this);
        try {
            mSocket = IO.socket(getString(R.string.My_URL) + getString(R.string.URLSOCKETTAXI));
        } catch (Exception e) {}
    }

    public static App getInstance(){
        return mInstance;
    }

    public static Socket getSocket() {
        return mSocket;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }



    public static ImageView getPublicidad() {
        return publicidad;
    }

    public static void setPublicidad(ImageView pub) {
        publicidad = pub;
    }

    /**
     * Returns the live list itself, so a change made by one caller is seen by every other user of
     * it.
     */
    public static ArrayList<Request> getlistRequest(){
        return listRequests;
    }
    public static void AddRequest(Request request){
        listRequests.add(request);
    }
    /**
     * set and remove take a list index and throw IndexOutOfBoundsException outside the range 0 to
     * size minus one.
     */
    public static void setrequest(int position, Request request){
        listRequests.set(position, request);
    }
    public static void Removerequest(int position){
        listRequests.remove(position);
    }
    public static void clearrequest(){
        listRequests.clear();
    }

    public static void clearmylocations()
    {
        MyLocations.cleanpositionrequest();
    }
    public static void addpositionrequest(JSONObject position)
    {
        MyLocations.savepositionrequest(position);
    }

    public static int countpositionrequest()
    {
        return MyLocations.countpositionrequest();
    }

    public static void sendmylocations(int velocity, Double latitud, Double longitud)
    {
        // The stored positions are turned into text and every double quote is removed; for example
        // ["a"] becomes [a].
        String locations = MyLocations.readpositionrequest().toString().replaceAll("\"","");
        // During a trip the event also carries velocity and the current latitude and longitude;
        // otherwise only driver email, request id and locations are sent. Both acknowledgement
        // callbacks ignore the reply.
        if (State.onTravel()){
            mSocket.emit("savemylocationstravel", TaxiDriver.loadEmail(), Request.loadId(), velocity, locations, latitud, longitud, new Ack() {
                @Override
                public void call(Object... args) {

                }
            });
        }else {
            mSocket.emit("savemylocationsaccept", TaxiDriver.loadEmail(), Request.loadId(), locations, new Ack() {
                @Override
                public void call(Object... args) {

                }
            });
        }
    }
}
