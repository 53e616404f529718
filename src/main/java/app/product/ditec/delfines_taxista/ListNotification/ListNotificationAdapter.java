/*
 * Binds each pending Request to a notification row showing customer name, origin, destination,
 * note, vehicle type, prices and distance. The row colour is chosen from the request's generado
 * and tipopeticion values. Rows whose type is neither reserva nor normal also get accept and
 * delete buttons and a price field with +/- buttons. The +/- handlers change the shown price, and
 * the accept handler opens ActivityOferta with the row's current texts and the Request itself.
 * Deletion goes through App.Removerequest followed by a data-set refresh. setData must be called
 * before the list first asks for getCount, since the backing list is only assigned there.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Oferta.ActivityOferta;
import app.product.ditec.delfines_taxista.R;

import java.util.ArrayList;

/**
 * Adaptador para la lista de notificaciones, extiende de BaseAdapter
 *
 */
public class ListNotificationAdapter extends BaseAdapter {

    /**
     * Null until setData is called, and stored by reference, so changes the caller makes to that
     * same list appear on the next refresh.
     */
    private ArrayList<Request> notifications;
    private LayoutInflater mLayoutInflater = (LayoutInflater) App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Holds the row being bound and is overwritten on every getView call, so click handlers must
     * not read this field later.
     */
    private ViewHolder holder;
    private ListNotificationView listNotificationView;
    Context ctx;

    public ListNotificationAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void setData(ArrayList<Request> notifications) {
        this.notifications = notifications;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }
    public ArrayList<Request> getData() {
        return this.notifications;
    }

    private class ViewHolder {
        private TextView txtListName;
        private TextView txtListRef;
        private TextView txtListAddress;
        private TextView txtListTo;
        private TextView txttipomovil;
        private TextView txtListPrice;
        private TextView txtListExactPrice;
        private TextView txtListDistance;
        LinearLayout llnotification;
        private ImageButton btnaceptar,btneliminar;
        private ImageView imgPromotion;
        private Button btnIncrementar;
        private Button btnDecrementar;
        EditText edtvalor;


    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        Log.i("miadapter", String.valueOf(this.getCount()));
        Log.i("miadapterapp", String.valueOf(App.getlistRequest().size()));
        Log.i("miadapterpos", String.valueOf(position));
        // When the list asks for a position past the end, for example after a delete shrank the
        // backing list, a refresh is requested and convertView is returned unchanged without
        // binding a row.
        if (position >= this.getCount()) {

            notifyDataSetChanged();

        } else {


                // A view is inflated only when the list has none to recycle. The ViewHolder stored
                // as its tag avoids repeating the fifteen findViewById lookups on reuse.
                if (convertView == null) {
                    holder = new ViewHolder();
                    view = mLayoutInflater.inflate(R.layout.notification, null);
                    holder.txtListName = (TextView) view.findViewById(R.id.txtListName);
                    holder.txtListRef = (TextView) view.findViewById(R.id.txtListRef);
                    holder.txtListAddress = (TextView) view.findViewById(R.id.txtListAddress);
                    holder.txtListTo = (TextView) view.findViewById(R.id.txtListTo);
                    holder.txttipomovil = (TextView) view.findViewById(R.id.txttipomovil);
                    holder.txtListPrice = (TextView) view.findViewById(R.id.txtListPrice);
                    holder.txtListExactPrice = (TextView) view.findViewById(R.id.txtListExactPrice);
                    holder.txtListDistance = (TextView) view.findViewById(R.id.txtListDistance);
                    holder.imgPromotion = (ImageView) view.findViewById(R.id.imgPromotion);
                    holder.llnotification = (LinearLayout) view.findViewById(R.id.llnotification);
                    holder.btnaceptar = (ImageButton) view.findViewById(R.id.buttonaceptar);
                    holder.btneliminar = (ImageButton) view.findViewById(R.id.buttoneliminar);
                    holder.btnDecrementar = (Button) view.findViewById(R.id.btnDecrementvalor);
                    holder.btnIncrementar = (Button) view.findViewById(R.id.btnIncrementvalor);
                    holder.edtvalor = (EditText) view.findViewById(R.id.txtvalor);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                String name = notifications.get(position).getCostumer().getName();
                String address = notifications.get(position).getAddress();
                String reference = notifications.get(position).getNote();
                String tipomovil = notifications.get(position).getTipomovil();
                String to = notifications.get(position).getTo();
                String price = notifications.get(position).getPrice();
                String exactprice = notifications.get(position).getExactPrice();
                String generado = notifications.get(position).getGenerado();
                final String tipopeticion = notifications.get(position).getTipopeticion();
                double distance = notifications.get(position).getDistance();
                holder.txtListName.setText(name);
                holder.txtListAddress.setText(address);
                holder.txtListRef.setText(reference);
                holder.txttipomovil.setText(tipomovil);
                holder.txtListTo.setText(to);
                holder.txtListPrice.setText(price);
                holder.txtListExactPrice.setText(exactprice);
                // The editable price and the exact-price text are reset from the Request on every
                // bind. A value changed with +/- is therefore lost once the row is rebound, for
                // example after scrolling away and back.
                holder.edtvalor.setText(notifications.get(position).getPrice());

                // generado sets the base colour: GOP and GOP1 get greenop and any other value gets
                // greenpas. generado and tipopeticion must be non-null for these equals calls.
                if (generado.equals("GOP") || generado.equals("GOP1")){
                    holder.llnotification.setBackgroundColor(ctx.getResources().getColor(R.color.greenop));
                }else{
                    holder.llnotification.setBackgroundColor(ctx.getResources().getColor(R.color.greenpas));
                }

                // reserva and normal requests are display only, and every other type shows the
                // offer controls. Each branch sets all five views, because a recycled row may
                // still carry the other state.
                if(tipopeticion.equals("reserva") || tipopeticion.equals("normal")){
                    holder.btnaceptar.setVisibility(View.GONE);
                    holder.btneliminar.setVisibility(View.GONE);
                    holder.edtvalor.setVisibility(View.GONE);
                    holder.btnIncrementar.setVisibility(View.GONE);
                    holder.btnDecrementar.setVisibility(View.GONE);


                }else{
                    holder.btnaceptar.setVisibility(View.VISIBLE);
                    holder.btneliminar.setVisibility(View.VISIBLE);
                    holder.edtvalor.setVisibility(View.VISIBLE);
                    holder.btnIncrementar.setVisibility(View.VISIBLE);
                    holder.btnDecrementar.setVisibility(View.VISIBLE);



                }

                // This runs after the generado colour is set, so a reserva always ends up
                // rojoclaro whatever its generado value.
                if(tipopeticion.equals("reserva")) {

                    holder.llnotification.setBackgroundColor(ctx.getResources().getColor(R.color.rojoclaro));
                }



                int exactpr = 1;
                // An exact price of "0" is shown as a grey "---" at size 14. Any other value keeps
                // the text set above and is drawn black at size 20. exactpr only feeds the log
                // line below.
                if ("0".equals(exactprice.toString())) {
                    holder.txtListExactPrice.setTextColor(Color.rgb(117, 117, 117));
                    holder.txtListExactPrice.setTextSize(14);
                    holder.txtListExactPrice.setText("---");


                    exactpr = 1;

                } else {
                    holder.txtListExactPrice.setTextColor(Color.BLACK);
                    holder.txtListExactPrice.setTextSize(20);


                    exactpr = 2;


                }

                Log.i("exactprice",exactprice);
                Log.i("exactprice", String.valueOf(exactpr));
                String distanceText = String.valueOf(distance);
                // The distance is cut to its first four characters, so 3.14159 shows as "3.14 KM".
                // Shorter strings such as 5.0 are kept whole, giving "5.0 KM".
                holder.txtListDistance.setText(distanceText.substring(0, Math.min(4, distanceText.length())) + " KM");

                // the listeners act on the views of this row, not on the last bound row
                final ViewHolder rowHolder = holder;

                // Sends the texts as currently shown, including a price changed with +/-.
                holder.btnaceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent actividadNueva = new Intent(ctx, ActivityOferta.class);
                        actividadNueva.putExtra("origen", rowHolder.txtListAddress.getText());
                        actividadNueva.putExtra("destino", rowHolder.txtListTo.getText());
                        actividadNueva.putExtra("ref", rowHolder.txtListRef.getText());
                        actividadNueva.putExtra("precio", rowHolder.txtListExactPrice.getText());
                        actividadNueva.putExtra("distance", rowHolder.txtListDistance.getText());
                        // The socket id and the Request are looked up in the list at click time,
                        // using the position captured when the row was bound.
                        actividadNueva.putExtra("socketiduser", notifications.get(position).getsocketiduser());
                        actividadNueva.putExtra("request", notifications.get(position));
                        ctx.startActivity(actividadNueva);
                        Log.i("testclic","se acepto");

                    }
                });
                holder.btneliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("testclic", String.valueOf(position));

