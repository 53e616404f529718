/*
 * Sends offer and withdrawal payloads to the server and releases socket handlers in onDestroy.
 */
package app.product.ditec.delfines_taxista.Oferta;

import org.json.JSONObject;

public interface OfertaInteractor {
    void aceptarpedido(JSONObject infoOferta);
    void RetirarOferta(JSONObject infoOferta);
    void onDestroy();
}
