/*
 * Displays an advertising image. The image kept in App is shown at once, a fresh copy is then
 * downloaded over it, and this screen's ImageView is handed back to App for the next opening. The
 * single button only closes the screen.
 */
package app.product.ditec.delfines_taxista.DialogPersonal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class DialogPublicidadActivity extends AppCompatActivity {

    private ImageView publiimg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_publicidad);

        publiimg = findViewById(R.id.publicidadimg);
        // Showing the stored drawable first gives the placeholder call below a picture to reuse,
        // so the old image stays visible while the download runs.
        publiimg.setImageDrawable(App.getPublicidad().getDrawable());
        // Both policies are NO_CACHE, so every opening downloads the image again instead of
        // reusing a memory or HTTP-cached copy.
        Picasso.with(this)
                .load(getString(R.string.My_URL) + getString(R.string.URL_PUBLICIDAD))
                .placeholder(publiimg.getDrawable())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(publiimg);
        // Picasso loads asynchronously, so at this moment the view still holds the placeholder.
        App.setPublicidad(publiimg);

        Button btnAceptar= findViewById(R.id.btndialogpersonal);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
