/*
 * Login screen that asks a LoginPresenterImpl whether a session already exists. If one does, it
 * opens ListNotificationActivity and finishes without building any UI. Otherwise it builds the
 * form, and onRegister passes the typed email and password to the presenter. The presenter then
 * drives this activity through the LoginView methods: progress, field errors, dialogs, and on
 * success navigateToMap followed by finishLogin.
 */
package app.product.ditec.delfines_taxista.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.product.ditec.delfines_taxista.AutoRegister.RegisterActivity;
import app.product.ditec.delfines_taxista.ListNotification.ListNotificationActivity;
import app.product.ditec.delfines_taxista.R;

public class LoginActivity extends Activity implements LoginView{

    Button btnLogin;
    EditText edtEmail,edtPassword;
    AlertDialog.Builder alertDialog;
    ProgressDialog progressDialog;
    LoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LoginPresenterImpl(this);
        // The dialogs and fields below are assigned only on this branch, so every LoginView method
        // that touches them needs the form to have been built.
        if(!presenter.validateSession()){
            setContentView(R.layout.activity_login);
            alertDialog = new AlertDialog.Builder(this);
            // This one builder is reused, so each showDialogErrorConnection call sets its title
            // and message again before showing it.
            alertDialog.setCancelable(false);
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.action_login));
            // With the dialog non-cancelable, back cannot close it; only hideProgress dismisses
            // it.
            progressDialog.setCancelable(false);
            btnLogin = (Button) findViewById(R.id.btnLogin);
            edtEmail = (EditText) findViewById(R.id.edtEmail);
            edtPassword = (EditText)  findViewById(R.id.edtPassword);
            // This replaces the field's whole input type: plain text, with no suggestions.
            edtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // createFromAsset fails at runtime if the font file is not in the app's assets.
            Typeface myFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
            edtEmail.setTypeface(myFont);
            edtPassword.setTypeface(myFont);
            Typeface myFont2 = Typeface.createFromAsset(getAssets(), "Roboto-Black.ttf");
            btnLogin.setTypeface(myFont2);
        } else {
            startActivity(new Intent(this, ListNotificationActivity.class));
            // Finishing here removes the login screen from the back stack, so back from the list
            // does not return to it.
            finish();
        }
    }

    public void startRegisterActivity(View view) {
        Intent mainIntent = new Intent(this, RegisterActivity.class);
        this.startActivity(mainIntent);
    }

    public void clickterminos(View view)
    {
        Uri uri = Uri.parse("http://terms.example/terminos");
        Intent linkterminos = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(linkterminos);
    }


    public void onRegister(View view) {
        // The raw field text is passed untrimmed, and no empty check happens here.
        presenter.validateCredentials(edtEmail.getText().toString(),
                edtPassword.getText().toString());
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void showDialogErrorConnection() {
        alertDialog.setTitle(getString(R.string.dialog_conection_title));
        alertDialog.setMessage(getString(R.string.dialog_conection_message))
                .setPositiveButton("Configuracion", (dialog, id) -> {
                }).setNegativeButton( getString(R.string.cancel_services), null);
        alertDialog.show();
    }

    @Override
    public void showDialogErrorLogin() {
        // A new builder is made on each call, unlike the shared alertDialog, so this message
        // cannot carry over a title from it.
        AlertDialog.Builder Dialogback = new AlertDialog.Builder(this);
        Dialogback.setMessage("No se pudo completar el inicio de sesión")
                .setCancelable(false)
                .setPositiveButton("Aceptar", null);
        Dialogback.show();
    }

    @Override
    public void showDialogErrorUserPass() {
        AlertDialog.Builder Dialogback = new AlertDialog.Builder(this);
        Dialogback.setMessage("Su usuario o contraseña es incorrecta")
                .setCancelable(false)
                .setPositiveButton("Aceptar", null);
        Dialogback.show();
    }

    @Override
    public void setEmailError() {
        edtEmail.setError("Ingrese un email");
    }

    @Override
    public void setPasswordError() {
        edtPassword.setError("Ingrese una contraseña");
    }

    @Override
    public void finishLogin() {
        // The presenter calls this after navigateToMap, so the next activity is started before
        // this one closes.
        finish();
    }

    @Override
    public Context getContextApp() {
        // Returns the application context, which outlives this activity.
        return getApplicationContext();
    }

    @Override
    public void showDialogSuccessLogin() {
        Toast toast = Toast.makeText(this,"Se inicio sesión correctamente", Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void navigateToMap() {
        // Does not finish this activity itself; finishLogin does that afterwards.
        startActivity(new Intent(this, ListNotificationActivity.class));
    }

}
