// Stand-in for Google Maps Android API v2's LatLngBounds (not served by any registry).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * There is no check here, while the library throws if southwest lies north of northeast.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

}
