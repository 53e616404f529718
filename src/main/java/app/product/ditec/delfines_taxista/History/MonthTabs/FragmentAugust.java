/*
 * Fetches the stored driver's request history for month 8 and lists it. onCreateView inflates the
 * layout, fires an asynchronous GET and returns immediately. The response callback turns the JSON
 * array into Request objects, each with a nested Costumer, on the network thread. It then posts to
 * the main thread, where the records are given to HistoryAdapter and the adapter is attached to
 * the ListView.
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

public class FragmentAugust extends Fragment {

    /**
     * Fields rather than locals, so the callback can use them once onCreateView has returned.
     */
    View view;
    ListView lvAugust;
    HistoryAdapter historyAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_august, container, false);
        lvAugust = view.findViewById(R.id.lvAugust);
        historyAdapter = new HistoryAdapter(view.getContext());
        final String email = TaxiDriver.loadEmail();
        // The outer catch covers a NullPointerException raised while building the URL or starting
        // the request. In that case the empty layout is still returned.
        try {
            // The month is fixed at 8. Uri.encode percent-encodes the email, so characters such as
            // '@' or '+' survive inside the query string.
            OkHttpRequest okHttpRequest = new OkHttpRequest(getString(R.string.My_URL) + getString(R.string.gethistory1) + "?month=8&email="+Uri.encode(email));
            try {
                okHttpRequest.getNotParams(new Callback() {
                    // Failures are swallowed, so the ListView stays without an adapter and shows
                    // nothing.
                    @Override
                    public void onFailure(com.squareup.okhttp.Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            final List<Request> arrayRequest;
                            arrayRequest = new ArrayList<>();
                            // A body that is not a JSON array of objects throws JSONException, and
                            // no rows are shown for the month.
                            JSONArray jsonArray = new JSONArray(response.body().string());
                            for(int i = 0; i< jsonArray.length(); i++){
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                Request request = new Request();
                                request.setAddress(jsonObject.getString("address"));
                                request.setPromotion(jsonObject.getBoolean("promotion"));
                                // note and generado use optString, so a missing key gives ""
                                // instead of failing, and an empty generado later gets the
                                // greenpas row colour. address, promotion, date, name and phone
                                // still abort the whole month when absent.
                                request.setNote(jsonObject.optString("note"));
                                request.setGenerado(jsonObject.optString("generado"));

                                Calendar calendar = Helpers.formatDate(jsonObject.getString("date"));
                                request.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                                // Calendar.MONTH is zero-based, hence the +1. HOUR_OF_DAY is the 24-hour
                                // field, so 20:10 is stored as hour 20.
                                request.setMonth(calendar.get(Calendar.MONTH) + 1);
                                request.setYear(calendar.get(Calendar.YEAR));
                                request.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                                request.setMinute(calendar.get(Calendar.MINUTE));
                                Costumer costumer = new Costumer();
                                costumer.setName(jsonObject.getString("name"));
                                costumer.setPhone(jsonObject.getString("phone"));
                                request.setCostumer(costumer);
                                arrayRequest.add(request);
                            }
                            // The records are fully built before this point, and view updates must
                            // run on the main thread, so the work is posted to the main Looper.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Data is set before the adapter is attached, so the adapter
                                    // never counts a null list.
                                    historyAdapter.setData(arrayRequest);
                                    lvAugust.setAdapter(historyAdapter);

                                }
                            };
                            mainHandler.post(myRunnable);
                        }catch (JSONException ex){

                        }
                    }
                });
            } catch (IOException e) {

            }
        } catch (NullPointerException ex) {

        }
        return view;
    }
}
