// Stand-in for Google Play Services location (not served on any registry here): only what BeamSDK calls.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition as it reaches GeofenceTriggeredListener: the host puts the transition
 * (or an error code) and the triggering ids in the Intent's extras under these keys.
 */
public class GeofencingEvent {
	/**
	 * The real event reads its own extras, not these keys.
	 */
	public static final String EXTRA_TRANSITION = "gms.geofence.transition";
	public static final String EXTRA_IDS = "gms.geofence.ids";
	public static final String EXTRA_ERROR = "gms.geofence.error";

	private final Intent intent;

	private GeofencingEvent(Intent intent) {
		this.intent = intent;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return intent.hasExtra(EXTRA_ERROR);
	}

	public int getErrorCode() {
		return intent.getIntExtra(EXTRA_ERROR, 0);
	}

	public int getGeofenceTransition() {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public List<Geofence> getTriggeringGeofences() {
		List<Geofence> geofences = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
		if (ids != null) {
			for (String id : ids) {
				geofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
		return geofences;
	}
}
