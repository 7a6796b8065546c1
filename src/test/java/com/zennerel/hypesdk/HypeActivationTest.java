/*
 * Covers activation in two phases. Input errors are asserted without idling, so they reach failure
 * during the call itself, and they leave the SDK not activated. A valid request completes only
 * after the looper idles. Then the session, the server's subscriber record and its user data must
 * agree. A second activation by email then makes the session uid equal to HypeSDK.UID.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.zennerel.model.Session;
import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HypeActivationTest {

	@Test
	public void activationByMobileNumberOrEmailAndInputErrors() throws Exception {
		Host.device();
		StubServers server = StubServers.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HypeSDK sdk = new HypeSDK(activity, activity);
		Recorder listener = new Recorder();

		// HypeUser.details gives a complete, valid set of details for the number, and each failing
		// case changes one field of it.
		HashMap<String, String> details = HypeUser.details("0917 123 0101");
		details.put("email", "juan-at-mail");
		sdk.activateWithMobileNumber(listener, details);
		assertEquals("Invalid Email Address", listener.last("failure")[1]);
		// A two-digit number fails the mobile-number check.
		details = HypeUser.details("12");
		sdk.activateWithMobileNumber(listener, details);
		assertEquals("Invalid Mobile Number", listener.last("failure")[1]);
		details = HypeUser.details("0917 123 0101");
		// An empty gender also fails the email route, with All Fields Required.
		details.put("gender", "");
		sdk.activateWithEmailAddress(listener, details);
		assertEquals("All Fields Required", listener.last("failure")[1]);
		assertFalse(sdk.isActivated());

		sdk.activateWithMobileNumber(listener, HypeUser.details("0917 123 0101"));
		assertFalse("the request does not hold the caller's thread", listener.has("completion"));
		assertTrue(Host.idleUntil(() -> listener.has("completion"), 10000));
		assertEquals("success", listener.last("completion")[1]);
		assertTrue(sdk.isActivated());
		HashMap<String, String> session = new Session(activity).getSession();
		// The local number, with its leading zero and spaces, is stored in +63 international form
		// with no spaces.
		assertEquals("+639171230101", session.get("username"));
		assertEquals("+639171230101", server.subscribers.get(session.get("uid")).get("username"));
		assertEquals("Makati", StubServers.userData(server.subscribers.get(session.get("uid"))).get("location"));

		details = HypeUser.details("0917 123 0102");
		details.put("email", "maria@mail.example");
		sdk.activateWithEmailAddress(listener, details);
		// The count reaches two only with the second completion, while has() would already be true
		// from the first.
		assertTrue(Host.idleUntil(() -> HypePushTest.count(listener, "completion") == 2, 10000));
		assertEquals("success", listener.last("completion")[1]);
		assertEquals(HypeSDK.UID, new Session(activity).getSession().get("uid"));
		assertEquals("maria@mail.example", StubServers.userData(server.subscribers.get(HypeSDK.UID)).get("username"));
	}
}
