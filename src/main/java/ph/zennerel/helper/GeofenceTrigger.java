package ph.zennerel.helper;

import com.google.android.gms.maps.model.LatLng;

/**
 * Tells whether a fix lies inside a polygon location, for the geofences the service reports as
 * circles.
 */
public class GeofenceTrigger {

	/**
	 * Ray casting: counts the polygon edges that a ray from the point towards growing longitude
	 * crosses; an odd count means inside.
	 */
	public static boolean isPointInPolygon(double latitude, double longitude, LatLng[] polygon) {
		boolean inside = false;
		// j trails i, so the first pass tests the closing edge from the last vertex back to the
		// first.
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			LatLng a = polygon[i];
			LatLng b = polygon[j];
			// The half-open test counts a vertex for one edge only, and skips horizontal edges
			// before dividing.
			if ((a.latitude > latitude) != (b.latitude > latitude)
					&& longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
				inside = !inside;
			}
		}
		return inside;
	}
}
