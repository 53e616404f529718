/*
 * Offer screen for one incoming ride request. It shows the origin, destination, reference, price
 * and distance from the launching Intent, lets the driver step the price and arrival time, and
 * sends the offer through OfertaPresenterImpl. After sending, a non-cancelable dialog waits until
 * the server reports acceptance, the customer rejects the offer, or the driver withdraws it. A
 * "finoferta" broadcast carrying this request's id closes the screen. onStart and onStop keep a
 * preference flag showing whether the screen is visible.
 */
package app.product.ditec.delfines_taxista.Oferta;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.R;

public class ActivityOferta extends AppCompatActivity implements OfertaView{
    TextView tvorigen,tvdestino,tvref,tvprecio,tvdistance;
    EditText edttiempo,edtprecio;
    OfertaPresenter presenter;
    String socketiduser;
    AlertDialog.Builder builder;
    AlertDialog alert;

    /**
     * The request arrives as an Intent extra; its id, customer and coordinates drive the close
     * check, the rejection matching and the map link.
     */
    public Request requestAccepted;

    /**
     * Closes the screen only when the "miide" extra is present and equals this request's id, so
     * the endings of other offers are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String id=intent.getStringExtra("miide");
            if (id != null) {
                finish(id);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oferta);

        presenter= new OfertaPresenterImpl(this);
        String origin = (String) getIntent().getExtras().get("origen");
        String destiny = (String) getIntent().getExtras().get("destino");
        String ref = (String) getIntent().getExtras().get("ref");
        String precio = (String) getIntent().getExtras().get("precio");
        String distancia = (String) getIntent().getExtras().get("distance");
        socketiduser =(String) getIntent().getExtras().get("socketiduser");
        requestAccepted = (Request) getIntent().getExtras().get("request");

        tvorigen=(TextView)findViewById(R.id.txtorigin);
        tvdestino=(TextView)findViewById(R.id.txtdestino);
        tvref=(TextView)findViewById(R.id.txtListRef);
        tvprecio=(TextView)findViewById(R.id.txtListExactPrice);
        tvdistance=(TextView)findViewById(R.id.txtListDistance);
        edttiempo=(EditText)findViewById(R.id.edttiempo);
        edtprecio=(EditText)findViewById(R.id.edtprecio);

        tvorigen.setText(origin);
        tvdestino.setText(destiny);
        tvref.setText(ref);
        tvprecio.setText(precio);
        tvdistance.setText(distancia);
        // The editable price starts at the request's price, and the step buttons parse it, so it
        // must hold a number.
        edtprecio.setText(precio);

        IntentFilter filters = new IntentFilter();
        filters.addAction("finoferta");

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // can't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver,filters,Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver,filters);
        }

        // The builder is kept because price changes rewrite its message; alert is rebuilt from it
        // when the offer is sent.
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Enviando Oferta");
        builder.setMessage("Estamos enviando su oferta de "+tvprecio.getText().toString()+" soles al cliente");

        builder.setPositiveButton("Retirar Oferta", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Withdrawing only emits to the server. The dialog closes because its button was
                // pressed, and the screen stays open.
                presenter.RetirarOferta(socketiduser);
            }
        });
        alert = builder.create();
    }

    /**
     * The receiver uses this overload. requestAccepted must be non-null here, and the call goes on
     * to the no-argument Activity.finish.
     */
    public void finish(String id){
        if(id.equals(requestAccepted.getId())){
            super.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Other code can read Settings.onActivityOferta to learn whether this screen is showing.
        Settings.setonActivityOferta(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Settings.setonActivityOferta(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onCreate took: the receiver, the presenter's socket handlers and the
        // dialog's window.
        unregisterReceiver(receiver);
        presenter.onDestroy();
        alert.dismiss();
    }

    @Override
    public void ofertarechazada(String emailuser){
        // The server event can concern another customer's offer, so only a matching email cancels
        // the dialog, and the screen stays open for a new offer.
        if(this.requestAccepted.getCostumer().getEmail().equals(emailuser)){
            alert.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }


    /**
     * this.finish() here is Activity.finish(), which closes the screen without the id check.
     */
    public void salirahora(View view){
        this.finish();
    }

    public void incrementprecio(View view){
        // For example, "12" becomes 13.0, shown as "13.0" in both the price label and the field.
        Double precio = Double.parseDouble(edtprecio.getText().toString());
        Double precio_up = precio+1;
        tvprecio.setText(precio_up.toString());
        edtprecio.setText(precio_up.toString());
        // Changing the builder leaves an already created alert untouched; the next aceptarpedido
        // rebuilds alert so the dialog shows this price.
        builder.setMessage("Estamos enviando su oferta de "+tvprecio.getText().toString()+" soles al cliente");
    }

    public void verrecorrido(View view){
        // Driving directions from the pickup point (latitude, longitude) to the destination
        // (latitudeB, longitudeB).
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin="+this.requestAccepted.getLatitude()+","+this.requestAccepted.getLongitude()+"&destination="+this.requestAccepted.getLatitudeB()+","+this.requestAccepted.getLongitudeB()+"&travelmode=driving");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Pinned to the Google Maps app; resolveActivity returns null when the app is missing, and
        // a toast is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }else{
            Toast.makeText(getContext(),"Maps no esta instalado",Toast.LENGTH_LONG).show();
        }
    }

    public void decrementprecio(View view){
        Double precio = Double.parseDouble(edtprecio.getText().toString());
        // The price can only go down while it is above the request's exact price. With an exact
        // price of "10", 12 steps to 11 and then 10, where it stops.
        if(precio>Double.parseDouble(this.requestAccepted.getExactPrice())){
            Double precio_down = precio-1;
            tvprecio.setText(precio_down.toString());
            edtprecio.setText(precio_down.toString());
            builder.setMessage("Estamos enviando su oferta de "+tvprecio.getText().toString()+" soles al cliente");
        }
    }

    public void incrementtiempo(View view){
        // For example, a time of 4 steps up to 7, 10 and so on. decrementtiempo subtracts 3 only
        // while the time is above 4, so 7 goes back to 4 and stays there.
        Integer tiempo = Integer.parseInt(edttiempo.getText().toString());
        Integer tiempo_up = tiempo+3;
        edttiempo.setText(tiempo_up.toString());
    }

    public void decrementtiempo(View view){
        Integer tiempo = Integer.parseInt(edttiempo.getText().toString());
        if(tiempo>4){
            Integer tiempo_down = tiempo-3;
            edttiempo.setText(tiempo_down.toString());
        }

    }

    public void aceptarpedido(View view){
        Log.i("socketiduser",socketiduser);

        // The request and customer are stored before the offer is sent, with both price fields
        // replaced by the price now shown. Coordinates are narrowed to float for storage.
        Request.saveAddress(this.requestAccepted.getAddress());
        Request.saveLatitude((float) this.requestAccepted.getLatitude());
        Request.saveLongitude((float) this.requestAccepted.getLongitude());
        Request.saveNote(this.requestAccepted.getNote());
        Request.saveTo(this.requestAccepted.getTo());
        Request.saveTipomovil(this.requestAccepted.getTipomovil());
        Request.savePrice(tvprecio.getText().toString());
        Request.saveExactPrice(tvprecio.getText().toString());
        this.requestAccepted.setExactPrice(tvprecio.getText().toString());
        this.requestAccepted.setPrice(tvprecio.getText().toString());
        Request.saveId(this.requestAccepted.getId());
        Request.saveTipopeticion(this.requestAccepted.getTipopeticion());
        Request.saveLatitudeB((float) this.requestAccepted.getLatitudeB());
        Request.saveLongitudeB((float) this.requestAccepted.getLongitudeB());

        Costumer.saveEmail(this.requestAccepted.getCostumer().getEmail());
        Costumer.saveLastName(this.requestAccepted.getCostumer().getLastname());
        Costumer.saveName(this.requestAccepted.getCostumer().getName());
        Costumer.savePhone(this.requestAccepted.getCostumer().getPhone());

        // The payload carries the shown distance, price and time, the user socket id and the
        // request id; the presenter adds the driver's email.
        presenter.aceptarpedido(tvdistance.getText().toString(),tvprecio.getText().toString(),edttiempo.getText().toString(),socketiduser,this.requestAccepted.getId());
        // Rebuilt here so the dialog's message carries the latest price set by the step buttons.
        alert=builder.create();
        alert.show();
    }

    // Swallow touches that fall outside the activity window
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getWindow().getDecorView();
        Rect rect = new Rect();
        v.getHitRect(rect);
        if(!rect.contains((int)ev.getX(), (int)ev.getY()))
        {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void acceptoferta() {
        Log.i("mioferta","oferta en actividad");
        Intent intent = new Intent();
        // This app's other components receive the accepted request through this "RESPONSE"
        // broadcast before the screen closes. It is limited to this package, as it carries the
        // customer's data.
        intent.setAction("RESPONSE").putExtra("type", "aceptooferta").putExtra("request",this.requestAccepted)
                .setPackage(getPackageName());
        sendBroadcast(intent);
        // Runs on the main thread, because the interactor posts this callback to the main looper.
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
