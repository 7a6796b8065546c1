/*
 * Checks that ads are fetched and cached, and that tapping an ad posts one hit signed over the
 * hit's own path. It also checks the promo content returned for known and unknown ids.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.zennerel.beamsdk.API.Utils;
import ph.zennerel.beamsdk.API.WebService;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamAdsTest {

	@Test
	public void adsContentAndAdHits() throws Exception {
		BeamUser user = new BeamUser("0917 555 0604");
		String ads = user.beam.getAdvertisement();
		assertTrue(ads.contains("ad-coffee"));
		assertEquals(ads, user.activity.getSharedPreferences("intelle", 0).getString("ads", ""));
		user.beam.tapAdvertisementId("ad-coffee");
		// The hit is posted in the background, so the test waits for the server's count for
		// ad-coffee to reach one.
		assertTrue(Host.idleUntil(() -> Integer.valueOf(1).equals(user.server.adHits.get("ad-coffee")), 10000));
		HttpUriRequest hit = WebService.apiRequestAdsHit(user.activity, "ad-coffee");
		String auth = hit.getFirstHeader("X-Auth").getValue();
		// Recomputes the middle of X-Auth: the uid prefix is cut off, and the last seven
		// characters are the nonce that goes into the signed text.
		assertEquals("the hit is signed over its own path", Utils.hmacEncode(Utils.getUDID(user.activity), ("post" + hit.getURI().getPath() + "?"
				+ auth.substring(auth.length() - 7) + ":" + hit.getFirstHeader("X-Timestamp").getValue()).toLowerCase()), auth.substring(user.uid.length(), auth.length() - 7));

		assertTrue(user.beam.getPromoContent("content-mall").contains("Twenty stalls"));
		// An unknown content id yields the error text itself rather than null or an exception.
		assertEquals("Error : 404 Not Found", user.beam.getPromoContent("content-unknown"));
	}
}
