/*
 * Lets the user pick a marker type and hands it back to the caller as the "tipo" extra, with
 * RESULT_OK.
 */
package app.product.ditec.delfines_taxista.DialogPersonal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;

public class DialogTipoMarcadorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_tipomarcador);
    }

    /**
     * Click handler that receives the tapped view. Its tag becomes the result, so the tag must be
     * a String, and a view without a tag returns null.
     */
    public void btntipomarcador(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("tipo", (String) view.getTag());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
