package app.product.ditec.delfines_taxista.MapChooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose root is a TouchableWrapper holding the map view, so the wrapper gets touches
 * before the map does.
 */
public class MySupportMapFragment extends SupportMapFragment {
    /** keeping an instance of view */
    public View mOriginalContentView;
    /** Wrapper placed around the original map view */
    public TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);

        // Wrap the map view so touches go through TouchableWrapper
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);
        // Returning the wrapper makes getView() return it; the map view itself stays in
        // mOriginalContentView.
        return mTouchView ;
    }

    @Override public View getView() {return super.getView();   }
}
