/*
 * What the presenter needs from the offer screen: result callbacks and a Context.
 */
package app.product.ditec.delfines_taxista.Oferta;

import android.content.Context;

public interface OfertaView {
    void acceptoferta();
    void ofertarechazada(String emailuser);
    Context getContext();
}
