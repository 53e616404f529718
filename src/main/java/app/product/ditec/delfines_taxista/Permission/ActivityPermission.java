/*
 * Walks the driver through a chain of runtime permissions and then opens LoginActivity. onCreate
 * checks location, phone, accounts and, on API 23–29, the overlay permission; if all are held it
 * calls arranque at once, otherwise a disclosure dialog starts the chain. Each step method checks
 * its permission and either calls the next step or asks through solicitarPermiso with a request
 * code, and onRequestPermissionsResult resumes the chain from that code. The order is location
 * (0), phone (1), storage (2, below API 33), accounts (3), notifications (4, API 33+), background
 * location (5, API 29+), overlay (API 23–29), then login. Settings screens return through
 * onActivityResult: 3333 restarts the activity and 1111 re-checks background location.
 */
package app.product.ditec.delfines_taxista.Permission;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.product.ditec.delfines_taxista.Login.LoginActivity;
import app.product.ditec.delfines_taxista.R;

/**
 * Holds no fields, so the chain's position is carried only by the pending request code, and every
 * step re-reads the grant state from the system rather than from remembered flags.
 */
public class ActivityPermission extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Only these three runtime permissions and the overlay are checked here; storage,
        // notifications and background location are not, so a device holding these four goes
        // straight to login.
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int phone=ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        int cuenta=ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);

        // The overlay test applies only from API 23 through 29 (M through Q); outside that range
        // this part of the condition is true without asking, matching the range superposicion
        // uses.
        if (fineLocation == PackageManager.PERMISSION_GRANTED &&
                phone == PackageManager.PERMISSION_GRANTED &&
                cuenta == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
              Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || Settings.canDrawOverlays(this))) {

             arranque();

         } else {

             // The dialog cannot be cancelled, so the chain starts only after the user presses Ok.
             AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPermission.this);
             builder.setTitle("Background Location Access");
             builder.setMessage("Esta aplicación recopila datos de ubicación para poder monitorearlo por " +
                     "seguridad de los conductores desde la central y apoyarlo, también para poderle enviar peticiones " +
                     "de servicios de la empresa, incluso cuando la aplicación está cerrada o no está en uso");
             builder.setCancelable(false);
             builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // After 2000 ms on the main thread, location is checked again: if it is now
                     // held the chain skips to the phone step, otherwise request 0 is made.
                     new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {

                             if (ContextCompat.checkSelfPermission(ActivityPermission.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                 permisotelefono();

                             } else {
                                 solicitarPermiso(Manifest.permission.ACCESS_FINE_LOCATION,
                                         "Sin el permiso de localización no podemos ubicarlo en el mapa.", 0);
                             }
                         }
                     }, 2000);
                 }
             });
             builder.show();
         }
    }

    /**
     * Background location step (code 5), reached only on API 29+. If it is already held, overlays
     * follow. Otherwise, when no rationale is due, an explanation dialog leads to request 5; when
     * one is due, the dialog opens this app's settings page with code 1111, and onActivityResult
     * re-checks this step on return.
     */
    void permisosegplano(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
             superposicion();
        }else{
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Esta app necesita el acceso a la localización en segundo plano");
                builder.setMessage((Html.fromHtml("Activa el acceso de la localizacion <b>todo el tiempo</b> para que puedas recibir solicitudes de servicios de tus clientes segun la proximidad a ellos, por eso es necesario que cambies tu configuracion a <b>Permitir siempre</b>")));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityPermission.this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 5);
                    }
                });
                builder.show();

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Estara funcionalmente limitada");
                builder.setMessage((Html.fromHtml("Al no tener el acceso a segundo plano esta aplicación no podra enviarte solicitudes de servicios haciendo no pudiendo interactuar con nuestros sistemas. Por favor ve a Configuracion -> Aplicaciones -> Permisos y activa la localizacion en segundo plano todo el tiempo")));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                "app.product.ditec.delfines_taxista", null);
                        intent.setData(uri);
                        startActivityForResult(intent,1111);

                    }
                });
                builder.show();

            }
        }
        
    }

    /**
     * Phone step (code 1). Once it is held, versions below API 33 go on to storage, while API 33+
     * skips storage and goes straight to accounts.
     */
    void permisotelefono() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permisoalmacenamiento();
            } else {
                permisocuenta();
            }
        } else {
            solicitarPermiso(Manifest.permission.CALL_PHONE,
                    "Sin el permiso de Telefono no podremos comunicarnos el .", 1);
        }

    }

    /**
     * Storage step (code 2), reached only below API 33; once it is held, accounts follow.
     */
    void permisoalmacenamiento() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //permisocontactos
            permisocuenta();

        } else {
            solicitarPermiso(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "Sin el permiso de Almacenamiento no podemos guardar el historial de carreras.", 2);
        }

    }


    /**
     * Accounts (code 3). When already granted, API 33+ moves to notifications, API 29–32 to
     * background location and lower versions straight to overlays, as the code 3 result handler
     * does.
     */
    void permisocuenta(){

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {

        // solicitud permiso de notificacion segun version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //permisonotification
                permisonotification();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permisosegplano();
            } else {
                superposicion();
            }


        } else {
            solicitarPermiso(Manifest.permission.GET_ACCOUNTS,
                    "Sin el permiso CONTACTOS no podemos comunicarnos .", 3);
        }

    }

    /**
     * Notifications (code 4), only reached on API 33+, where POST_NOTIFICATIONS exists. Background
     * location follows, as after a code 4 grant.
     */
    void permisonotification(){
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED){
            permisosegplano();
        }else{
            solicitarPermiso(Manifest.permission.POST_NOTIFICATIONS, "Sin el permiso de notificación no podrás ver nuestras alertas.",4);
        }
    }

    /**
     * Overlay step, the last in the chain. Only on API 23–29, and only while overlays are not
     * allowed, does it send the user to the system overlay screen with code 3333; every other case
     * ends in arranque and login.
     */
    void superposicion(){
           //solicitud permiso de superposicion para  dibujarse
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
              if (!Settings.canDrawOverlays(this)) {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle("Solicitud de permiso");
               builder.setMessage("Permita la superposicion de aplicaciones para mostrar notificaciones correctamente Activelo para continuar");
               builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Intent permiso = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                               Uri.parse("package:" + getPackageName()));
                       // No result is read from this screen; onActivityResult restarts the whole
                       // activity for 3333, so onCreate re-checks everything from the top.
                       startActivityForResult(permiso, 3333);
                   }
               });
               builder.show();
           }else{
            arranque();
        }
    } else {
        arranque();
    }
}

    /**
     * 3333 (the overlay screen or app settings after a permanent denial) finishes this instance
     * and starts a fresh one, so onCreate runs the checks again. 1111 (settings from the
     * background step) moves on to overlays if background location is now held, or repeats that
     * step otherwise. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (requestCode == 3333) {
             finish();
             Intent intent = new Intent(this, ActivityPermission.class);
             startActivity(intent);
         }
         if(requestCode == 1111){
           if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                   PackageManager.PERMISSION_GRANTED){

               superposicion();
           }else{
               permisosegplano();
           }
         }
    }

    /**
     * Finishes after starting login, so Back does not return to the permission screen.
     */
    void arranque(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * When the system reports that a rationale is due, meaning the user denied before without
     * choosing "don't ask again", the given text is shown first and Ok makes the request;
     * otherwise the request goes out directly. Either way, the answer arrives in
     * onRequestPermissionsResult under requestCode.
     */
    public void solicitarPermiso(final String permiso, String justificacion, final int requestCode) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permiso)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPermission.this);
            builder.setTitle("Solicitud de permiso");
            builder.setMessage(justificacion);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(ActivityPermission.this,
                            new String[]{permiso}, requestCode);

                }
            });
            builder.show();

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{permiso}, requestCode);

        }
    }


    /**
     * Each code is the step that was asked. An empty grantResults, as from an interrupted request,
     * counts as denied. A denial asks for the same permission again, so the chain only moves on
     * after a grant. A denial of codes 0–4 with no rationale due is one the system now gives at
     * once ("don't ask again"), so this app's settings page opens instead, and coming back (3333)
     * starts the chain again.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

        // The length check runs before permissions[0] is read, so an empty result never indexes
        // the array. Example: phone denied permanently gives code 1, one DENIED result and no
        // rationale, so settings open and the per-code retry below is skipped. Code 5 is excluded
        // here and falls to its own handler.
        if (requestCode < 5 && grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)), 3333);
            return;
        }

        // Codes 0–4 share one pattern: a grant calls the same next step as the matching step
        // method, and a denial asks again with the same code.
        if (requestCode == 0) {   //seleccion de location
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permisotelefono();

            } else
                solicitarPermiso(Manifest.permission.ACCESS_FINE_LOCATION, "Sin el permiso de localización no podemos ubicarlo en el Mapa.", 0);

        }

        if (requestCode == 1) {   //telefono
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same version split as permisotelefono, so the storage step never runs on API
                // 33+.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                 permisoalmacenamiento();
                }else{
                  permisocuenta();
                }
            } else
                solicitarPermiso(Manifest.permission.CALL_PHONE, "Sin el permiso de Telefono no podremos comunicarnos.", 1);

        }

        if (requestCode == 2) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                permisocuenta();

            } else
                solicitarPermiso(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Sin el permiso de Almacenamiento no podemos guardar el historial de carreras.", 2);

        }

        if (requestCode == 3) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Mirrors the branches of permisocuenta: notifications on API 33+, background
                // location on API 29–32, overlays below API 29.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
                  permisonotification();
                }else{
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
                    permisosegplano();
                    }else{
                       superposicion();
                    }

                }


            } else {
                solicitarPermiso(Manifest.permission.GET_ACCOUNTS, "Sin el permiso CONTACTOS no podemos comunicarnos .", 3);
            }
        }

        if (requestCode == 4) {

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Code 4 is only requested on API 33+, so this Q check always passes there and the
               // superposicion branch is not reached from here.
               if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q){
                permisosegplano();
                 }else{
                  superposicion();
                 }
            } else {
                solicitarPermiso(Manifest.permission.POST_NOTIFICATIONS, "Sin el permiso de Notificaciones no podrá ver nuestras alertas.",4);
            }
        }

        // A denial of code 5 goes back to permisosegplano, which then picks between the
        // explanation dialog and the settings page according to the rationale state.
        if (requestCode == 5) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                superposicion();

            } else {
                permisosegplano();
            }
        }
    }

}
