/*
 * Checks redeemPromo by prize group, where the items argument maps item ids to quantities. A valid
 * request completes after idling, and the server stores the prize group, the quantities and a
 * redeemed flag. The server refuses an item outside the group. The other rule checks fail during
 * the call, with texts that differ from the single-item form. A second branch is accepted, and a
 * third redemption hits the concurrency limit.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePromo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeRedeemTest {

	@Test
	@SuppressWarnings("unchecked")
	public void redeemByPrizeGroupAndItsRules() throws Exception {
		HypeUser user = new HypeUser("0917 123 0501");
		HypeSDK sdk = user.sdk;
		Recorder listener = user.listener;
		HypePromo cafe = sdk.getPromoFromId("promo-cafe");

		// The request asks for two of one item, and the server record keeps that 2.
		sdk.redeemPromo(listener, cafe, "loc-cafe-branch", "pg-coffee", new JSONObject("{\"item-latte\": 2}"));
		assertTrue(Host.idleUntil(() -> listener.has("redeemPromoCompletion"), 10000));
		Object[] done = listener.last("redeemPromoCompletion");
		assertEquals(cafe, done[1]);
		assertEquals("Free Latte", ((ArrayList<HypeItem>) done[2]).get(0).getName());
		assertEquals("loc-cafe-branch", done[3]);
		JSONObject redemption = user.server.subscriptions.get(0);
		assertEquals("pg-coffee", redemption.getString("prize_group_id"));
		assertEquals(2, redemption.getJSONObject("items").getInt("item-latte"));
		assertTrue(redemption.getBoolean("redeemed"));

		sdk.redeemPromo(listener, cafe, "loc-cafe-branch", "pg-coffee", new JSONObject("{\"item-burger\": 1}"));
		// No earlier call in this test has failed, so this waits for the server's refusal.
		assertTrue(Host.idleUntil(() -> listener.has("failure"), 10000));
		assertEquals("the server refuses", "invalid item", listener.last("failure")[1]);
		sdk.redeemPromo(listener, sdk.getPromoFromId("promo-old"), "loc-books-shelf", "pg-book", new JSONObject("{\"item-muffin\": 1}"));
		assertEquals("promo not within duration", listener.last("failure")[1]);
		// For this promo, the prize-group form reports promo qr not applicable, where the
		// single-item form reports promo type is customer.
		sdk.redeemPromo(listener, sdk.getPromoFromId("promo-burger"), "loc-burger-branch", "pg-burger", new JSONObject("{\"item-burger\": 1}"));
		assertEquals("promo qr not applicable", listener.last("failure")[1]);
		sdk.redeemPromo(listener, cafe, "", "pg-coffee", new JSONObject("{\"item-latte\": 1}"));
		assertEquals("invalid branch", listener.last("failure")[1]);
		sdk.redeemPromo(listener, cafe, "loc-mall", "pg-coffee", new JSONObject("{\"item-latte\": 1}"));
		assertEquals("promo branch not allowed", listener.last("failure")[1]);
		sdk.redeemPromo(listener, null, "loc-cafe-branch", "pg-coffee", new JSONObject("{\"item-latte\": 1}"));
		assertEquals("promo not found", listener.last("failure")[1]);

		Host.idleUntil(() -> sdk.getAllSubscriptionByPromoId("promo-cafe").size() == 1, 10000);
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", "pg-coffee", new JSONObject("{\"item-muffin\": 1}"));
		// has() is already true from the first completion, so the wait is for the latest
		// completion to name the counter branch.
		assertTrue(Host.idleUntil(() -> "loc-cafe-counter".equals(listener.last("redeemPromoCompletion")[3]), 10000));
		assertTrue(Host.idleUntil(() -> sdk.getAllSubscriptionByPromoId("promo-cafe").size() == 2, 10000));
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", "pg-coffee", new JSONObject("{\"item-muffin\": 1}"));
		assertEquals("promo concurrency limit", listener.last("failure")[1]);
	}
}
