// Stand-in for Google Maps Android API v2's MarkerOptions (not served by any registry).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	// Markers are drawn as labels, so there is no pin image to anchor.
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

}
