// Stand-in for Google Maps Android API v2's Polyline (not served by any registry).
// Not drawn; it lives in the stand-in map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mapPolylines;
	private final List<LatLng> points;
	private final int color;

	// mapPolylines: the map's list this polyline is removed from.
	public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
		this.mapPolylines = mapPolylines;
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		mapPolylines.remove(this);
	}

}
