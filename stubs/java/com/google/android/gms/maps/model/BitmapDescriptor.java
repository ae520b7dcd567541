// Stand-in for Google Maps Android API v2's BitmapDescriptor (not served by any registry).
// Keeps the drawable resource id; the map loads it when it draws the marker's label.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	// 0 stands for the default marker, which has no image of its own here.
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	// Used by the stand-in map. Throws Resources.NotFoundException for an unknown id.
	public Drawable getDrawable(Resources resources) {
		if (resourceId == 0) {
			return null;
		}
		return resources.getDrawable(resourceId);
	}

}
