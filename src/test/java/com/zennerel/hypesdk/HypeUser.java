package com.zennerel.hypesdk;

import android.app.Activity;

import java.util.HashMap;

import org.robolectric.Robolectric;

import ph.zennerel.model.Session;
import stubs.Host;
import stubs.StubServers;

/**
 * A user activated by mobile number in a first run of the app, then the app started again as an
 * activated one: its HypeSDK has synced promos whose branches are the synced Beam locations.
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
		new HypeSDK(activity, activity).activateWithMobileNumber(listener, details(msisdn));
		uid = new Session(activity).getSession().get("uid");
		sdk = new HypeSDK(activity, activity);
		sdk.addListener(listener);
		Host.idleUntil(() -> sdk.getPromoFromId("promo-cafe").getBranches() != null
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
