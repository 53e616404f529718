/*
 * Splash screen that fills a progress bar over a two-second CountDownTimer ticking once per
 * second. The bar's maximum is seconds, and each tick sets the whole seconds elapsed. On finish it
 * opens ActivityPermission on API 23+ or LoginActivity below that, and finishes itself.
 */
package app.product.ditec.delfines_taxista.PreStart;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.Permission.ActivityPermission;
import app.product.ditec.delfines_taxista.R;

public class PreStart extends Activity {

    private ProgressBar progress;
    /**
     * milliseconds is computed once, at class load, from seconds, so a later change to the public
     * seconds alters progressMax but not the timer's length.
     */
    public static final int delay=2; //segundos
    public static int seconds=delay;
    public static final int milliseconds= seconds*1000;
    private ImageView publiimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prestart);
        progress = (ProgressBar)findViewById(R.id.progressBar);
        progress.setMax(progressMax());
        startAnimation();
    }

    public void startAnimation(){
        new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The first tick comes at about 2000 ms left, so the bar starts at 0 and reaches 1
                // after one second.
                progress.setProgress(segundosTranscurridos(millisUntilFinished));
            }
            @Override
            public void onFinish() {
                //Entra cuando termina...
                //Inicia la activity principal...
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // Runtime permissions exist only from API 23, so older versions skip the
                    // permission screen and go straight to login.
                    Intent intent = new Intent(PreStart.this, ActivityPermission.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent mainIntent = new Intent(PreStart.this, LoginActivity.class);
                    PreStart.this.startActivity(mainIntent);
                    PreStart.this.finish();
                }
                //terminate
                PreStart.this.finish();
            }
        }.start();
    }

    /**
     * Integer division floors partial seconds. For example, 1000 ms left gives (2000-1000)/1000 =
     * 1, and 1400 ms left gives 600/1000 = 0.
     */
    public int segundosTranscurridos(long millisUntilFinished){
        return (int) ((milliseconds-millisUntilFinished)/1000);
    }


    /**
     * The whole seconds of the timer, the most that segundosTranscurridos returns.
     */
    public int progressMax(){
        return seconds;
    }




}
