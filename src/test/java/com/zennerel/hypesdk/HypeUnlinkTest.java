/*
 * Checks that unlinking ends activation and removes the synced promos, regions, Beam sync data and
 * profile.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeUnlinkTest {

	@Test
	public void unlinkClearsCachesAndSession() throws Exception {
		HypeUser user = new HypeUser("0917 123 1301");
		assertTrue(user.sdk.isActivated());
		// Lets a second of queued work finish first, so nothing still pending can refill the
		// cleared preferences after the checks.
		Host.idleUntil(() -> false, 1000);
		user.sdk.unlinkAccount();
		assertFalse(user.sdk.isActivated());
		assertFalse(user.activity.getSharedPreferences("hypesdk", 0).contains("sync_hype"));
		assertFalse(user.activity.getSharedPreferences("hypesdk", 0).contains("regions"));
		assertFalse(user.activity.getSharedPreferences("intelle", 0).contains("sync"));
		assertTrue(user.sdk.getProfile() == null);
	}
}
