/*
 * Shows the logged-in driver's request history for month 9. It inflates a list and sends one GET
 * request whose query carries month=9 and the URL-encoded email from TaxiDriver.loadEmail(). The
 * JSON array reply is turned into Request objects, each with a Costumer, and handed to a
 * HistoryAdapter on the main thread. The network callback runs off the main thread, so only
 * parsing happens there, and the list view is touched only inside the posted Runnable. A failed
 * request or a malformed reply leaves the list without an adapter.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSeptember extends Fragment {

    HistoryAdapter historyAdapter;
    ListView lvSeptember;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_september, container, false);
        lvSeptember = (ListView) view.findViewById(R.id.lvSeptember);
        historyAdapter = new HistoryAdapter(view.getContext());
        final String email = TaxiDriver.loadEmail();
        try {
            // The request starts before onCreateView returns, so the reply may arrive after the
            // view is already shown. The email goes through Uri.encode so characters such as '@'
            // or '+' cannot break the query string.
            OkHttpRequest httpRequest = new OkHttpRequest(this.getString(R.string.My_URL) + this.getString(R.string.gethistory1) + "?month=9" + "&email=" + Uri.encode(email));
            httpRequest.getNotParams(new Callback() {
                @Override
                public void onFailure(com.squareup.okhttp.Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        final ArrayList<Request> arrayRequest = new ArrayList<>();
                        // A reply that is not a JSON array throws JSONException and ends the whole
                        // loop, so no rows are shown at all. So does any entry missing address,
                        // promotion, date, name or phone, since those are read with the throwing
                        // get calls. Note and generado use optString and fall back to an empty
                        // string when absent.
                        final JSONArray jsonArray = new JSONArray(response.body().string());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            Request request = new Request();
                            request.setAddress(jsonObject.getString("address"));
                            request.setPromotion(jsonObject.getBoolean("promotion"));
                            request.setNote(jsonObject.optString("note"));
                            request.setGenerado(jsonObject.optString("generado"));
                            Calendar date = Helpers.formatDate(jsonObject.getString("date"));
                            request.setDay(date.get(Calendar.DAY_OF_MONTH));
                            // Calendar.MONTH counts from 0, so a September date gives 8 and is
                            // stored as 9.
                            request.setMonth(date.get(Calendar.MONTH) + 1);
                            request.setYear(date.get(Calendar.YEAR));
                            // HOUR_OF_DAY is the 24-hour field (0 to 23), so 15:30 is stored as hour 15
                            // and minute 30.
                            request.setHour(date.get(Calendar.HOUR_OF_DAY));
                            request.setMinute(date.get(Calendar.MINUTE));
                            Costumer costumer = new Costumer();
                            costumer.setName(jsonObject.getString("name"));
                            costumer.setPhone(jsonObject.getString("phone"));
                            request.setCostumer(costumer);
                            arrayRequest.add(request);
                        }
                        // Posting to a Handler on the main looper moves the adapter update onto
                        // the UI thread, since list views may only be changed there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                historyAdapter.setData(arrayRequest);
                                lvSeptember.setAdapter(historyAdapter);
                            }
                        });
                    } catch (JSONException e) {

                    }
                }
            });
        } catch (IOException e) {

        } catch (NullPointerException e) {

        }

        return view;
    }


}
