/*
 * Reads six text inputs, in a fixed order, into a JSON object keyed by KEYS. It stops at the first
 * blank input and passes the object on only when all six are filled. The inputs are looked up in
 * onCreate after setContentView, so next must not run before onCreate.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First registration step: the driver's data, handed to FotoRequisitoActivity as the JSON string
 * extra "ITEM_EXTRA".
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Parallel to fields: KEYS[i] is the JSON key for the text of fields[i], so both arrays must
     * keep the same order and length.
     */
    static final String[] KEYS = {"phone", "name", "lastname", "dni", "placa", "coduni"};
    EditText[] fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_autoregister);
        // This runs after setContentView, because findViewById returns null before the layout
        // exists. The order of the inputs here must match KEYS.
        fields = new EditText[]{findViewById(R.id.edtRegPhone), findViewById(R.id.edtRegName),
                findViewById(R.id.edtRegLastname), findViewById(R.id.edtRegDni),
                findViewById(R.id.edtRegPlaca), findViewById(R.id.edtRegCoduni)};
    }

    /**
     * Refuses an empty field with an error on it; otherwise opens the document step.
     */
    public void next(View view) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // The text is trimmed, so an input of only spaces counts as empty and stored
                // values carry no outer spaces. For example, " 987654321 " is sent as "987654321".
                String value = fields[i].getText().toString().trim();
                if (value.isEmpty()) {
                    fields[i].setError("Complete este dato");
                    fields[i].requestFocus();
                    // Only the first blank input in KEYS order is flagged and focused. The others
                    // are checked again on the next tap.
                    return;
                }
                data.put(KEYS[i], value);
            }
        } catch (JSONException e) {
            // On a JSON error nothing is shown and this screen stays open.
            return;
        }
        startActivity(new Intent(this, FotoRequisitoActivity.class).putExtra("ITEM_EXTRA", data.toString()));
        // Closing this screen means Back from the document step does not return to these inputs.
        finish();
    }
}
