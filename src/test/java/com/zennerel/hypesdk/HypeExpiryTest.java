/*
 * Entering the burger branch geofence must lead to an expiry reminder notification for the Burger
 * Week promo within 30 seconds of idling. After all notifications are cancelled and 12 more
 * seconds pass, the reminder must not appear again, so it is posted only once.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ph.zennerel.beamsdk.BeamGeofenceTest;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeExpiryTest {

	@Test
	public void subscribedPromoEndingInFiveDaysIsRemindedOnce() throws Exception {
		HypeUser user = new HypeUser("0917 123 1201");
		NotificationManager manager = (NotificationManager) user.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		String reminder = "Subscribed promo Burger Week is about to expire, redeem now!";
		BeamGeofenceTest.geofence(BeamGeofenceTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-burger-branch"));
		assertTrue(Host.idleUntil(() -> Shadows.shadowOf(manager).getNotification(reminder, 0) != null, 30000));

		manager.cancelAll();
		// The condition never holds, so this call is used only for its time limit.
		Host.idleUntil(() -> false, 12000);
		assertNull(Shadows.shadowOf(manager).getNotification(reminder, 0));
	}
}
