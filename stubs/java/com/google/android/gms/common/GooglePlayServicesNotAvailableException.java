// Stand-in for Google Play Services' GooglePlayServicesNotAvailableException (not served by
// any registry). The app only names it in throws clauses.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

}
