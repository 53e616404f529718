/*
 * Offer actions the view calls: send an offer, withdraw it, and release resources on destroy.
 */
package app.product.ditec.delfines_taxista.Oferta;

public interface OfertaPresenter {
    void aceptarpedido(String distancia, String precio, String tiempo, String socketiduser, String idrequest);
    void RetirarOferta(String socketiduser);
    void onDestroy();
}
