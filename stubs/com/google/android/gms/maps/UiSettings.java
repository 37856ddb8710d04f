/* Stand-in for Google Maps: which controls and gestures the map allows. */
package com.google.android.gms.maps;

public class UiSettings {
    boolean myLocationButtonEnabled;
    boolean scrollGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
