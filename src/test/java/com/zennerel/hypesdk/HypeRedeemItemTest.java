/*
 * Checks the single-item redeemPromo. A wrong API key makes the server refuse, which ends in Try
 * again Later. after idling. With the key back, a redemption completes with the same promo, item
 * and branch, and the server records the item id. Each rule check then fails during the call. Once
 * two subscriptions of the promo exist, a further redemption fails with promo concurrency limit.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.zennerel.beamsdk.BeamSDK;
import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HypeRedeemItemTest {

	@Test
	public void redeemOneItemAndItsRules() throws Exception {
		HypeUser user = new HypeUser("0917 123 0601");
		HypeSDK sdk = user.sdk;
		Recorder listener = user.listener;
		HypePromo cafe = sdk.getPromoFromId("promo-cafe");
		HypeItem latte = cafe.getPrizegroups().get(0).getItems().get(0);

		// BeamSDK.API_KEY is static, so the refused key stays in effect until it is set back
		// below.
		BeamSDK.API_KEY = "key-the-server-refuses";
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", latte);
		assertTrue(Host.idleUntil(() -> listener.has("failure"), 10000));
		assertEquals("a refused request is reported", "Try again Later.", listener.last("failure")[1]);
		BeamSDK.API_KEY = StubServers.API_KEY;

		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", latte);
		assertTrue(Host.idleUntil(() -> listener.has("redeemItemCompletion"), 10000));
		Object[] done = listener.last("redeemItemCompletion");
		assertEquals(cafe, done[1]);
		assertEquals(latte, done[2]);
		assertEquals("loc-cafe-counter", done[3]);
		assertEquals("item-latte", user.server.subscriptions.get(0).getString("item_id"));

		// Each call below changes one input of an otherwise valid request, so each message ties to
		// one rule.
		sdk.redeemPromo(listener, sdk.getPromoFromId("promo-old"), "loc-books-shelf", latte);
		assertEquals("promo not within duration", listener.last("failure")[1]);
		sdk.redeemPromo(listener, sdk.getPromoFromId("promo-burger"), "loc-burger-branch", latte);
		assertEquals("promo type is customer", listener.last("failure")[1]);
		sdk.redeemPromo(listener, cafe, "", latte);
		assertEquals("branch not found", listener.last("failure")[1]);
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", (HypeItem) null);
		assertEquals("item not found", listener.last("failure")[1]);
		sdk.redeemPromo(listener, cafe, "loc-mall", latte);
		assertEquals("branch not included to promo", listener.last("failure")[1]);
		sdk.redeemPromo(listener, null, "loc-cafe-counter", latte);
		assertEquals("promo not found", listener.last("failure")[1]);

		// Waits until the first redemption shows as one local subscription, so the count below
		// starts from one.
		Host.idleUntil(() -> sdk.getAllSubscriptionByPromoId("promo-cafe").size() == 1, 10000);
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", latte);
		assertTrue(Host.idleUntil(() -> sdk.getAllSubscriptionByPromoId("promo-cafe").size() == 2, 10000));
		sdk.redeemPromo(listener, cafe, "loc-cafe-counter", latte);
		assertEquals("promo concurrency limit", listener.last("failure")[1]);
	}
}
