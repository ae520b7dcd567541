// Stand-in for Google Maps Android API v2's LocationSource (not served by any registry).
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();

}
