/*
 * Fetches the driver's account data from the server over HTTP and hands it to the presenter. The
 * URL is built from two string resources plus the email as a query parameter, and the request only
 * starts when Validation.isOnline reports a connection. When offline, onInternetError is called
 * directly on the calling thread. OkHttp calls back on a worker thread, so each result is posted
 * to the main looper before it reaches the presenter. The presenter is cast to
 * OnAccountFinishedListener and must implement it.
 */
package app.product.ditec.delfines_taxista.Account;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;
import app.product.ditec.delfines_taxista.Validation;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInteractorImpl implements AccountInteractor {
    AccountPresenter presenter;

    public AccountInteractorImpl(AccountPresenter presenter){

        this.presenter = presenter;
    }

    @Override
    public void getDataTaxiDriver(String email) {
        OkHttpRequest okHttpRequest = new OkHttpRequest(App.getInstance().getString(R.string.My_URL) + App.getInstance().getString(R.string.GET_DATA_TAXIS) + "?email=" + Uri.encode(email));
        //Validate Connection Internet
        if (Validation.isOnline()) {
            try {
                okHttpRequest.getNotParams(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.i("AccountFailure", "Failure when get user data");
                        // Posting to the main looper lets the presenter touch views from inside
                        // the network callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((OnAccountFinishedListener) presenter).onInternetError();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.i("AccountAccept", "Get user data");
                        // The body is read as one string and parsed as a single JSON object. The
                        // status code is only logged; any body that parses with all six keys is
                        // treated as success.
                        String responseData = response.body().string();
                        Log.i("Response Body", responseData);
                        Log.i("GTDX_Code", response.code() + "");
                        final TaxiDriver taxiDriver = new TaxiDriver();
                        try {
                            // getString throws JSONException if any of the six keys is missing,
                            // which skips the post below, so the presenter gets no callback.
                            // Numeric values come back as their text.
                            JSONObject object = new JSONObject(responseData);
                            taxiDriver.setName(object.getString("first_name"));
                            taxiDriver.setLastname(object.getString("last_name"));
                            taxiDriver.setEmail(object.getString("email"));
                            taxiDriver.setCredit(object.getString("credit"));
                            taxiDriver.setBono(object.getString("bono"));
                            taxiDriver.setServices(object.getString("services_count"));
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((OnAccountFinishedListener) presenter).onSuccessGetUserData(taxiDriver);
                                }
                            });
                            Log.i("GDU_Account", object.toString());
                        } catch (JSONException e) {
                            Log.e("JSONArrayException", e.toString());
                        }
                    }
                });

            }catch (IOException e){
                Log.e("IOException",e.toString());
            }
        } else {
            ((OnAccountFinishedListener) presenter).onInternetError();
        }

    }
}
