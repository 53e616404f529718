/*
 * Lets the driver send a reply to the passenger and contact them by phone or SMS. Preset replies
 * carry their text in the clicked view's tag and free text comes from the edit field; both go to
 * the presenter's validateSendArrive. The presenter then drives this screen through MessageView: a
 * non-cancelable progress dialog while sending, and a toast or a connectivity dialog on failure.
 * Call and SMS use the number from Costumer.loadPhone and show a toast when the intent fails to
 * start.
 */
package app.product.ditec.delfines_taxista.Messages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.R;

public class MessageActivity extends AppCompatActivity implements MessageView{
    Request request;
    private EditText EdtMessage;
    Costumer costumer;
    MessagePresenter presenter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_message);
        // The presenter reads getContext at construction and builds the interactor, which may
        // connect the shared socket.
        presenter = new MessagePresenterImpl(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("Enviando respuesta al pasajero...");
        // Not cancelable, so back cannot close it mid-send; only hideProgress dismisses it.
        progressDialog.setCancelable(false);
        EdtMessage = (EditText) findViewById(R.id.edtmessageaki);
    }

    public void SendMessage(View view) {

        // The tag must be a String or this cast throws; its text is sent unchanged.
        String message = (String) view.getTag();
        presenter.validateSendArrive(message);

    }
    public void SendMessage2(View view) {

        // Empty input sends nothing and shows no progress; whitespace such as a single space is
        // not empty and is sent.
        if(!EdtMessage.getText().toString().equals("")){
            String message = EdtMessage.getText().toString();
            presenter.validateSendArrive(message);
        }

    }


    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void showDialogFailedSend() {
        Toast.makeText(this,"No se pudo enviar correctamente, intentelo nuevamente",Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void showDialogConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Activa los datos o WI-FI en la configuracion");
        builder.setTitle("Los datos estan desactivados");
        builder.setPositiveButton("Configuración",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system wireless settings so the driver can turn on data or
                        // Wi-Fi.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });

        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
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

    public void callUser(View v) {
        String phoneNumber = Costumer.loadPhone();
        // ACTION_CALL places the call without a dial confirmation step; the catch below turns a
        // launch failure, such as a missing call permission, into a toast.
        Intent phone_intent = new Intent(Intent.ACTION_CALL);
        phone_intent.setData(Uri.parse("tel:" + phoneNumber));
        phone_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(phone_intent);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo realizar la llamada", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSMS(View v) {
        // smsto opens a messaging app with the sms_body text prefilled, and the driver still sends
        // it there.
        Uri uri = Uri.parse("smsto:" + Costumer.loadPhone());
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "Por favor llamame");
        try {
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo enviar sms", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
