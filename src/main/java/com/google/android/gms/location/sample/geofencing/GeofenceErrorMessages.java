/*
 * Maps a geofencing error code to fixed English text. Each of the three named codes, 1000 to 1002,
 * gets its own message, and every other code falls through to a generic not-available message.
 */
package com.google.android.gms.location.sample.geofencing;

import android.content.Context;

/**
 * Text for the error codes that a geofencing event or request reports.
 */
public final class GeofenceErrorMessages {

	public static final int GEOFENCE_NOT_AVAILABLE = 1000;
	public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
	public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

	/**
	 * The class holds only constants and a static lookup, so it is never instantiated.
	 */
	private GeofenceErrorMessages() {
	}

	public static String getErrorString(Context context, int errorCode) {
		switch (errorCode) {
		case GEOFENCE_NOT_AVAILABLE:
			return "Geofence service is not available now";
		case GEOFENCE_TOO_MANY_GEOFENCES:
			return "Your app has registered too many geofences";
		case GEOFENCE_TOO_MANY_PENDING_INTENTS:
			return "You have provided too many PendingIntents to the addGeofences() call";
		default:
			return "Unknown error: the Geofence service is not available now";
		}
	}
}
