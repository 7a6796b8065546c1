/*
 * Walks one user through reported locations. A beacon report brings Coffee Break into range, with
 * surveys and a notification. Clearing beacons and entering the burger geofence leaves Burger Week
 * alone in range, and the user is subscribed at the server with an SMS request. Seeing the beacon
 * again lists both promos without a repeated notification, and leaving the geofence raises
 * outOfRangePromo.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ph.zennerel.beamsdk.BeamBeaconTest;
import ph.zennerel.beamsdk.BeamGeofenceTest;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeInRangeTest {

	@SuppressWarnings("unchecked")
	static String names(Object list) {
		ArrayList<String> names = new ArrayList<String>();
		for (HypePromo promo : (ArrayList<HypePromo>) list) {
			names.add(promo.getName());
		}
		return names.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void promosAtReportedLocationsSubscribeNotifyAndLeave() throws Exception {
		HypeUser user = new HypeUser("0917 123 0401");
		NotificationManager manager = (NotificationManager) user.activity.getSystemService(Context.NOTIFICATION_SERVICE);

		BeamBeaconTest.range("100", "1");
		assertTrue(Host.idleUntil(() -> user.listener.has("inRangePromo"), 10000));
		assertEquals("[Coffee Break]", names(user.listener.last("inRangePromosUpdate")[1]));
		assertEquals("Coffee Break", ((HypePromo) user.listener.last("inRangePromo")[1]).getName());
		assertTrue(user.listener.has("triggerSurveys"));
		assertTrue(Host.idleUntil(() -> Shadows.shadowOf(manager).getNotification("Coffee Break at Corner Cafe", 0) != null, 5000));

		// Called with no arguments, range() reports no beacons, so Coffee Break drops out of the
		// in-range list checked below.
		BeamBeaconTest.range();
		BeamGeofenceTest.geofence(BeamGeofenceTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-burger-branch"));
		// This is asserted without idling, so the in-range update is delivered during the geofence
		// call.
		assertEquals("[Burger Week]", names(user.listener.last("inRangePromosUpdate")[1]));
		assertTrue(Host.idleUntil(() -> user.listener.has("subscriptionUpdate"), 20000));
		ArrayList<HypeSubscription> subscriptions = (ArrayList<HypeSubscription>) user.listener.last("subscriptionUpdate")[1];
		assertEquals("Burger Week", subscriptions.get(0).getPromo().getName());
		JSONObject atServer = user.server.subscriptions.get(0);
		assertEquals("promo-burger", atServer.getString("promo_id"));
		assertEquals(atServer.getString("_id"), subscriptions.get(0).getId());
		// The server is expected to record the uid and the promo id joined by a space.
		assertTrue("an SMS notification", Host.idleUntil(() -> user.server.smsRequests.contains(user.uid + " promo-burger"), 10000));

		manager.cancelAll();
		BeamBeaconTest.range("100", "1");
		// The order is fixed: the beacon promo comes first, then the geofence promo.
		assertTrue(Host.idleUntil(() -> names(user.listener.last("inRangePromosUpdate")[1]).equals("[Coffee Break, Burger Week]"), 10000));
		Host.idleUntil(() -> false, 1000);
		// A repeat in-range report within a second must not post the same notification again.
		assertNull("within the throttle", Shadows.shadowOf(manager).getNotification("Coffee Break at Corner Cafe", 0));

		BeamGeofenceTest.geofence(BeamGeofenceTest.transition(Geofence.GEOFENCE_TRANSITION_EXIT, "loc-burger-branch"));
		assertNotNull(user.listener.last("outOfRangePromo"));
		assertEquals("Coffee Break", ((HypePromo) user.listener.last("outOfRangePromo")[1]).getName());
	}
}
