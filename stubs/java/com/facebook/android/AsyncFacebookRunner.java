// Stand-in for the legacy Facebook Android SDK's AsyncFacebookRunner (not served by any
// registry). The app only declares fields of this type and never creates one.
package com.facebook.android;

public class AsyncFacebookRunner {

}
