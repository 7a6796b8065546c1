/*
 * Checks BeamSDK's menu cache. The first getMenuByMerchant call gets the menu from the server's
 * menu endpoint and stores it in the "intelle" preferences under "merchantId/<merchant id>". A
 * later call answers from that entry while the entry is refreshed, and clearCache brings the cache
 * count back to zero.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamMenuTest {

	@Test
	public void menuFromServerThenCacheRefreshedAndCacheCleared() throws Exception {
		BeamUser user = new BeamUser("0917 555 0602");
		String menu = user.beam.getMenuByMerchant("m-cafe");
		assertTrue(menu.contains("Latte"));
		SharedPreferences prefs = user.activity.getSharedPreferences("intelle", 0);
		assertEquals(menu, prefs.getString("merchantId/m-cafe", ""));
		assertEquals(1, (int) BeamSDK.getCacheCount());

		// Replacing the cached entry with an empty menu shows the order of work: the call returns
		// the replaced entry unchanged, so the cache is read first, and the wait for "Latte" shows
		// the server's menu is written back afterwards.
		prefs.edit().putString("merchantId/m-cafe", "{\"menu\":[]}").commit();
		assertEquals("{\"menu\":[]}", user.beam.getMenuByMerchant("m-cafe"));
		assertTrue(Host.idleUntil(() -> prefs.getString("merchantId/m-cafe", "").contains("Latte"), 10000));

		BeamSDK.clearCache();
		assertEquals(0, (int) BeamSDK.getCacheCount());
	}
}
