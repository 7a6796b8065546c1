// Stand-in for Google Play Services location (not served on any registry here): only what BeamSDK calls.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The geofences to monitor. */
public class GeofencingRequest {
	private final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}

	public static class Builder {
		private final List<Geofence> geofences = new ArrayList<Geofence>();

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		public Builder addGeofences(List<Geofence> list) {
			geofences.addAll(list);
			return this;
		}

		/**
		 * Builds even when empty; the real one throws.
		 */
		public GeofencingRequest build() {
			return new GeofencingRequest(geofences);
		}
	}
}
