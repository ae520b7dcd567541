/*
 * Joins eight Build fields with slashes and hashes the result into a name-based UUID (version 3,
 * MD5). The same inputs always give the same string, with no storage and no randomness.
 */
package it.cysatro.platform.bitonto.gcm;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * A pseudo-unique device id built only from Build fields, so it needs no permission. Devices of
 * the same model and build share it.
 */
public final class UUIDGenerator {
	
	private UUIDGenerator(){
	}
	
	public static String getUniquePsuedoID(Context context){
		String fields = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/"
				+ Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.ID;
		return UUID.nameUUIDFromBytes(fields.getBytes()).toString();
	}
}
