/*
 * Calls the sync request directly through WebAPI. The response is the deflated beam-sync.json,
 * with its date tokens filled in, served at /sync/<API key>. The test expects WebAPI to return it
 * inflated as JSON text and to report a wrong key as an "Error : 404" string.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.zennerel.beamsdk.API.WebAPI;
import ph.zennerel.beamsdk.API.WebService;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StubServerSyncTest {

	@Test
	public void syncRequestGetsInflatedDataThroughHostSetting() throws Exception {
		StubServers.start();
		Context context = RuntimeEnvironment.getApplication();
		BeamSDK.API_KEY = StubServers.API_KEY;

		// The first location and the two merchant categories come from the served data file. They
		// only parse if WebAPI has inflated the body.
		String sync = WebAPI.doAPIRequest(context, WebService.apiRequestSync(context), WebAPI.API_MODE_SYNC);
		JSONObject json = new JSONObject(sync);
		assertEquals("loc-cafe-counter", json.getJSONArray("locations").getJSONObject(0).getString("id"));
		assertEquals(2, json.getJSONArray("merchant_categories").length());

		// StubServers answers 404 for any /sync/ path whose key differs from its own. API_KEY is
		// static and stays "unknown-key" after this test until the next test assigns it again.
		BeamSDK.API_KEY = "unknown-key";
		assertTrue(WebAPI.doAPIRequest(context, WebService.apiRequestSync(context), WebAPI.API_MODE_SYNC).startsWith("Error : 404"));
	}
}
