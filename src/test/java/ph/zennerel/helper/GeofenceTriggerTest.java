/*
 * Checks the static point-in-polygon test without Robolectric. Coordinates are latitude first,
 * longitude second, as in LatLng. A square and a concave L-shape are used.
 */
package ph.zennerel.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeofenceTriggerTest {

	@Test
	public void pointInPolygon() {
		LatLng[] square = { new LatLng(14.549, 121.022), new LatLng(14.549, 121.028), new LatLng(14.553, 121.028), new LatLng(14.553, 121.022) };
		assertTrue(GeofenceTrigger.isPointInPolygon(14.551, 121.025, square));
		// The longitude 121.0244 lies between the square's edges, but the latitude 14.5547 is
		// above its top at 14.553.
		assertFalse(GeofenceTrigger.isPointInPolygon(14.5547, 121.0244, square));
		assertFalse(GeofenceTrigger.isPointInPolygon(14.551, 121.030, square));

		// an L: the notch at the top right is outside
		LatLng[] ell = { new LatLng(0, 0), new LatLng(0, 2), new LatLng(1, 2), new LatLng(1, 1), new LatLng(2, 1), new LatLng(2, 0) };
		// The L spans latitudes 0 to 1 over longitudes 0 to 2, and latitudes 1 to 2 over
		// longitudes 0 to 1. The two points here fall in one arm each. The notch point (1.5, 1.5)
		// lies inside the bounding box, so a box test alone would accept it.
		assertTrue(GeofenceTrigger.isPointInPolygon(0.5, 1.5, ell));
		assertTrue(GeofenceTrigger.isPointInPolygon(1.5, 0.5, ell));
		assertFalse(GeofenceTrigger.isPointInPolygon(1.5, 1.5, ell));
	}
}
