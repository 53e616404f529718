/*
 * Operations the presenter performs on the map screen: progress indicators, ride detail texts,
 * driver and customer markers, camera moves, and one dialog per ride outcome. getContext supplies
 * the Context the presenter uses to start the notification service and register its receiver, and
 * getGoogleMapView gives the presenter direct camera access.
 */
package app.product.ditec.delfines_taxista.Map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public interface MapView {
    void onSuccessFinishedCareer();
    void showProgress();
    void showProgressArrive();
    void hideProgress();
    void setNameUser(String txt);
    void setPhoneUser(String txt);
    void setNoteUser(String txt);
    void setAddressUser(String txt);
    void setTo(String txt);
    void setPrice(String txt);
    void setExactPrice(String txt);
    void setTitle(String title);
    void addMarker(double lat, double lng, float bearing);
    /**
     * zoom is a Google Maps zoom level; the presenter passes 17 when following the driver.
     */
    void adjustMarker(int zoom, double lat, double lng);
    void removeMarker();
    void clearMap();
    void navigateToListNotifications();
    GoogleMap getGoogleMapView();
    Marker getMarker();
    void showDialogCheckRequest();
    void showDialogCheckRequestanothertaxi();
    void showDialogConnection();
    void turnScreenOn();
    void showDialogErrorSend();
    void showDialogFailedSend();
    void emergencyDisabled();
    void emergencyEnabled();
    void addMarkerCostumer( double lat, double lng);
    void showErrorFinishDialog();
    void finalizar();
    void showDialogFailedGetOnBoard();
    void setNameUserDriver(String name);
    void setNumberPhoneUserDriver(String phone);
    void setNoteUserDriver(String note);
    void setNameAddressUserDriver(String noteAddreess);
    void showDialogCancelRequest();
    void showMessageUser(String message);
    Context getContext();
    void changeBtnRouting();

}
