/*
 * Shows an alert naming the unit passed in the "email" extra and offers two exits: close the
 * screen, or open TaxiStationActivity and close this one. Nothing is returned to the caller.
 */
package app.product.ditec.delfines_taxista.DialogPersonal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.TaxiStation.TaxiStationActivity;

public class DialogPersonalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle         = getIntent().getExtras();
        final String email           = bundle.getString("email");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        TextView tv = findViewById(R.id.txtMessageDialogPersonal);
        // With an "email" extra of "U7" the text reads "La unidad U7 Solicita apoyo ". The value
        // is shown exactly as given, with no checks.
        tv.setText("La unidad " + email + " Solicita apoyo ");
        Button btnAceptar= findViewById(R.id.btndialogpersonal);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button btnIrUbicacion= findViewById(R.id.btnIrUbicacion);
        btnIrUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is used only to name the target class.
                // FLAG_ACTIVITY_NEW_TASK lets the station screen start in its own task. The
                // finish() that follows removes this dialog, so pressing back does not return to
                // it.
                Intent notifyIntent = new Intent();
                notifyIntent.setClass(getApplicationContext(), TaxiStationActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notifyIntent);
                finish();
            }
        });
    }

}
