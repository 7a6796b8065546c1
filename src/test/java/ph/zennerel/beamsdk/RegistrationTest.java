/*
 * Exercises Registration against StubServers. It covers the sign-up request, the messages that
 * isValidRegistration leaves in WebService.getErrorMessage, the activation call, and activation
 * with a wrong code, the right code and invalid fields.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.zennerel.beamsdk.API.WebService;
import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private StubServers server;
	private Context context;
	private Registration registration;

	/**
	 * StubServers is started once and kept, so subscribers outlive each test. Each test uses its
	 * own phone number because registering a known username returns the existing subscriber.
	 */
	@Before
	public void setUp() throws Exception {
		Host.device();
		server = StubServers.start();
		context = RuntimeEnvironment.getApplication();
		BeamSDK.API_KEY = StubServers.API_KEY;
		registration = new Registration(context);
	}

	@Test
	public void registerUser() {
		String result = registration.registerUser("0917 555 0101");
		assertTrue(registration.isValidRegistration(result));
		// The server keys subscribers by the uid it returned and stores the username exactly as
		// sent, spaces included.
		assertEquals("0917 555 0101", server.subscribers.get(Registration.getUID()).get("username"));

		// The register endpoint of StubServers never answers with this text, so it comes from
		// Registration's own check of the number.
		assertEquals("Error : Invalid Phone Number", registration.registerUser("12"));
		// Each case gives a different stored message. "Error : Unknown" maps to the no-connection
		// text, other "Error : ..." strings are kept verbatim, and a JSON failure becomes a
		// generic message.
		assertFalse(registration.isValidRegistration("Error : Unknown"));
		assertEquals("NO INTERNET CONNECTION", WebService.getErrorMessage());
		assertFalse(registration.isValidRegistration("Error : 500 Internal Server Error"));
		assertEquals("Error : 500 Internal Server Error", WebService.getErrorMessage());
		assertFalse(registration.isValidRegistration("{\"success\":false,\"error\":\"Invalid state of account\"}"));
		assertEquals("Something went wrong!\n Please try again later.", WebService.getErrorMessage());
	}

	@Test
	public void makePhoneCallAndActivateUser() throws Exception {
		assertTrue(registration.isValidRegistration(registration.registerUser("0917 555 0102")));
		String uid = Registration.getUID();
		// The call endpoint sets a code of 1000 + (counter % 9000), which is always four digits
		// from 1000 to 9999. For example, a counter at 1004 gives 2004, so "0000" can never match.
		registration.makePhoneCall();
		assertTrue(Host.idleUntil(() -> server.activationCode(uid) != null, 10000));

		HashMap<String, String> details = new HashMap<String, String>();
		details.put("activationCode", "0000");
		details.put("name", "Ana Reyes");
		details.put("email", "ana@mail.example");
		details.put("birthdate", "June/15/1992");
		assertFalse(registration.isValidActivation(registration.activateUser(details)));
		assertEquals("Invalid activation code", WebService.getErrorMessage());

		// The activation request is sent with the code the server stored for this uid. Only then
		// are the user name and user data set.
		details.put("activationCode", server.activationCode(uid));
		assertTrue(registration.isValidActivation(registration.activateUser(details)));
		assertEquals("0917 555 0102", WebService.getUserName());
		assertEquals("Ana Reyes", StubServers.userData(server.subscribers.get(uid)).get("name"));

		// At the second check the email is still invalid, yet the answer is about blank fields. So
		// a name of only a space counts as empty, and that check runs before the email check.
		details.put("email", "ana-at-mail");
		assertEquals("Error : Invalid Email Address", registration.activateUser(details));
		details.put("name", " ");
		assertEquals("Error : All Fields Required", registration.activateUser(details));
	}
}
