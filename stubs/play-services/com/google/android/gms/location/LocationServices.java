// Stand-in for Google Play Services location (not served on any registry here): only what BeamSDK calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/** Entry point of the location APIs; GeofencingApi keeps the geofences added. */
public class LocationServices {

	public static final Object API = new Object();

	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	public static class GeofencingApi {
		private final List<Geofence> geofences = new ArrayList<Geofence>();

		public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
			geofences.addAll(request.getGeofences());
		}

		/**
		 * Clears every geofence, not only those added with this intent.
		 */
		public synchronized void removeGeofences(GoogleApiClient client, PendingIntent intent) {
			geofences.clear();
		}

		/** The geofences now monitored, in the order they were added. */
		public synchronized List<Geofence> getGeofences() {
			return new ArrayList<Geofence>(geofences);
		}
	}
}
