/*
 * Turns the text of a Directions answer into map-ready values: the route's bounds for the camera,
 * the end of its last leg and the decoded overview line. All work happens once in the constructor,
 * and the getters only return what it stored. The fields are assigned only after every part has
 * been read, so a failure midway leaves all of them null together.
 */
package it.cysatro.platform.bitonto.mapUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Google Directions JSON answer. It never throws: when the status is not "OK", there is
 * no route or the text cannot be read, isRisultatoCorretto is false and the getters return null.
 */
public class JSONParserMap {
	
	private boolean risultatoCorretto = false;
	private PolylineOptions overviewPolyline;
	private LatLng latLngEnd;
	private LatLngBounds latLngBounds;
	
	public JSONParserMap(String json){
		try {
			JSONObject root = new JSONObject(json);
			JSONArray routes = root.getJSONArray("routes");
			// getJSONArray runs before the status check, so an answer with no "routes" array lands
			// in the catch whatever its status says.
			if(root.getString("status").equals("OK") && routes.length() > 0){
				JSONObject route = routes.getJSONObject(0);
				JSONObject bounds = route.getJSONObject("bounds");
				LatLngBounds llb = new LatLngBounds(toLatLng(bounds.getJSONObject("southwest")), toLatLng(bounds.getJSONObject("northeast")));
				JSONArray legs = route.getJSONArray("legs");
				// With two legs (one waypoint) this is legs[1].end_location, the final
				// destination.
				LatLng end = toLatLng(legs.getJSONObject(legs.length() - 1).getJSONObject("end_location"));
				PolylineOptions po = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
				latLngBounds = llb;
				latLngEnd = end;
				overviewPolyline = po;
				risultatoCorretto = true;
			}
		} catch (Exception e) {
		}
	}
	
	/** True when the status is "OK" and the first route was read completely. */
	public boolean isRisultatoCorretto(){
		return risultatoCorretto;
	}
	
	/** The points of routes[0].overview_polyline. */
	public PolylineOptions getOverviewPolyline(){
		return overviewPolyline;
	}
	
	/** The end_location of the route's last leg. */
	public LatLng getLatLngEnd(){
		return latLngEnd;
	}
	
	/** routes[0].bounds, from southwest to northeast. */
	public LatLngBounds getLatLngBounds(){
		return latLngBounds;
	}
	
	private LatLng toLatLng(JSONObject o) throws JSONException {
		return new LatLng(o.getDouble("lat"), o.getDouble("lng"));
	}
	
	/**
	 * Google's encoded polyline format: each point is the difference from the previous one, in
	 * 1e-5 degrees, as zigzag-signed 5-bit chunks offset by 63.
	 */
	private PolylineOptions decodePolyline(String encoded){
		PolylineOptions po = new PolylineOptions();
		int index = 0;
		int lat = 0;
		int lng = 0;
		// Each pass reads a latitude delta, then a longitude delta, and adds them to the running
		// totals. For example, 'A' (65) gives b = 2, a single chunk since 2 < 0x20, result 2 with
		// the low bit clear, so the delta is 1, i.e. 0.00001 degrees. '@' (64) gives result 1 with
		// the low bit set, so the delta is ~0 = -1.
		while(index < encoded.length()){
			int[] delta = new int[2];
			for(int k = 0; k < 2; k++){
				int b;
				int shift = 0;
				int result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while(b >= 0x20);
				delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			po.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return po;
	}
}
