/*
 * Keeps the freshest position seen. It comes from the providers' cached fixes and from one-shot
 * updates delivered to onLocationChanged. Callers read it through the getters or turn it into one
 * address line through Geocoder and ManagerMyAddress. Calling getLocation again refreshes the
 * cached fix and asks for new ones.
 */
package it.cysatro.platform.bitonto.mapUtils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Keeps the device's last known position. The constructor already asks for a fix. Until one is
 * known, getLatitude and getLongitude return -999.99 and getLastLocation returns null.
 */
public class MyLocationListener implements LocationListener {
	
	private Context context;
	private LocationManager locationManager;
	private Location lastLocation;
	
	public MyLocationListener(Context pContext){
		context = pContext;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}
	
	/**
	 * Takes the newer last known location of the GPS and network providers, then asks each enabled
	 * provider for one update. Missing providers or permissions are ignored.
	 */
	public void getLocation(){
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for(String provider : providers){
			try {
				Location known = locationManager.getLastKnownLocation(provider);
				// Keeps the newest fix: a GPS fix with time 1000 and a network fix with time 5000
				// leave the network one.
				if(known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())){
					lastLocation = known;
				}
				if(locationManager.isProviderEnabled(provider)){
					// The update is delivered on the main looper, so this may be called from any
					// thread and onLocationChanged still runs on the main thread.
					locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
				}
			} catch (Exception e) {
			}
		}
	}
	
	public Location getLastLocation(){
		return lastLocation;
	}
	
	public double getLatitude(){
		// The sentinel lies outside the valid ranges of -90..90 latitude and -180..180 longitude,
		// so callers can tell it from a real value.
		if(lastLocation == null) return -999.99;
		return lastLocation.getLatitude();
	}
	
	public double getLongitude(){
		if(lastLocation == null) return -999.99;
		return lastLocation.getLongitude();
	}
	
	/**
	 * Reverse geocodes the last location into one address line, or null when there is no location
	 * or no address.
	 */
	public String getAddressFromLocation(){
		if(lastLocation == null) return null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
			if(list != null){
				// Reuses ManagerMyAddress's joining, so the line is the address lines joined with
				// ", ".
				List<String> lines = ManagerMyAddress.getInstance().getAddresses(list, context);
				if(lines.size() > 0) return lines.get(0);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public void onLocationChanged(Location location){
		// Replaces the value without comparing times, unlike getLocation.
		lastLocation = location;
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
	}
	
	@Override
	public void onProviderEnabled(String provider){
	}
	
	@Override
	public void onProviderDisabled(String provider){
	}
}
