/*
 * Screen where the driver reads the last stored message and types a reply to send. onCreate builds
 * the progress dialog and the presenter. A send passes non-empty text to the presenter, which
 * calls back showProgress, hideProgress and the failure or connection dialogs. onResume refreshes
 * the received text from Mensaje's stored value each time the screen returns to the foreground.
 */
package app.product.ditec.delfines_taxista.MessagesCentral;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.Model.Mensaje;
import app.product.ditec.delfines_taxista.R;

public class MessagesCentralActivity extends AppCompatActivity implements MessageCentralView{

    private ProgressDialog progressDialog;
    private EditText EdtMessage;
    private EditText EdtMessageCentral;
    MessagesCentralPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_central);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_message);

        // Built before the presenter so it already exists when showProgress is first called. It is
        // non-cancelable, so the user cannot dismiss it while a send is pending.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("Enviando respuesta al pasajero...");
        progressDialog.setCancelable(false);

        // Creating the presenter also creates its interactor, which connects the socket if it is
        // not already connected.
        presenter = new MessagesCentralPresenterImpl(this);

        EdtMessage = (EditText) findViewById(R.id.edtmensajecentral);

        EdtMessageCentral = (EditText) findViewById(R.id.smsrecibido);
    }


    /**
     * Takes a View so it can serve as a click handler. Only an exactly empty string is skipped;
     * text made only of spaces is still sent.
     */
    public void SendMessage2(View view) {
        if(!EdtMessage.getText().toString().equals("")) {
            presenter.validateSendMessage(EdtMessage.getText().toString());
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
        // The positive button opens the system wireless settings; the negative button and a cancel
        // only close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Activa los datos o WI-FI en la configuracion");
        builder.setTitle("Los datos estan desactivados");
        builder.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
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

        // Reloaded on every resume so that a message stored while the screen was away is shown.
        // The field shows an empty string if nothing was ever stored.
        EdtMessageCentral.setText(Mensaje.getMensaje());
    }

    @Override
    public Context getContext(){
        return this;
    }
}
