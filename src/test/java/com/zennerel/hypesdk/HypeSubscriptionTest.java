/*
 * Checks that subscriptions are grouped by promo, and that item limits and redeemed counts are
 * looked up per prize group and per subscription. Entering a geofence produces the burger
 * subscription, and a redemption produces the cafe one. A server subscription for a promo outside
 * the synced set is seeded first.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.Geofence;
import com.zennerel.hypesdk.model.HypeSubscription;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.zennerel.beamsdk.BeamGeofenceTest;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeSubscriptionTest {

	@Test
	public void subscriptionsByPromoAndItemCounts() throws Exception {
		HypeUser user = new HypeUser("0917 123 0901");
		HypeSDK sdk = user.sdk;
		// Seeded on the server so the subscription list it returns also holds one whose promo id
		// matches no synced promo.
		user.server.subscriptions.add(new JSONObject().put("_id", "sub-gone").put("uid", user.uid).put("promo_id", "promo-gone")
				.put("redeemed", false).put("subscription_datetime", "2026-01-01T00:00:00+0000"));
		// Entering the burger branch's geofence produces the burger subscription; the test never
		// subscribes to that promo directly.
		BeamGeofenceTest.geofence(BeamGeofenceTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-burger-branch"));
		sdk.redeemPromo(user.listener, sdk.getPromoFromId("promo-cafe"), "loc-cafe-branch", "pg-coffee", new JSONObject("{\"item-latte\": 2}"));
		// Both subscriptions arrive asynchronously, so the test waits up to twenty seconds for
		// each promo to hold exactly one.
		assertTrue(Host.idleUntil(() -> sdk.getAllSubscriptionByPromoId("promo-burger").size() == 1
				&& sdk.getAllSubscriptionByPromoId("promo-cafe").size() == 1, 20000));

		HypeSubscription burger = sdk.getAllSubscriptionByPromoId("promo-burger").get(0);
		assertTrue(user.server.subscriptions.stream().anyMatch(s -> s.optString("_id").equals(burger.getId()) && s.optString("promo_id").equals("promo-burger")));
		assertTrue("subscribed, not redeemed, in its dates", burger.isCanBeRedeemed());
		HypeSubscription cafe = sdk.getAllSubscriptionByPromoId("promo-cafe").get(0);
		assertFalse("redeemed", cafe.isCanBeRedeemed());

		// Limits come from the pg-coffee group's items: two lattes, one muffin, and zero for an
		// item the group lacks.
		assertEquals(2, sdk.getMaxRedemptionForItem("pg-coffee", "item-latte"));
		assertEquals(1, sdk.getMaxRedemptionForItem("pg-coffee", "item-muffin"));
		assertEquals(0, sdk.getMaxRedemptionForItem("pg-coffee", "item-unknown"));
		// Redeemed counts follow the quantities in the JSON sent with the redemption, and an
		// unknown subscription id gives zero rather than an error.
		assertEquals(2, sdk.getRedeemedQuantityForItem(cafe.getId(), "item-latte"));
		assertEquals(0, sdk.getRedeemedQuantityForItem(cafe.getId(), "item-muffin"));
		assertEquals(0, sdk.getRedeemedQuantityForItem("sub-unknown", "item-latte"));
	}
}
