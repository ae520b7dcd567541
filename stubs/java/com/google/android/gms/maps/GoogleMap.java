// Stand-in for Google Maps Android API v2's GoogleMap (not served by any registry).
// Nothing is rendered: markers, polylines, camera and my-location are kept in memory, each
// marker is a clickable label on the fragment's view, and the open info window is put on it.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	// The app only ever passes null for it.
	public interface CancelableCallback {
	}

	// Markers in the order they were added, with their icons.
	private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<Marker, BitmapDescriptor>();
	private final Map<Marker, View> labelViews = new HashMap<Marker, View>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;

	private FrameLayout frame;
	private LinearLayout labels;
	private Marker infoWindowMarker;
	private View infoWindowView;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	private final Marker.Owner markerOwner = new Marker.Owner() {
		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			markers.remove(marker);
			View label = labelViews.remove(marker);
			if (label != null) {
				labels.removeView(label);
			}
		}

		@Override
		public void showInfoWindow(Marker marker) {
			GoogleMap.this.showInfoWindow(marker);
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			GoogleMap.this.hideInfoWindow(marker);
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return infoWindowMarker == marker;
		}
	};

	GoogleMap() {
	}

	// Called by SupportMapFragment when it makes its view.
	void setView(FrameLayout frame, LinearLayout labels) {
		this.frame = frame;
		this.labels = labels;
		labelViews.clear();
		infoWindowMarker = null;
		infoWindowView = null;
		for (Marker marker : markers.keySet()) {
			addLabel(marker);
		}
	}

	public void setMapType(int type) {
		// Only one kind of map is drawn.
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markerOwner);
		markers.put(marker, options.getIcon());
		if (labels != null) {
			addLabel(marker);
		}
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		if (labels != null) {
			labels.removeAllViews();
		}
		labelViews.clear();
		markers.clear();
		polylines.clear();
	}

	// Read accessor for tests.
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers.keySet());
	}

	// Read accessor for tests.
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (myLocationEnabled && source != null) {
			source.activate(locationListener);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) {
				locationSource.activate(locationListener);
			} else {
				locationSource.deactivate();
			}
		}
	}

	// The last location the location source pushed, or null.
	public Location getMyLocation() {
		return myLocation;
	}

	// The camera moves at once. The change is reported afterwards on the main looper, so a
	// listener that moves the camera again does not call itself back.
	private void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			LatLng sw = update.bounds.southwest;
			LatLng ne = update.bounds.northeast;
			camera = new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2,
					(sw.longitude + ne.longitude) / 2), camera.zoom);
		} else {
			camera = new CameraPosition(update.target, update.zoom);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	private void addLabel(final Marker marker) {
		TextView label = new TextView(labels.getContext());
		label.setText(marker.getTitle());
		BitmapDescriptor icon = markers.get(marker);
		if (icon != null) {
			Drawable drawable = icon.getDrawable(labels.getResources());
			label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
			}
		});
		labels.addView(label);
		labelViews.put(marker, label);
	}

	// Only one info window is open at a time. The marker counts as shown only once its view
	// is on the map, so an adapter asking isInfoWindowShown while building the view gets false.
	private void showInfoWindow(final Marker marker) {
		if (frame == null) {
			return;
		}
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			TextView text = new TextView(frame.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			view = text;
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		frame.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindowMarker = marker;
		infoWindowView = view;
	}

	private void hideInfoWindow(Marker marker) {
		if (infoWindowMarker != marker) {
			return;
		}
		frame.removeView(infoWindowView);
		infoWindowMarker = null;
		infoWindowView = null;
	}

}
