/*
 * A broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package app.product.ditec.delfines_taxista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
