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

		int syncs = count(user.listener, "syncFinished");
		int surveys = count(user.listener, "triggerSurveys");
		Bundle push = new Bundle();
		push.putString("task", "redeemedItem");
		push.putString("promo_id", "promo-cafe");
		push.putString("item_id", "item-muffin");
		user.sdk.redemptionForPromo(push, user.listener);
		Object[] redeemed = user.listener.last("redemptionForPromo");
		assertEquals("Coffee Break", ((HypePromo) redeemed[1]).getName());
		assertEquals("Blueberry Muffin", ((HypeItem) redeemed[2]).getName());
		assertTrue("a fresh sync and availed list", Host.idleUntil(() -> count(user.listener, "syncFinished") > syncs
				&& count(user.listener, "triggerSurveys") > surveys, 15000));
	}

	static int count(Recorder recorder, String name) {
		int count = 0;
		for (Object[] call : recorder.calls) {
			count += call[0].equals(name) ? 1 : 0;
		}
		return count;
	}
}
