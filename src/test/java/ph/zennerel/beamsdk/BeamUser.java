/*
 * Builds a fully signed-up user for the BeamSDK tests, following the same steps the app's
 * registration takes. It sets up the device and servers, registers the phone number and triggers
 * the activation call. It waits for the server to store the code, activates with that code, and
 * authorizes the session with the returned user name. Only then does it create BeamSDK with a
 * listener and wait for the first sync to settle. The session must be authorized before BeamSDK is
 * constructed.
 */
package ph.zennerel.beamsdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.robolectric.Robolectric;

import ph.zennerel.beamsdk.API.WebService;
import ph.zennerel.model.Session;
import stubs.Host;
import stubs.StubServers;

/** A user signed up through Registration, with a running BeamSDK whose first sync is parsed. */
final class BeamUser {

	final StubServers server;
	final Activity activity;
	final String uid;
	final BeamSDK beam;
	final com.zennerel.hypesdk.Recorder listener = new com.zennerel.hypesdk.Recorder();

	/** Selects the Food category only: the Book Nook (Shopping) is left unselected. */
	BeamUser(String phone) throws Exception {
		// Host.device sets the device id, BLE feature, Bluetooth adapter and permissions, and
		// starts the servers. It runs before any Registration call.
		Host.device();
		server = StubServers.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Any other key makes StubServers answer 401 on /api/ paths and 404 on the storage /sync/
		// and /sts/ paths, since the key is part of those paths.
		BeamSDK.API_KEY = StubServers.API_KEY;
		Registration registration = new Registration(activity);
		// The validity result is not checked; the uid is read back from Registration's static
		// state right after.
		registration.isValidRegistration(registration.registerUser(phone));
		uid = Registration.getUID();
		registration.makePhoneCall();
		// The time-out result is ignored here. A call that never completes shows up later as a
		// null activation code.
		Host.idleUntil(() -> server.activationCode(uid) != null, 10000);
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("activationCode", server.activationCode(uid));
		details.put("name", "Ana Reyes");
		details.put("email", "ana@mail.example");
		details.put("birthdate", "June/15/1992");
		details.put("selectedCategories", "cat-food");
		details.put("selectedMerchants", "");
		registration.isValidActivation(registration.activateUser(details));
		// The user name comes from the server's activation answer, which WebService keeps after
		// isValidActivation.
		new Session(activity).authorize(WebService.getUserName(), uid);
		beam = new BeamSDK(activity, activity);
		beam.addListener(listener);
		SharedPreferences prefs = activity.getSharedPreferences("intelle", 0);
		// The wait's result is ignored. Each test asserts the counts it relies on itself, so a
		// slow sync fails there rather than here.
		Host.idleUntil(() -> beam.getAllBeamLocations().size() == 6 && BeamSDK.merchantMenu.size() == 2
				&& prefs.contains("userDetails2") && prefs.contains("merchantList"), 20000);
	}
}
