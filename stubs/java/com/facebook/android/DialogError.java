// Stand-in for the legacy Facebook Android SDK's DialogError (not served by any registry).
// The app only receives it in listener callbacks, which the stand-in never makes.
package com.facebook.android;

public class DialogError extends Throwable {

}
