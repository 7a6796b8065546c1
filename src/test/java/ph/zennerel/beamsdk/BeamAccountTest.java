/*
 * Checks that unlinking clears Beam locations, categories and cached preferences and ends the
 * session. It then checks that linking again restores a session for the same uid.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamAccountTest {

	@Test
	public void unlinkClearsAndLinkAuthorizesAgain() throws Exception {
		BeamUser user = new BeamUser("0917 555 0607");
		assertFalse(user.beam.getMerchantCategories().isEmpty());
		// Waits out a second of queued work so nothing pending refills the caches after the
		// unlink.
		Host.idleUntil(() -> false, 1000);
		BeamSDK.unlinkAccount();
		assertTrue(user.beam.getAllBeamLocations().isEmpty());
		assertTrue(user.beam.getMerchantCategories().isEmpty());
		SharedPreferences prefs = user.activity.getSharedPreferences("intelle", 0);
		assertFalse(prefs.contains("sync") || prefs.contains("userDetails2") || prefs.contains("allCategories"));
		assertFalse(BeamSDK.SESSION.isActive());

		// Relinking makes no new registration call, yet the session comes back with the uid
		// created for this user.
		BeamSDK.linkAccount();
		assertTrue(BeamSDK.SESSION.isActive());
		assertEquals(user.uid, BeamSDK.SESSION.getSession().get("uid"));
	}
}
