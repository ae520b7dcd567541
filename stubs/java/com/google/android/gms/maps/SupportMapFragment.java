// Stand-in for Google Maps Android API v2's SupportMapFragment (not served by any registry).
// Its view is a plain container: one clickable label per marker, and the open info window.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		LinearLayout labels = new LinearLayout(inflater.getContext());
		labels.setOrientation(LinearLayout.VERTICAL);
		frame.addView(labels);
		map.setView(frame, labels);
		return frame;
	}

	public GoogleMap getMap() {
		return map;
	}

}
