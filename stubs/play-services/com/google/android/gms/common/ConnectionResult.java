// Stand-in for Google Play Services (not served on any registry here): only what BeamSDK calls.
package com.google.android.gms.common;

/** Outcome of a failed connection; the stand-in's connections never fail. */
public class ConnectionResult {
}
