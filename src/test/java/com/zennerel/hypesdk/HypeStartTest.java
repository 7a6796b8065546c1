package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeStartTest {

	@Test
	public void startFetchesRegionsAndSync() throws Exception {
		Host.device();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HypeSDK sdk = new HypeSDK(activity, activity);
		Recorder recorder = new Recorder();
		sdk.addListener(recorder);
		assertTrue(Host.idleUntil(() -> recorder.has("syncFinished") && sdk.getRegions().size() == 2, 20000));
		assertEquals("Metro Manila", sdk.getRegions().get(0).get("name"));
		assertEquals("Coffee Break", sdk.getPromoFromId("promo-cafe").getName());
	}
}
