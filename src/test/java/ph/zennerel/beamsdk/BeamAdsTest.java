package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(Host.idleUntil(() -> Integer.valueOf(1).equals(user.server.adHits.get("ad-coffee")), 10000));

		assertTrue(user.beam.getPromoContent("content-mall").contains("Twenty stalls"));
		assertEquals("Error : 404 Not Found", user.beam.getPromoContent("content-unknown"));
	}
}
