package app.product.ditec.delfines_taxista.MapChooser;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Sits around the map view and sees each touch before the map does, keeping
 * MapChooserActivity.mMapIsTouched true while a finger is down.
 */
public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MapChooserActivity.mMapIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MapChooserActivity.mMapIsTouched = false;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
