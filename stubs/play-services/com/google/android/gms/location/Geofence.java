// Stand-in for Google Play Services location (not served on any registry here): only what BeamSDK calls.
package com.google.android.gms.location;

/** A circular region with the id that transitions report. */
public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;

	private final String requestId;

	private Geofence(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public static class Builder {
		private String requestId;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		/**
		 * Only the id is kept; real build() rejects missing fields.
		 */
		public Geofence build() {
			return new Geofence(requestId);
		}
	}
}
