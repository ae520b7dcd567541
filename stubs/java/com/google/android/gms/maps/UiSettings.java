// Stand-in for Google Maps Android API v2's UiSettings (not served by any registry).
// The stand-in map draws no gesture, zoom or my-location controls, so these change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

}
