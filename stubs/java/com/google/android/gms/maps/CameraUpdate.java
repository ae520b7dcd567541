// Stand-in for Google Maps Android API v2's CameraUpdate (not served by any registry).
// Either a target with a zoom, or bounds to show (then bounds is set).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

}
