/*
 * Checks updateProfile's synchronous replies and its effect at the server. An empty email returns
 * All fields Required, an email without a proper domain returns Invalid Email, and a valid set
 * returns ok. The server's user data then holds the new name and email, with the birthdate sent as
 * an ISO-8601 timestamp with a UTC offset. getProfile returns the new values.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HypeProfileTest {

	@Test
	public void updateProfileStoresAtServerAndGivesItBack() throws Exception {
		HypeUser user = new HypeUser("0917 123 0201");
		HashMap<String, String> profile = HypeUser.details("+639171230201");
		profile.put("name", "Juan Santos");
		profile.put("email", "");
		assertEquals("All fields Required", user.sdk.updateProfile(profile));
		profile.put("email", "santos@mail");
		assertEquals("Invalid Email", user.sdk.updateProfile(profile));

		profile.put("email", "santos@mail.example");
		assertEquals("ok", user.sdk.updateProfile(profile));
		Map<String, String> stored = StubServers.userData(user.server.subscribers.get(user.uid));
		// Only the name is polled; once it arrives, the rest of the same update is asserted
		// directly.
		assertTrue(Host.idleUntil(() -> "Juan Santos".equals(stored.get("name")), 10000));
		assertEquals("santos@mail.example", stored.get("email"));
		assertEquals("1990-05-01T16:00:00+00:00", stored.get("birthdate"));
		assertEquals("Juan Santos", user.sdk.getProfile().get("name"));
		assertEquals("santos@mail.example", user.sdk.getProfile().get("email"));
	}
}
