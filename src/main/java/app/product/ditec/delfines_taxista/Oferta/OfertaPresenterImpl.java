/*
 * Mediates between the offer view and the socket interactor. View calls become JSON payloads for
 * the interactor, and interactor callbacks pass straight to the view. The driver's email is read
 * from stored preferences on each call.
 */
package app.product.ditec.delfines_taxista.Oferta;

import android.content.Context;
import android.util.Log;

import app.product.ditec.delfines_taxista.Model.TaxiDriver;

import org.json.JSONException;
import org.json.JSONObject;

public class OfertaPresenterImpl implements OfertaPresenter,OfertaFinishedListener{
    OfertaView ofertaView;
    OfertaInteractor interactor;
    Context ctx;

    public OfertaPresenterImpl(OfertaView ofertaView) {
        this.ofertaView = ofertaView;
        ctx = ofertaView.getContext();
        // Comes after ofertaView is set, because creating the interactor registers socket handlers
        // that call back into the view.
        interactor = new OfertaInteractorImpl(this);
    }

    @Override
    public void aceptarpedido(String distancia,String precio, String tiempo,String socketiduser,String idrequest) {
        // The server reads these keys: distancia, precio, tiempo, email_driver, socketiduser and
        // ide. All values are strings, and the email is "" when none is stored. JSONObject.put
        // with a null value removes the key, so a null id leaves it out.
        JSONObject unJsonData = new JSONObject();
        try {
            unJsonData.put("distancia", distancia);
            unJsonData.put("precio", precio);
            unJsonData.put("tiempo", tiempo);
            unJsonData.put("email_driver", TaxiDriver.loadEmail());
            unJsonData.put("socketiduser",socketiduser);
            unJsonData.put("ide",idrequest);
        } catch (JSONException e) {
            Log.e("JSONExceptionPresenter",e.toString());
        }
        interactor.aceptarpedido(unJsonData);
    }

    @Override
    public void acceptoferta() {
        ofertaView.acceptoferta();
    }

    @Override
    public void RetirarOferta(String socketiduser) {
        JSONObject unJsonData = new JSONObject();
        try {
            unJsonData.put("email_driver", TaxiDriver.loadEmail());
            unJsonData.put("socketiduser",socketiduser);
        } catch (JSONException e) {
            Log.e("JSONExceptionPresenter",e.toString());
        }
        interactor.RetirarOferta(unJsonData);
    }

    @Override
    public void onDestroy() {
        interactor.onDestroy();
    }

    @Override
    public void ofertarechazada(String emailuser) {
        ofertaView.ofertarechazada(emailuser);
    }
}
