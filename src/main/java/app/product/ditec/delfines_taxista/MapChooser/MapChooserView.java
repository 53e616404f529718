/*
 * Contract for the map picker: confirm the chosen point, supply a Context.
 */
package app.product.ditec.delfines_taxista.MapChooser;

import android.content.Context;

public interface MapChooserView {
    void acceptPosition();
    Context getContext();
}