                        // The row is removed through App by its position, and notifyDataSetChanged
                        // then asks the list to rebind from the current contents.
                        App.Removerequest(position);
                        notifyDataSetChanged();
                        Log.i("testclic","se elimino");

                    }
                });

                holder.btnDecrementar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Double valupdate = 0.0;
                    // Text that is not a number, empty included, leaves the price as it is.
                    Double val;
                    try {
                        val = Double.parseDouble(rowHolder.edtvalor.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // the price cannot go below the request's original price
                    if (val > Double.parseDouble(notifications.get(position).getPrice())) {

                        // With a request price of 10, a field showing 12.0 steps to 11.0 and then
                        // 10.0, after which further presses change nothing.
                        valupdate = val - 1;

                        // Both the editable field and the exact-price text receive the new value,
                        // so the accept handler sends it as "precio".
                        rowHolder.edtvalor.setText(valupdate.toString());
                        rowHolder.txtListExactPrice.setText(valupdate.toString());

                    }
                }

            });


                holder.btnIncrementar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Double valupdate = 0.0;
                    Double val;
                    try {
                        val = Double.parseDouble(rowHolder.edtvalor.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // No upper bound; 12.0 becomes "13.0". Text that is not a number, empty
                    // included, leaves the price as it is.
                    valupdate = val + 1;

                    // Double.toString always gives at least one decimal, so a hand-typed "12"
                    // comes back as "13.0".
                    rowHolder.edtvalor.setText(valupdate.toString());
                    rowHolder.txtListExactPrice.setText(valupdate.toString());

                }

            });

            }



        return view;
    }



    /**
     * getCount, getItem and getItemId all read the list passed to setData. Ids are plain
     * positions, so they do not stay stable across removals.
     */
    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
