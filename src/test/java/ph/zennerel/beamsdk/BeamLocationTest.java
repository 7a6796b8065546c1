/*
 * Checks that GPS fixes are saved as the last known position and rebuild the registered geofences,
 * nearest first. It also checks that turning off the GPS provider empties the in-range list.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamLocationTest {

	static String nearest() {
		// Reads the first registered geofence, which the asserts below expect to be the location
		// nearest the last fix.
		return LocationServices.GeofencingApi.getGeofences().get(0).getRequestId();
	}

	@Test
	public void fixesStoreAndRebuildGeofencesAndDisabledProviderDropsGpsLocations() throws Exception {
		BeamUser user = new BeamUser("0917 555 0501");
		BeamGeofenceTest.fix(user.activity, 14.5549, 121.0244);
		// The first fix leads to three geofences being registered.
		assertTrue(Host.idleUntil(() -> LocationServices.GeofencingApi.getGeofences().size() == 3, 10000));
		SharedPreferences prefs = user.activity.getSharedPreferences("intelle", 0);
		// The coordinates are stored as strings, exactly as given.
		assertEquals("14.5549", prefs.getString("lastKnownLatitude", ""));
		assertEquals("121.0244", prefs.getString("lastKnownLongitude", ""));
		assertEquals("loc-cafe-branch", nearest());

		BeamGeofenceTest.fix(user.activity, 14.5602, 121.0301);
		// Moving the fix re-sorts the geofences, so the burger branch becomes first.
		assertTrue(Host.idleUntil(() -> nearest().equals("loc-burger-branch"), 10000));

		BeamGeofenceTest.geofence(BeamGeofenceTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-burger-branch"));
		assertEquals("[loc-burger-branch]", BeamGeofenceTest.ids(user.listener.last("inRanges")));
		// Turning GPS off must drop locations entered through geofences: inRanges goes empty and
		// gpsTriggered is cleared.
		Shadows.shadowOf((LocationManager) user.activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(Host.idleUntil(() -> BeamGeofenceTest.ids(user.listener.last("inRanges")).equals("[]"), 5000));
		assertTrue(BeamSDK.gpsTriggered.isEmpty());
	}
}
