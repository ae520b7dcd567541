// Stand-in for Google Maps Android API v2's MapsInitializer (not served by any registry).
// The stand-in map needs no setup.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}

}
