/*
 * Binds pending requests to recycler rows, one row per Request in the list passed in. Each row
 * shows customer, route, prices and distance, and is colored from its generado and tipopeticion
 * values. Offer controls (accept, delete, price plus and minus) show only for types other than
 * "reserva" and "normal". Accepting opens ActivityOferta with the row's data, and deleting removes
 * the entry through App.Removerequest and rebinds. Tapping a "reserva" or "normal" row asks for
 * confirmation and then calls validateAcceptRequestadapter on the adapter's context, which must
 * implement ListNotificationView.
 */
package app.product.ditec.delfines_taxista.ListNotification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.product.ditec.delfines_taxista.App;
import app.product.ditec.delfines_taxista.Model.Request;
import app.product.ditec.delfines_taxista.Oferta.ActivityOferta;
import app.product.ditec.delfines_taxista.R;

import java.util.ArrayList;

public class ListNotificationRecyclerAdapter extends RecyclerView.Adapter<ListNotificationRecyclerAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater inflador;
    /**
     * The list reference passed in is kept, not copied, so getItemCount reads its size at each
     * call.
     */
    private ArrayList<Request> lista;

    public int getItemCount() {
        return lista.size();
    }

    public ListNotificationRecyclerAdapter(Context ctx, ArrayList<Request> lista) {
        context = ctx;
        this.lista = lista;
        inflador = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View vista = inflador.inflate(R.layout.notification, parent, false);
        return new ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        String name = lista.get(position).getCostumer().getName();
        String address = lista.get(position).getAddress();
        String reference = lista.get(position).getNote();
        String tipomovil = lista.get(position).getTipomovil();
        String to = lista.get(position).getTo();
        String price = lista.get(position).getPrice();
        String exactprice = lista.get(position).getExactPrice();
        String generado = lista.get(position).getGenerado();
        String tipopeticion = lista.get(position).getTipopeticion();
        double distance = lista.get(position).getDistance();

        holder.txtListName.setText(name);
        holder.txtListAddress.setText(address);
        holder.txtListRef.setText(reference);
        holder.txttipomovil.setText(tipomovil);
        holder.txtListTo.setText(to);
        holder.txtListPrice.setText(price);
        holder.txtListExactPrice.setText(exactprice);
        // The editable value starts at the request price, which is also the floor for the minus
        // button.
        holder.edtvalor.setText(lista.get(position).getPrice());
        // Row color precedence: greenop for "GOP" or "GOP1", otherwise greenpas. A "reserva" row
        // is then recolored rojoclaro below, whatever its generado value.
        if(generado.equals("GOP")|| generado.equals("GOP1")) {
            holder.llnotification.setBackgroundColor(context.getResources().getColor(R.color.greenop));
        }
        else
        {
            holder.llnotification.setBackgroundColor(context.getResources().getColor(R.color.greenpas));
        }

        // Both branches set visibility because holders are recycled; a row reused from an
        // offer-type request would otherwise keep the wrong controls. "reserva" and "normal" rows
        // are accepted by tapping the row instead.
        if(tipopeticion.equals("reserva") || tipopeticion.equals("normal")){
            holder.btnaceptar.setVisibility(View.GONE);
            holder.btneliminar.setVisibility(View.GONE);
            holder.edtvalor.setVisibility(View.GONE);
            holder.btnIncrementar.setVisibility(View.GONE);
            holder.btnDecrementar.setVisibility(View.GONE);
        }
        else
        {
            holder.btnaceptar.setVisibility(View.VISIBLE);
            holder.btneliminar.setVisibility(View.VISIBLE);
            holder.edtvalor.setVisibility(View.VISIBLE);
            holder.btnIncrementar.setVisibility(View.VISIBLE);
            holder.btnDecrementar.setVisibility(View.VISIBLE);
        }

        if (tipopeticion.equals("reserva")) {
            holder.llnotification.setBackgroundColor(context.getResources().getColor(R.color.rojoclaro));
        }

        // Both branches set color and size for the same recycling reason. A "0" exact price shows
        // "---"; otherwise the text set earlier stays.
        if("0".equals(exactprice.toString())){
            holder.txtListExactPrice.setTextColor(0xFF757575);
            holder.txtListExactPrice.setTextSize(14);
            holder.txtListExactPrice.setText("---");
        }
        else
        {
            holder.txtListExactPrice.setTextColor(Color.BLACK);
            holder.txtListExactPrice.setTextSize(20);
        }


        // The distance string is cut to four characters: 3.14159 shows "3.14 KM", 12.5 shows "12.5
        // KM", and 123.45 shows "123. KM".
        String distanceText = String.valueOf(distance);
        holder.txtListDistance.setText(distanceText.substring(0, Math.min(4, distanceText.length())) + " KM");
        holder.btnaceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners capture the position from bind time; this check skips the action
                // if the list has since shrunk below it.
                if (position < getItemCount()) {
                    Intent intent = new Intent(context, ActivityOferta.class);
                    intent.putExtra("origen", holder.txtListAddress.getText());
                    intent.putExtra("destino", holder.txtListTo.getText());
                    intent.putExtra("ref", holder.txtListRef.getText());
                    // Sends the displayed text, which may be a value raised with plus or minus, or
                    // "---".
                    intent.putExtra("precio", holder.txtListExactPrice.getText());
                    intent.putExtra("distance", holder.txtListDistance.getText());
                    intent.putExtra("socketiduser", lista.get(position).getsocketiduser());
                    intent.putExtra("request", lista.get(position));
                    context.startActivity(intent);
                }
            }
        });
        holder.btneliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(position < getItemCount())
                {
                    App.Removerequest(position);
                    // Rebinds every row so each listener captures its new position after the
                    // removal.
                    notifyDataSetChanged();
                }
            }
        });



        holder.btnDecrementar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(position < getItemCount()) {
                    // A field that holds no number, empty included, is left as it is.
                    Double txtvalor;
                    try {
                        txtvalor = Double.parseDouble(holder.edtvalor.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Lowers by 1 only while above the request price. With price "10": 11.0
                    // becomes 10.0, then further taps do nothing.
                    if (txtvalor > Double.parseDouble(lista.get(position).getPrice())) {
                        txtvalor--;
                        holder.edtvalor.setText(txtvalor.toString());
                        holder.txtListExactPrice.setText(txtvalor.toString());
                    }
                }
            }
        });

        holder.btnIncrementar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No upper bound and no position check; each tap adds 1, shown as "11.0" style
                // text. A field that holds no number, empty included, is left as it is.
                Double txtvalor;
                try {
                    txtvalor = Double.parseDouble(holder.edtvalor.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                txtvalor++;
                holder.edtvalor.setText(txtvalor.toString());
                holder.txtListExactPrice.setText(txtvalor.toString());
            }
        });

        // Only "reserva" and "normal" rows react to a row tap; other types are accepted through
        // the accept button.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(position < getItemCount()) {
                    Log.i("wilerror","position:" + position + " tamaño: " + getItemCount());
                    Request request = lista.get(position);
                    if(request.getTipopeticion().equals("reserva") || request.getTipopeticion().equals("normal"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle("Advertencia");
                        builder.setMessage("¿Desea realizar el pedido de : " + request.getCostumer().getName() + " ? ");
                        // Saying yes casts the adapter context to ListNotificationView; a context
                        // that does not implement it throws ClassCastException. Saying no only
                        // closes the dialog.
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((ListNotificationView) context).validateAcceptRequestadapter(request);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
                else
                {
                    Log.i("wilerror","Indexoutboundexception protegido position:" + position + " tamaño: " + getItemCount());
                }
            }
        });

    }

    /**
     * Looks up every row view once per inflated row, so binding only sets values and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtListName;
        private TextView txtListRef;
        private TextView txtListAddress;
        private TextView txtListTo;
        private TextView txttipomovil;
        private TextView txtListPrice;
        private TextView txtListExactPrice;
        private TextView txtListDistance;
        private ImageView imgPromotion;
        LinearLayout llnotification;
        private ImageButton btnaceptar;
        private ImageButton btneliminar;
        private Button btnDecrementar;
        private Button btnIncrementar;
        EditText edtvalor;

        ViewHolder(View itemView) {
            super(itemView);

            txtListName = (TextView) itemView.findViewById(R.id.txtListName);
            txtListRef = (TextView) itemView.findViewById(R.id.txtListRef);
            txtListAddress = (TextView) itemView.findViewById(R.id.txtListAddress);
            txtListTo = (TextView) itemView.findViewById(R.id.txtListTo);
            txttipomovil = (TextView) itemView.findViewById(R.id.txttipomovil);
            txtListPrice = (TextView) itemView.findViewById(R.id.txtListPrice);
            txtListExactPrice = (TextView) itemView.findViewById(R.id.txtListExactPrice);
            txtListDistance = (TextView) itemView.findViewById(R.id.txtListDistance);
            imgPromotion = (ImageView) itemView.findViewById(R.id.imgPromotion);
            llnotification = (LinearLayout) itemView.findViewById(R.id.llnotification);
            btnaceptar = (ImageButton) itemView.findViewById(R.id.buttonaceptar);
            btneliminar = (ImageButton) itemView.findViewById(R.id.buttoneliminar);

            btnDecrementar = (Button) itemView.findViewById(R.id.btnDecrementvalor);
            btnIncrementar = (Button) itemView.findViewById(R.id.btnIncrementvalor);
            edtvalor = (EditText) itemView.findViewById(R.id.txtvalor);
        }
    }
}
