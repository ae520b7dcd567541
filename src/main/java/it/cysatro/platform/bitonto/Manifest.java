/*
 * Permission name strings for this package: cloud-to-device messaging and maps receive
 * permissions.
 */
package it.cysatro.platform.bitonto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.cysatro.platform.bitonto.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="it.cysatro.platform.bitonto.permission.MAPS_RECEIVE";
    }
}
