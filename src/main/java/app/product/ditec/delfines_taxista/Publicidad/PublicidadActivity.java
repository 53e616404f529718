/*
 * Shows the advertisement image supplied by App.getPublicidad(), then leaves through a one-shot
 * java.util.Timer task with zero delay. The task opens ActivityPermission on API 23+ or
 * LoginActivity below that, and finishes this activity.
 */
package app.product.ditec.delfines_taxista.Publicidad;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.Permission.ActivityPermission;
import app.product.ditec.delfines_taxista.R;

import java.util.Timer;
import java.util.TimerTask;

public class PublicidadActivity extends Activity {

    private ImageView publiimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitypublicidad);
        publiimg = (ImageView) findViewById(R.id.publicidadimg);
        // App.getPublicidad() must already hold an object with a drawable before this activity
        // starts, since its result is used without a check.
        publiimg.setImageDrawable(App.getPublicidad().getDrawable());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(PublicidadActivity.this, ActivityPermission.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent mainIntent = new Intent(PublicidadActivity.this, LoginActivity.class);
                    PublicidadActivity.this.startActivity(mainIntent);
                    PublicidadActivity.this.finish();
                }
            }
        };
        Timer timer = new Timer();
        // A delay of 0 runs the task as soon as possible on the Timer's own background thread, not
        // on the UI thread, so the image stays up only until that task has run.
        timer.schedule(task, 0);
    }
}
