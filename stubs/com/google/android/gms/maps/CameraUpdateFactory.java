/* Stand-in for Google Maps: makes camera moves. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Each update leaves its other field null, which moveCamera skips.
 */
public class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
