/*
 * Loads one month of request history for the stored driver email and shows it in a ListView.
 * onCreateView reads the month from the "someInt" argument, starts an asynchronous GET and returns
 * the still-empty layout at once. The callback parses the JSON array into Request and Costumer
 * objects on the network thread. It then posts to the main thread, which hands the list to
 * HistoryAdapter and attaches the adapter. A failure at any step leaves the list without an
 * adapter.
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

public class FragmentApril extends Fragment {

    /**
     * Views and adapter are fields so the network callback can still reach them after onCreateView
     * has returned.
     */
    View view;
    ListView lvApril;
    HistoryAdapter historyAdapter;
    /**
     * The month sent to the server. It stays 0 when the argument is missing.
     */
    int month = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_april, container, false);
        lvApril = view.findViewById(R.id.lvApril);
        historyAdapter = new HistoryAdapter(view.getContext());
        final String email = TaxiDriver.loadEmail();
        // If the fragment has no arguments, getArguments() returns null and the resulting
        // NullPointerException is caught by the outer handler. No request is made and the empty
        // layout is returned.
        month = getArguments().getInt("someInt", 0);
        try {
            // For month 4 the query ends in "?month=4&email=" followed by the stored email, encoded.
            String url = getString(R.string.My_URL) + getString(R.string.gethistory1) + "?month="+String.valueOf(month)+"&email="+Uri.encode(email);
            OkHttpRequest okHttpRequest = new OkHttpRequest(url);
            try {
                // The callback runs off the main thread, after the view has already been returned.
                okHttpRequest.getNotParams(new Callback() {
                    // A network failure does nothing here, so the list stays blank.
                    @Override
                    public void onFailure(com.squareup.okhttp.Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            final List<Request> arrayRequest;
                            arrayRequest = new ArrayList<>();
                            // The body must be a JSON array of objects. Anything else throws
                            // JSONException, and the whole month is dropped.
                            JSONArray jsonArray = new JSONArray(response.body().string());

                            for(int i = 0; i< jsonArray.length(); i++){
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                Request request = new Request();
                                // getString and getBoolean throw when a key is missing, so one
                                // record lacking address, promotion, note, generado, name or phone
                                // discards every record. getBoolean also accepts the strings
                                // "true" and "false".
                                request.setAddress(jsonObject.getString("address"));
                                request.setPromotion(jsonObject.getBoolean("promotion"));
                                request.setNote(jsonObject.getString("note"));
                                Calendar calendar = Helpers.formatDate(jsonObject.getString("date"));
                                request.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                                // Calendar.MONTH is zero-based, hence the +1. HOUR_OF_DAY is the 24-hour
                                // field, so 15:30 is stored as hour 15.
                                request.setMonth(calendar.get(Calendar.MONTH) + 1);
                                request.setYear(calendar.get(Calendar.YEAR));
                                request.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                                request.setMinute(calendar.get(Calendar.MINUTE));
                                request.setGenerado(jsonObject.getString("generado"));
                                Costumer costumer = new Costumer();
                                costumer.setName(jsonObject.getString("name"));
                                costumer.setPhone(jsonObject.getString("phone"));
                                request.setCostumer(costumer);
                                arrayRequest.add(request);
                            }
                            // The list is complete before this post. ListView and adapter changes
                            // must happen on the main thread, hence the Handler bound to the main
                            // Looper.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // setData runs before setAdapter, so getCount never sees a
                                    // null list.
                                    historyAdapter.setData(arrayRequest);
                                    lvApril.setAdapter(historyAdapter);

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
