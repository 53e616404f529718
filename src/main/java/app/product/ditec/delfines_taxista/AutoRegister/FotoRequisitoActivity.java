/*
 * Guides a driver through photographing six required documents, uploading each photo to a Drive
 * folder made for the chosen Google account, then submitting the registration data. onCreate reads
 * the driver's fields from the ITEM_EXTRA JSON, loads the account name, refusal flag and folder id
 * from the "Preferencias" store, and either opens the account picker or builds the Drive service.
 * Account choice, consent and camera results all come back through onActivityResult, which stores
 * the account, retries or abandons folder creation, or marks a document and starts its upload.
 * Drive calls run on new threads, which post toasts and the progress dialog through two static
 * Handlers.
 */
package app.product.ditec.delfines_taxista.AutoRegister;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.R;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FotoRequisitoActivity extends  AppCompatActivity implements RegisterView{

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each
     * value must stay distinct.
     */
    static final int SOLICITUD_AUTORIZACION=2;
    static final int SOLICITUD_SELECCION_CUENTA=1;
    static final int SOLICITUD_SELECCIONAR_FOTOGRAFIA=3;
    static final int SOLICITUD_HACER_FOTOGRAFIA=4;


    ImageButton edit;
    Button check;

    /**
     * Static, so the worker threads share it; it is rebuilt in onCreate and again when an account
     * is picked.
     */
    static GoogleAccountCredential credencial;
    static Drive servicio;
    static String nombreCuenta;
    /**
     * Mirrors the "noAutoriza" preference: it becomes true once the user declines Drive consent,
     * and nothing here sets it back to false.
     */
    private Boolean noAutoriza=false;
    /**
     * Drive id of the driver's folder, the parent of every upload; the preference read in onCreate
     * replaces this empty string, and it stays null until a folder is created.
     */
    private String idCarpeta ="";
    ProgressDialog  progressDialog;
    /**
     * Both Handlers bind to the looper of the thread that loads the class, which for an activity
     * is the main thread, so worker threads can post UI work through them.
     */
    private static Handler manejador = new Handler();
    private static Handler carga = new Handler();
    /**
     * One shared dialog: mostrarCarga replaces it and ocultarCarga dismisses whichever one is
     * current, so every show needs a matching hide.
     */
    private static ProgressDialog dialogo;


    /**
     * Target file for the camera; it is also saved in the bundle so it survives while the camera
     * app is in front.
     */
    private static Uri uriFichero;
    AlertDialog.Builder alertDialog;
    RegisterPresenter presenter;
    JSONObject jsonParams;


    /**
     * Read from the ITEM_EXTRA JSON; phone is also part of the Drive folder name.
     */
    String phone,name,lastname,dni,placa,coduni;

    /**
     * Each document flag is 0 until its photo is taken, then 1, and AllPhoto is their sum; after
     * DNI and SOAT, for example, AllPhoto = 1+0+0+0+1+0 = 2. tag names the document whose photo is
     * pending.
     */
    int  AllPhoto, DNI=0, TARJETA=0, PERFIL=0, CARRO=0 , SOAT=0, LICENCIA=0 ;
    String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fotorequisito);

        // After a recreation, as while the camera is in front, the pending document, its file and
        // the flags come back from onSaveInstanceState.
        if (savedInstanceState != null) {
            tag = savedInstanceState.getString("tag");
            uriFichero = savedInstanceState.getParcelable("uriFichero");
            // Array order matches onSaveInstanceState: DNI, TARJETA, PERFIL, CARRO, SOAT,
            // LICENCIA.
            int[] fotos = savedInstanceState.getIntArray("fotos");
            DNI = fotos[0]; TARJETA = fotos[1]; PERFIL = fotos[2]; CARRO = fotos[3]; SOAT = fotos[4]; LICENCIA = fotos[5];
        }

        try {
            // A missing key throws JSONException; fields after it stay null, and only a stack
            // trace is printed.
            jsonParams = new JSONObject(getIntent().getStringExtra("ITEM_EXTRA"));
            phone = jsonParams.getString("phone");
            name = jsonParams.getString("name");
            lastname= jsonParams.getString("lastname");
            dni= jsonParams.getString("dni");
            placa= jsonParams.getString("placa");
            coduni= jsonParams.getString("coduni");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ActionBar actionBar = getSupportActionBar();
        // Replaces the title with the logo layout; this needs a theme that provides a support
        // action bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_autoregister);

        progressDialog = new ProgressDialog(FotoRequisitoActivity.this);
        alertDialog = new AlertDialog.Builder(FotoRequisitoActivity.this);
        presenter = new RegisterPresenterImpl(this);

        // Credential with full Drive scope; no account is selected until setSelectedAccountName
        // runs.
        credencial = GoogleAccountCredential .usingOAuth2(
                this, Arrays.asList(DriveScopes.DRIVE));

        // Recuperar datos de la preferencia
        SharedPreferences preferencias=getSharedPreferences( "Preferencias" , Context.MODE_PRIVATE);
        nombreCuenta =preferencias .getString( "nombreCuenta" , null);
        noAutoriza=preferencias .getBoolean( "noAutoriza" , false);
        idCarpeta=preferencias .getString( "idCarpeta" , null);


        // Without a stored account, folder creation waits for the picker result. With one, the
        // service is rebuilt here and the folder is created if no id is stored yet, as when an
        // earlier creation failed. After an earlier refusal, the stored account is reused and
        // folder creation is retried, which can raise the consent screen again.
        if(!noAutoriza) {
            if (nombreCuenta == null)
                PedirCredenciales();
            else {
                // Ya se seleccion la cuenta previamente
                credencial .setSelectedAccountName(nombreCuenta);
                servicio = obtenerServicioDrive( credencial);
                if (idCarpeta == null)
                    crearCarpetaEnDrive(nombreCuenta);
            }
        }
        else{
            credencial .setSelectedAccountName(nombreCuenta);
            servicio = obtenerServicioDrive( credencial);
            crearCarpetaEnDrive(nombreCuenta);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tag", tag);
        outState.putParcelable("uriFichero", uriFichero);
        // The order must match the reads in onCreate.
        outState.putIntArray("fotos", new int[]{DNI, TARJETA, PERFIL, CARRO, SOAT, LICENCIA});
    }

    private Drive obtenerServicioDrive (GoogleAccountCredential credencial) {
        // Every call through servicio goes to a root URL built by joining two string resources.
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credencial)
                .setRootUrl(getString(R.string.My_URL) + getString(R.string.URL_DRIVE))
                .build();
    }

    /**
     * Opens the account picker only when no account is known; the choice comes back as
     * SOLICITUD_SELECCION_CUENTA.
     */
    private void PedirCredenciales() {
        if (nombreCuenta == null) {
            Intent intent = credencial.newChooseAccountIntent( );
            startActivityForResult(intent, SOLICITUD_SELECCION_CUENTA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            // The picked account is saved in memory and in preferences before folder creation, so
            // later launches skip the picker; cancelling or returning no extras closes the screen.
            case SOLICITUD_SELECCION_CUENTA:
                if (resultCode == RESULT_OK && data != null &&
                        data .getExtras() != null) {
                    // Recuperar nombre de cuenta
                    nombreCuenta = data .getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    // A null name extra does nothing, and the screen stays open without a folder.
                    if (nombreCuenta != null) {

                        credencial .setSelectedAccountName(nombreCuenta);
                        servicio = obtenerServicioDrive( credencial);
                        // Almacenar nombre de cuenta en preferencias
                        SharedPreferences preferencias = getSharedPreferences( "Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias .edit();
                        editor .putString( "nombreCuenta", nombreCuenta);
                        editor .commit();
                        // Invocar al método para crear la carpeta en Drive
                        crearCarpetaEnDrive(nombreCuenta);
                    }
                }
                else
                {
                    Toast.makeText(this, "Sin ello no podemos proceder", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            // The consent screen raised by UserRecoverableAuthIOException returns here. On success
            // folder creation is retried, and it does no create when idCarpeta is already set.
            case SOLICITUD_AUTORIZACION:
                if (resultCode==RESULT_OK) {
                    // invocar al método para crear la carpeta en Drive
                    crearCarpetaEnDrive(nombreCuenta);
                }
                else {

                   // Stored so the next onCreate takes the refused branch and retries with the
                   // same account.
                   noAutoriza=true;
                   // almacenar noAutoriza en preferencias
                   SharedPreferences preferencias =getSharedPreferences( "Preferencias" , Context.MODE_PRIVATE);
                   SharedPreferences.Editor  editor =preferencias . edit();
                   editor. putBoolean( "noAutoriza" , true);
                   editor. commit();
                   mostrarMensaje(this , "El usuario no autoriza usar Google Drive" );
                   finish();
                }
                break;

            // A cancelled capture changes no flag or view and uploads nothing.
            case SOLICITUD_HACER_FOTOGRAFIA:

                if (resultCode == RESULT_OK) {

                    // tag must be non-null here, since a switch on a null String throws
                    // NullPointerException.
                    switch (tag) {
                        case "DNI":
                            // Shows the check mark and edit button on that document's row; each
                            // document has its own pair of view ids.
                            check = (Button) findViewById(R.id.check);
                            edit = (ImageButton)findViewById(R.id.editarfoto);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            DNI=1;
                            break;
                        case "TARJETA DE PROPIEDAD":
                            check =  findViewById(R.id.check0);
                            edit =  findViewById(R.id.editarfoto0);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            TARJETA=1;
                            break;
                        case "LICENCIA":
                            check =  findViewById(R.id.check1);
                            edit =  findViewById(R.id.editarfoto1);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            LICENCIA=1;
                            break;
                        case "SOAT":
                            check =  findViewById(R.id.check2);
                            edit =  findViewById(R.id.editarfoto2);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            SOAT=1;
                            break;
                        case "PERFIL":
                            check =  findViewById(R.id.check3);
                            edit =  findViewById(R.id.editarfoto3);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            PERFIL=1;
                            break;
                        case "CARRO":
                            check =  findViewById(R.id.check4);
                            edit =  findViewById(R.id.editarfoto4);

                            check.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.VISIBLE);
                            CARRO=1;
                            break;

                        // An unknown tag marks nothing, but the upload below still runs.
                        default:
                    }

                    // Retaking a document leaves its flag at 1, so the sum never passes 6.
                    AllPhoto =DNI+TARJETA+PERFIL+CARRO+SOAT+LICENCIA;
                    // Uploads the file just written at uriFichero; the upload itself does not use
                    // the view argument.
                    guardarFicheroEnDrive(findViewById(android.R.id.content));

                }
                break;
        }
    }

    /**
     * Forces AllPhoto to 6 whatever the flags say, adds the chosen account as "email", and passes
     * the whole JSON to the presenter.
     */
    public void VOLVER(View v){

        AllPhoto =6;

        try {
            jsonParams.put("email",nombreCuenta);
        } catch (Exception e) {
            Log.e("JSONException", e.toString());
        }
        presenter.Register(jsonParams);
    }

    /**
     * These RegisterView callbacks all reuse one AlertDialog.Builder, so each message replaces the
     * one before.
     */
    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void showDialogDNIError() {
        alertDialog.setMessage("El DNI ya se encuentra registrado").setPositiveButton("Aceptar", null).show();
    }

    @Override
    public void showDialogPhoneError() {
        alertDialog.setMessage("El teléfono ya se encuentra registrado").setPositiveButton("Aceptar", null).show();
    }

    @Override
    public void showDialogEmailError() {
        alertDialog.setMessage("La cuenta de correo ya se encuentra registrada").setPositiveButton("Aceptar", null).show();
    }

    @Override
    public void showDialogSuccess(String message) {
        // Only the success dialog closes the screen, when the user taps Aceptar; the error dialogs
        // just dismiss.
        alertDialog.setMessage(message).setPositiveButton("Aceptar", (dialog, which) -> finish()).show();
    }

    @Override
    public void showDialogError() {
        alertDialog.setMessage("No se pudo enviar su registro, inténtelo de nuevo").setPositiveButton("Aceptar", null).show();
    }




    /**
     * Callable from any thread, because the toast is posted to manejador and shown on its thread.
     */
    static void mostrarMensaje (final Context context, final String mensaje) {

        manejador .post( new Runnable() {
            @Override
            public void run() {

                Toast.makeText(context, mensaje, Toast. LENGTH_SHORT) .show();
            }
        });
    }

    /**
     * Builds a fresh ProgressDialog on the handler's thread; it is static so the worker threads
     * can call it.
     */
    static void mostrarCarga (final Context context, final String mensaje) {

        carga .post( new Runnable() {
            @Override
            public void run() {

                dialogo = new ProgressDialog( context);
                dialogo .setMessage(mensaje);
                dialogo .show();
            }
        });

    }

    /**
     * The dismiss goes to the same handler as the show, so it runs after any show posted before
     * it.
     */
    static  void ocultarCarga (final Context context) {

        carga .post( new Runnable() {
            @Override
            public void run() {

                dialogo .dismiss();
            }
        });

    }

    /**
     * Runs on a new thread because the Drive call blocks. Only when idCarpeta is null does it
     * create a folder named "<account> <phone>", for example "cuenta 999", and store its id in
     * memory and preferences as the parent for uploads.
     */
    private  void crearCarpetaEnDrive (final String nombreCarpeta) {

        Thread hilo = new Thread( new Runnable() {

            @Override
            public void run() {

                try {

                    // Mostrar mensaje
                    mostrarCarga(FotoRequisitoActivity.this, "Creando carpeta...");

                    if (idCarpeta==null)
                    {
                        File metadatosFichero = new File();

                        metadatosFichero.setName(nombreCarpeta+" "+phone);
                        metadatosFichero.setMimeType("application/vnd.google-apps.folder");
                        // The new folder always goes under this one fixed parent.
                        metadatosFichero.setParents(Collections.singletonList("1zStMfw2TmyoZy4_DRUBBEZMa08ivH6M4"));

                        File resultado = servicio .files().create(metadatosFichero)
                                .setFields( "id")
                                .execute();
                        // With setFields("id"), the response carries only the id.
                        if (resultado .getId() != null) {
                            SharedPreferences preferencias = getSharedPreferences( "Preferencias", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferencias .edit();
                            editor .putString( "idCarpeta", resultado .getId());
                            editor .commit();
                            idCarpeta =resultado .getId();
                            mostrarMensaje(FotoRequisitoActivity.this , "¡Carpeta creada!");
                        }
                    }
                    // Ocultar mensaje
                    ocultarCarga(FotoRequisitoActivity.this);

                }
                catch (UserRecoverableAuthIOException e) {
                    // Hides the dialog, then starts the consent screen from this worker thread;
                    // its result returns as SOLICITUD_AUTORIZACION.
                    ocultarCarga(FotoRequisitoActivity.this);
                    startActivityForResult(e.getIntent(), SOLICITUD_AUTORIZACION);
                }
                catch (IOException e) {
                    // Other I/O errors leave idCarpeta null, so a later launch tries the creation
                    // again.
                    mostrarMensaje(FotoRequisitoActivity.this, "Error;" + e.getMessage());
                    ocultarCarga(FotoRequisitoActivity.this);
                    e. printStackTrace();
                }

            } }); hilo. start();
    }

    /**
     * Click handler for each document's camera button. The view's tag names the document and goes
     * into the file name, so "SOAT" gives "IMG_SOAT" plus a yyyyMMdd_HHmmss stamp plus ".jpg".
     */
    public void EnviarFoto (View v) {

        // Ruta de la carpeta pública de imágenes
        String rutaCarpeta = Environment.getExternalStoragePublicDirectory(Environment. DIRECTORY_PICTURES). getPath();

        // Crear nombre de la imagen
        String marcaTiempo = new SimpleDateFormat( "yyyyMMdd_HHmmss",
                Locale. ENGLISH).format( new Date());
        String nombreImagen = "IMG_"+v.getTag()+marcaTiempo+".jpg";

        // Crear objeto Uri desde un objeto File
        String pathArchivo = rutaCarpeta +java.io.File. separator
                +nombreImagen;
        // A file: URI in the public Pictures directory, where the camera app writes the full
        // image.
        uriFichero = Uri.fromFile(new java.io.File(pathArchivo));

        // Solicitar hacer fotografía invocando a la cámara
        Intent intentHacerFotografia = new Intent(
                MediaStore .ACTION_IMAGE_CAPTURE);
        intentHacerFotografia .putExtra( MediaStore .EXTRA_OUTPUT, uriFichero);

        // Kept so onActivityResult knows which document the photo belongs to.
        tag=(String) v.getTag();
        startActivityForResult(intentHacerFotografia, SOLICITUD_HACER_FOTOGRAFIA);
    }

    /**
     * Uploads the file at uriFichero in the background as image/jpeg, under its device name, into
     * idCarpeta. This needs servicio built and idCarpeta set, which the account and folder steps
     * provide.
     */
    private void guardarFicheroEnDrive (final View v) {
        Thread hilo = new Thread( new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Mostrar mensaje
                    mostrarCarga(FotoRequisitoActivity.this, "Subiendo imagen...");

                    // Obtener el fichero cuyo uri se especificó en el extra MediaStore.EXTRA_OUTPUT
                    java.io.File fichero = new java.io.File(uriFichero.getPath());

                    // Especificar el tipo MIME del fichero e invocar al método que crea el contenido
                    FileContent mediaContent = new FileContent( "image/jpeg", fichero);

                    // Crear un objeto File con los metadatos del fichero
                    File metadatosFichero = new File();
                    metadatosFichero.setName(fichero.getName());
                    metadatosFichero.setMimeType( "image/jpeg");
                    metadatosFichero.setParents(Collections.singletonList(idCarpeta));

                    File resultado = servicio .files() .create(metadatosFichero, mediaContent)
                            .setFields( "id")
                            .execute();

                    // The document flag was set before this thread started, so it stays 1 whether
                    // or not the upload succeeds.
                    if (resultado.getId() != null) {

                        mostrarMensaje(FotoRequisitoActivity.this, "¡Foto subida!");
                    }

                    // Ocultar mensaje
                    ocultarCarga(FotoRequisitoActivity.this);
                }
                catch (UserRecoverableAuthIOException e) {

                    ocultarCarga(FotoRequisitoActivity.this);
                    // Consent goes through SOLICITUD_AUTORIZACION, whose success only retries
                    // folder creation; the photo is not uploaded again.
                    startActivityForResult(e.getIntent(), SOLICITUD_AUTORIZACION);
                }
                catch (IOException e) {

                    mostrarMensaje(FotoRequisitoActivity.this , "Error;" + e.getMessage());
                    ocultarCarga(FotoRequisitoActivity. this);
                    e. printStackTrace();
                }
            }
        }); hilo. start();
    }


}
