/*
 * Feeds a ListView with Request records, one row per record. Each row shows the customer name,
 * phone, promotion status, note, address and a formatted date, and its colour is chosen by the
 * record's generado value. setData must be called before the adapter is attached, because getCount
 * and getItem read the list without a null check. Rows are recycled through a ViewHolder stored as
 * the view's tag.
 */
package app.product.ditec.delfines_taxista.History;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.R;

import java.util.List;

public class HistoryAdapter extends BaseAdapter{
    private List<Request> history;
    Context ctx;
    /**
     * Holds the holder of the row being bound. It is overwritten on every getView call, so it is
     * meaningful only inside that call.
     */
    ViewHolder holder;


    private class ViewHolder{
        TextView txtListName;
        TextView txtListPromotion;
        TextView txtListPhone;
        TextView txtListAddress;
        TextView txtListDate;
        TextView txtminota;
        LinearLayout llhistory;
    }

    public HistoryAdapter(Context c){
        this.ctx = c;
    }

    public void setData(List<Request> data){
        this.history = data;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back through getTag, which avoids repeated findViewById calls.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_history, null);
            holder = new ViewHolder();
            holder.txtListName      = view.findViewById(R.id.txtListName);
            holder.txtListPromotion = view.findViewById(R.id.txtListPromotion);
            holder.txtListPhone     = view.findViewById(R.id.txtListPhone);
            holder.txtListAddress   = view.findViewById(R.id.txtListAddress);
            holder.txtminota        = view.findViewById(R.id.txtminota);
            holder.txtListDate      = view.findViewById(R.id.txtListDate);
            holder.llhistory        = view.findViewById(R.id.llhistory);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        Request request = history.get(i);
        holder.txtListName.setText(request.getCostumer().getName());
        holder.txtListPhone.setText(request.getCostumer().getPhone());
        holder.txtListPhone.setText(request.getCostumer().getPhone());
        holder.txtListPromotion.setText(request.getPromotion()?"Promocionado": "Sin promocion");
        holder.txtminota.setText(request.getNote());
        holder.txtListAddress.setText(request.getAddress());
        // The values "GOP" and "GOP1" get the greenop colour and any other value gets greenpas.
        // getGenerado must not return null here.
        if(request.getGenerado().equals("GOP") || request.getGenerado().equals("GOP1")){
            holder.llhistory.setBackgroundColor(ctx.getResources().getColor(R.color.greenop));
        }else {
            holder.llhistory.setBackgroundColor(ctx.getResources().getColor(R.color.greenpas));
        }
        String hour = "";
        String minute = "";
        // Values 0 to 9 get a leading zero, so hour 9 and minute 4 print as "09:04", while 15
        // stays "15". Negative values are printed as they are.
        if(request.getHour() >= 0 && request.getHour() < 10){
            hour = "0"+request.getHour();
        }else{
            hour = ""+request.getHour();
        }
        if(request.getMinute() >= 0 && request.getMinute() < 10){
            minute = "0"+request.getMinute();
        }else{
            minute = ""+request.getMinute();
        }
        // Day and month are not padded. Day 5, month 3, hour 9 and minute 4 give "5/3/", then the
        // year, then " 09:04".
        holder.txtListDate.setText(request.getDay() + "/" + request.getMonth() + "/" + request.getYear() + " " + hour + ":"+ minute);
        return view;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int i) {
        return history.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return i;
    }
}
