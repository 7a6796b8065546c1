package com.google.android.gms.location.sample.geofencing;

import java.util.HashMap;

import ph.zennerel.model.BeamLocation;

/**
 * Defines app-wide constants.
 */
public final class Constants {

	/**
	 * The private constructor prevents instances; only the static fields are used.
	 */
	private Constants() {
	}

	/**
	 * The millisecond expiry is derived from this: 12 * 60 * 60 * 1000 = 43,200,000.
	 */
	public static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;

	/**
	 * Geofences expire after twelve hours.
	 */
	public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;
	public static final float GEOFENCE_RADIUS_IN_METERS = 1609;

	/**
	 * Map of landmark locations.
	 */
	public static final HashMap<String, BeamLocation> LANDMARKS = new HashMap<String, BeamLocation>();
}
