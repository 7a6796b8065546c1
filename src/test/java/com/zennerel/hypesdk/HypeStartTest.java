/*
 * Checks that a newly activated user's HypeSDK fetches regions and promos, caches both in the
 * hypesdk preferences and parses promo details. It also checks that a second HypeSDK on the same
 * activity reads them back from that cache.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zennerel.hypesdk.model.HypePromo;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HypeStartTest {

	@Test
	public void startFetchesCachesAndParsesRegionsAndSync() throws Exception {
		HypeUser user = new HypeUser("0917 123 0001");
		// HypeUser's constructor waits for the first sync, so its callback is already recorded
		// here.
		assertTrue(user.listener.has("syncFinished"));
		assertEquals(2, user.sdk.getRegions().size());
		assertEquals("Metro Manila", user.sdk.getRegions().get(0).get("name"));
		SharedPreferences prefs = user.activity.getSharedPreferences("hypesdk", 0);
		assertTrue(prefs.getString("regions", "").contains("r-cebu"));
		assertTrue(prefs.getString("sync_hype", "").contains("promo-cafe"));

		HypePromo promo = user.sdk.getPromoFromId("promo-cafe");
		assertEquals("Coffee Break", promo.getName());
		assertEquals("loc-cafe-counter", promo.getBranches().get(1).getId());
		assertEquals("pg-coffee", promo.getPrizegroups().get(0).getId());
		assertEquals(2, promo.getPrizegroups().get(0).getItems().size());
		// The promo's start and end bracket the current moment, so it counts as live whenever the
		// test runs.
		assertTrue(promo.getStartDuration().before(new Date()) && promo.getEndDuration().after(new Date()));
		assertEquals("Coffee Break at Corner Cafe", promo.getNotificationMessage());
		assertEquals(3600, promo.getNotificationThrottle());
		assertTrue(promo.isMerchantType());
		assertFalse(user.sdk.getPromoFromId("promo-burger").isMerchantType());

		// A new instance that is not given time to fetch still answers, so its promos and regions
		// must come from the preferences checked above.
		HypeSDK again = new HypeSDK(user.activity, user.activity);
		assertEquals("read from the caches", "Burger Week", again.getPromoFromId("promo-burger").getName());
		assertEquals(2, again.getRegions().size());
	}
}
