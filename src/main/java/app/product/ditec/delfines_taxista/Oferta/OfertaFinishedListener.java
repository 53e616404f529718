/*
 * Callbacks the interactor fires when the server accepts or rejects an offer.
 */
package app.product.ditec.delfines_taxista.Oferta;

public interface OfertaFinishedListener {

    void acceptoferta();

    void ofertarechazada(String emailuser);
}
