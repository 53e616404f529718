/*
 * Shows the driver's March request history in a list. onCreateView inflates the layout, builds a
 * GET URL from two string resources plus month=3 and the stored driver email, and passes a
 * callback to OkHttpRequest. The callback parses the JSON array body into Request objects, each
 * with a Costumer. It then posts a Runnable to the main looper that hands the list to
 * HistoryAdapter and attaches it to the ListView. The view comes back before any data, and a
 * failed call or a parse error leaves the list empty.
 */
package app.product.ditec.delfines_taxista.History.MonthTabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.product.ditec.delfines_taxista.History.Helpers;
import app.product.ditec.delfines_taxista.History.HistoryAdapter;
import app.product.ditec.delfines_taxista.Model.Costumer;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Model.TaxiDriver;
import app.product.ditec.delfines_taxista.OkHttpRequest;
import app.product.ditec.delfines_taxista.R;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMarch extends Fragment {

    ListView lvMarch;
    View view;
    /**
     * Made once per onCreateView and captured by the Runnable, which fills this same instance.
     */
    HistoryAdapter historyAdapter;


    /**
     * A public no-argument constructor is what the framework uses to recreate a fragment, so it
     * must remain.
     */
    public FragmentMarch() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_march, container, false);
        lvMarch = view.findViewById(R.id.lvMarch);
        historyAdapter = new HistoryAdapter(view.getContext());


        String email = TaxiDriver.loadEmail();

        try {
            OkHttpRequest okHttpRequest;
            okHttpRequest = new OkHttpRequest(
                    getString(R.string.My_URL)
                            + getString(R.string.gethistory1) + "?month=3&email="+Uri.encode(email));
            try {
                okHttpRequest.getNotParams(new Callback() {
                    @Override
                    public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            final List<Request>arrayRequest = new ArrayList<>();
                            // The body is read in one go; anything other than a JSON array throws
                            // and is swallowed by the JSONException catch.
                            JSONArray requestsParams = new JSONArray(response.body().string());
                            Request request;
                            Costumer costumer;
                            // An empty array yields an empty list. A missing address, promotion,
                            // date, name or phone throws, and the post comes after the loop, so
                            // one bad entry drops the whole response.
                            for (int i = 0; i < requestsParams.length(); i++) {
                                JSONObject jsonObject = (JSONObject) requestsParams.get(i);
                                request = new Request();
                                request.setAddress(jsonObject.getString("address"));
                                request.setPromotion(jsonObject.getBoolean("promotion"));
                                // optString turns an absent note or generado into an empty string,
                                // so these keys are optional.
                                request.setNote(jsonObject.optString("note"));
                                request.setGenerado(jsonObject.optString("generado"));
                                Calendar date = Helpers.formatDate(jsonObject.getString("date"));
                                request.setDay(date.get(Calendar.DAY_OF_MONTH));
                                // Calendar.MONTH counts from 0, so a March date reads 2 and is
                                // stored as 3.
                                request.setMonth(date.get(Calendar.MONTH)+1);
                                request.setYear(date.get(Calendar.YEAR));
                                // HOUR_OF_DAY is the 24-hour field, 0 to 23: 14:30 is stored as 14.
                                request.setHour(date.get(Calendar.HOUR_OF_DAY));
                                request.setMinute(date.get(Calendar.MINUTE));
                                costumer = new Costumer();
                                costumer.setName(jsonObject.getString("name"));
                                costumer.setPhone(jsonObject.getString("phone"));
                                request.setCostumer(costumer);
                                arrayRequest.add(request);
                            }
                            // Android allows view changes only on the main thread, so they are
                            // posted there. Because onCreateView runs on that thread, the Runnable
                            // runs after the view is returned.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // setData precedes setAdapter so the ListView gets a filled
                                    // adapter when it is attached.
                                    historyAdapter.setData(arrayRequest);
                                    lvMarch.setAdapter(historyAdapter);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }catch (JSONException e){}
                    }
                });

            } catch (IOException e) {}

        }catch (NullPointerException e){

        }

        // Returned empty; a NullPointerException while building the request is swallowed above,
        // and the view is returned anyway.
        return view;
    }
}
