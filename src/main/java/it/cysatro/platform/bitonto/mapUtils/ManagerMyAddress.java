/*
 * A lazily created single instance that turns typed text into at most one Address and turns
 * Address objects into display strings. Any exception from Geocoder is swallowed and becomes an
 * empty list, so callers only need to check the size.
 */
package it.cysatro.platform.bitonto.mapUtils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding through android.location.Geocoder. The lists it returns are never null; on any
 * failure they are empty.
 */
public class ManagerMyAddress {
	
	private static ManagerMyAddress instance;
	
	private ManagerMyAddress(){
	}
	
	/**
	 * synchronized so that two threads calling at once still get the same instance.
	 */
	public static synchronized ManagerMyAddress getInstance(){
		if(instance == null){
			instance = new ManagerMyAddress();
		}
		return instance;
	}
	
	/**
	 * At most one match for the typed text.
	 */
	public List<Address> getLocationFromAddress(String text, Context context){
		List<Address> list = null;
		try {
			list = new Geocoder(context).getFromLocationName(text, 1);
		} catch (Exception e) {
		}
		// Both a null result and the catch path end here as an empty list.
		if(list == null){
			list = new ArrayList<Address>();
		}
		return list;
	}
	
	/**
	 * One string per address, its address lines joined with ", ". Addresses with no text are left
	 * out.
	 */
	public List<String> getAddresses(List<Address> addresses, Context context){
		List<String> result = new ArrayList<String>();
		for(Address a : addresses){
			StringBuilder sb = new StringBuilder();
			// getMaxAddressLineIndex is -1 for an address without lines, so the loop does not run
			// and the address is skipped.
			for(int i = 0; i <= a.getMaxAddressLineIndex(); i++){
				String line = a.getAddressLine(i);
				if(line == null || line.equals("")) continue;
				if(sb.length() > 0) sb.append(", ");
				sb.append(line);
			}
			if(sb.length() > 0){
				result.add(sb.toString());
			}
		}
		return result;
	}
}
