/*
 * Checks that geofences can be placed with no new location fix. The last known latitude and
 * longitude are written to the "intelle" preferences before BeamUser starts the SDK. The GPS
 * provider is then toggled without simulating a fix. The test expects three geofences with
 * "loc-mall" as the nearest location.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamRestoredLocationTest {

	@Test
	public void lastStoredFixIsWhereGeofencesAreBuiltAround() throws Exception {
		// These preferences must be written before BeamUser is constructed, because BeamUser
		// starts BeamSDK.
		RuntimeEnvironment.getApplication().getSharedPreferences("intelle", 0).edit()
				.putString("lastKnownLatitude", "14.5511").putString("lastKnownLongitude", "121.0251").commit();
		BeamUser user = new BeamUser("0917 555 0701");
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) user.activity.getSystemService(Context.LOCATION_SERVICE));
		// Only the provider's enabled state changes and no Location is simulated. So the
		// coordinates behind the expected geofences can only come from the stored preferences.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(Host.idleUntil(() -> LocationServices.GeofencingApi.getGeofences().size() == 3
				&& BeamLocationTest.nearest().equals("loc-mall"), 10000));
	}
}
