/*
 * Checks updateUserDetails for a user who switches to the Shopping category with one merchant
 * selected. The test expects four results: the in-memory merchant menu, the user data posted to
 * the server, the details fetched back, and the selections kept in the "intelle" preferences. The
 * server map and getUserDetails are filled asynchronously, so they are polled with Host.idleUntil
 * before their values are compared.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BeamProfileTest {

	@Test
	public void updateUserDetailsSetsMenuStoresPostsAndFetchesBack() throws Exception {
		BeamUser user = new BeamUser("0917 555 0601");
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("name", "Ana Cruz");
		details.put("email", "ana@mail.example");
		details.put("birthdate", "June/15/1992");
		details.put("selectedCategories", "cat-shop");
		details.put("selectedMerchants", "m-cafe");
		// A null value is among the details, so this test passes only if updateUserDetails copes
		// with null entries.
		details.put("nickname", null);
		SharedPreferences prefs = user.activity.getSharedPreferences("intelle", 0);
		// The cached list holds no "m-books". The later expectation that "m-books" appears in
		// selectedMerchants depends on this gap.
		prefs.edit().putString("merchantList", "[m-cafe, m-burger, m-cart]").commit();
		user.beam.updateUserDetails(details);
		assertEquals("[Book Nook, Corner Cafe]", BeamStartTest.names(BeamSDK.merchantMenu));

		// StubServers.userData returns the subscriber's own map, not a copy, so this reference
		// sees posts that arrive after this line.
		Map<String, String> stored = StubServers.userData(user.server.subscribers.get(user.uid));
		assertTrue(Host.idleUntil(() -> "Ana Cruz".equals(stored.get("name")) && BeamSDK.getUserDetails().containsKey("activationCode"), 15000));
		assertEquals("cat-shop", stored.get("selectedCategories"));
		// The birthdate given as "June/15/1992" is expected on the server as an ISO-8601 timestamp
		// at 16:00 UTC of that day.
		assertEquals("1992-06-15T16:00:00+00:00", stored.get("birthdate"));
		assertEquals("Ana Cruz", BeamSDK.getUserDetails().get("name"));
		assertEquals("the merchant the cached list lacked is selected", "m-cafe,m-books", BeamSDK.getUserDetails().get("selectedMerchants"));
		assertTrue("the new merchant's selection is posted with the server's birthdate",
				Host.idleUntil(() -> "m-cafe,m-books".equals(stored.get("selectedMerchants")), 15000));
		assertEquals("cat-shop", prefs.getString("selectedCategories", ""));
		assertEquals("m-cafe", prefs.getString("selectedMerchant", ""));
	}
}
