/*
 * Registers a push token; the call's returned text and the server's per-uid token map must both
 * hold it. It then passes a redeemedItem push bundle to redemptionForPromo, which reports the
 * promo and item by their ids at once. Afterwards, another successful sync and another survey
 * trigger must follow.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypePushTest {

	@Test
	public void pushTokenIsStoredAndRedemptionPayloadResyncs() throws Exception {
		HypeUser user = new HypeUser("0917 123 0801");
		assertTrue(user.sdk.registerAPNSToken("push-token-1").contains("push-token-1"));
		assertEquals("push-token-1", user.server.pushTokens.get(user.uid));

		// Waiting for the cached subscription key lets the start-up sync settle before the counts
		// below are taken as a baseline.
		assertTrue("the empty availed list is cached", Host.idleUntil(() -> user.activity.getSharedPreferences("hypesdk", 0).contains("subscription"), 10000));
		int syncs = count(user.listener, "syncFinished", true);
		int surveys = count(user.listener, "triggerSurveys");
		Bundle push = new Bundle();
		push.putString("task", "redeemedItem");
		push.putString("promo_id", "promo-cafe");
		push.putString("item_id", "item-muffin");
		user.sdk.redemptionForPromo(push, user.listener);
		Object[] redeemed = user.listener.last("redemptionForPromo");
		assertEquals("Coffee Break", ((HypePromo) redeemed[1]).getName());
		assertEquals("Blueberry Muffin", ((HypeItem) redeemed[2]).getName());
		assertTrue("a fresh sync, run as a job, and availed list", Host.idleUntil(() -> count(user.listener, "syncFinished", true) > syncs
				&& count(user.listener, "triggerSurveys") > surveys, 15000));
	}

	/** How many calls of that name, with those arguments when given, the recorder holds. */
	static int count(Recorder recorder, String name, Object... args) {
		// Only the first argument is compared. For example, count(r, "syncFinished", true) counts
		// the syncFinished calls whose first argument equals Boolean true, and passing no args
		// counts every call of that name.
		int count = 0;
		for (Object[] call : recorder.calls) {
			count += call[0].equals(name) && (args.length == 0 || args[0].equals(call[1])) ? 1 : 0;
		}
		return count;
	}
}
