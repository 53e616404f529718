/*
 * Shows the signed-in driver's account screen: name, email, balance, bonus, service count and a
 * sound on/off checkbox. onCreate binds the views, applies two asset fonts, and builds the
 * presenter and the reusable dialogs. It then calls presenter.validateGetData, which may fill name
 * and email at once from stored data and starts a network fetch whose results arrive through the
 * AccountView setters. A connection failure reaches showDialogInternetError, and this class's
 * onClick handles that dialog's positive button. The checkbox writes straight to Settings.
 */
package app.product.ditec.delfines_taxista.Account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.product.ditec.delfines_taxista.Model.Settings;
import app.product.ditec.delfines_taxista.R;

/**
 * Acts both as the presenter's view and as the click listener for the connection error dialog.
 */
public class AccountActivity extends AppCompatActivity implements AccountView, DialogInterface.OnClickListener{
    TextView txtNameAccount, txtEmailAccount, txtAvailableBalanceAccount, txtBono;
    TextView txtRunningCostAccount, txtTotalRacingAccount;
    TextView txtName, txtEmail, txtPhone;
    AlertDialog.Builder alertDialog;
    AccountPresenter presenter;
    ProgressDialog progressDialog;
    CheckBox chksonido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        txtNameAccount = (TextView) findViewById(R.id.txtNameAccount);
        txtEmailAccount = (TextView) findViewById(R.id.txtEmailAccount);
        txtAvailableBalanceAccount = (TextView) findViewById(R.id.txtBalanceAccount);
        txtBono = (TextView) findViewById(R.id.txtBono);
        txtRunningCostAccount = (TextView) findViewById(R.id.txtCostAccount);
        txtTotalRacingAccount = (TextView) findViewById(R.id.txtRacingAccount);

        txtName = (TextView) findViewById(R.id.txtName);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        chksonido = (CheckBox) findViewById(R.id.checksonido);

        // The theme must supply an action bar here; with only DISPLAY_SHOW_CUSTOM set, the logo
        // layout is shown in place of the title.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_logo_account);

        // Medium weight goes on the account summary fields, and the Black weight below goes on the
        // name, email and phone labels.
        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        txtNameAccount.setTypeface(font);
        txtEmailAccount.setTypeface(font);
        txtAvailableBalanceAccount.setTypeface(font);
        txtBono.setTypeface(font);

        Typeface font2 = Typeface.createFromAsset(getAssets(), "Roboto-Black.ttf");
        txtName.setTypeface(font2);
        txtEmail.setTypeface(font2);
        txtPhone.setTypeface(font2);

        // The presenter keeps this activity as its view, and its constructor creates the
        // interactor.
        presenter = new AccountPresenterImpl(this);

        // Built before validateGetData because, when offline, the interactor reports the error
        // synchronously during that call, so the builder must already exist. Not cancelable, so
        // only a button closes the dialog.
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obteniendo tus datos...");

        // Runs after every view and dialog field above is set, because the presenter may call the
        // setters right away.
        presenter.validateGetData();

        // Shows the stored sound preference; checkaudio writes it back when the box is tapped.
        chksonido.setChecked(Settings.getAudio());

    }

    @Override
    public void setName(String name) {
        txtNameAccount.setText(name);
        Log.i("nomei",name);
    }

    @Override
    public void setRunningCost(String runningCost) {
        txtRunningCostAccount.setText(runningCost);
    }

    @Override
    public void setTotalRunning(String totalRunning) {
        txtTotalRacingAccount.setText(totalRunning);
    }

    @Override
    public void setEmail(String email){
        txtEmailAccount.setText(email);
    }

    @Override
    public void setAvailableBalance(String availableBalance){
        // Concatenating with an empty string turns a null balance into the text "null".
        txtAvailableBalanceAccount.setText(""+availableBalance);

    }
    @Override
    public void setBono(String bono){
        txtBono.setText(bono);

    }



    @Override
    public void finishAccount() {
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
    public void showDialogInternetError() {
        // The builder is shared, so title, message and buttons are set again on each call. The
        // negative button has no listener and only closes the dialog.
        alertDialog.setTitle(getString(R.string.dialog_conection_title))
                .setMessage(getString(R.string.dialog_conection_message))
                .setPositiveButton(getString(R.string.settings_services), this)
                .setNegativeButton(getString(R.string.cancel_services), null)
                .show();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button, labelled with the settings string, opens the system wireless
        // settings; any other button does nothing.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                break;
            default:
                break;
        }
    }

    /**
     * Takes a View so its signature fits an XML onClick handler, and saves the checkbox state as
     * the audio setting.
     */
    public void checkaudio(View v) {
        Settings.setAudio(chksonido.isChecked());
    }

}
