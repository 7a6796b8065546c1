package com.zennerel.hypesdk;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import ph.zennerel.beamsdk.BeamSDK;
import ph.zennerel.beamsdk.API.WebAPI;
import ph.zennerel.beamsdk.API.WebService;
import ph.zennerel.model.Session;
import stubs.Host;
import stubs.StubServers;

/**
 * A user whose earlier run of the app activated it by mobile number (the subscriber at the server,
 * the session and the activation flag are what that left), in a new run: its HypeSDK has synced
 * promos whose branches are the synced Beam locations, and the profile from the server.
 */
final class HypeUser {

	final StubServers server;
	final Activity activity;
	final Recorder listener = new Recorder();
	final HypeSDK sdk;
	final String uid;

	HypeUser(String msisdn) throws Exception {
		Host.device();
		server = StubServers.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		BeamSDK.API_KEY = StubServers.API_KEY;
		// Registration goes straight through WebAPI, so only the server subscriber, the session
		// and the flag exist, as an earlier run would leave them.
		JSONObject activated = new JSONObject(WebAPI.doAPIRequest(activity, WebService.apiRequestForceRegister(details(msisdn),
				BeamSDK.getUDID(activity)), WebAPI.API_MODE_FORCE_REGISTER));
		uid = activated.getString("uid");
		new Session(activity).authorize(activated.getString("username"), uid);
		// This flag is set before HypeSDK is built, so the SDK starts as already activated.
		BeamSDK.isActivationCalled = true;
		sdk = new HypeSDK(activity, activity);
		sdk.addListener(listener);
		// The wait ends when the profile and the promo branches, matched to Beam locations, are
		// loaded. Its result is ignored, so a timeout shows up in the test's own assertions.
		Host.idleUntil(() -> sdk.getProfile().containsKey("gender") && sdk.getPromoFromId("promo-cafe").getBranches() != null
				&& "loc-cafe-branch".equals(sdk.getPromoFromId("promo-cafe").getBranches().get(0).getId()), 30000);
	}

	static HashMap<String, String> details(String msisdn) {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("msisdn", msisdn);
		details.put("name", "Juan dela Cruz");
		details.put("email", "juan@mail.example");
		details.put("location", "Makati");
		details.put("gender", "male");
		details.put("birthdate", "May/01/1990");
		return details;
	}
}
