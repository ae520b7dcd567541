// Stand-in for Google Maps Android API v2's Marker (not served by any registry).
// The map that made the marker does the removing and the info window work.
package com.google.android.gms.maps.model;

public final class Marker {

	// Implemented by the stand-in GoogleMap.
	public interface Owner {
		void remove(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Owner owner;
	private final String title;
	private final String snippet;
	private LatLng position;

	/**
	 * This constructor is public here, while library markers come only from GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options, Owner owner) {
		this.owner = owner;
		this.title = options.title;
		this.snippet = options.snippet;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return owner.isInfoWindowShown(this);
	}

}
