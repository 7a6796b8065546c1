/*
 * Checks that only surveys matching the user's profile and joined promos are offered. It also
 * checks that partial answers are refused, that an answered survey drops out, and that joining a
 * promo brings in that promo's survey.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.hypesdk.model.HypeSurvey;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HypeSurveyTest {

	/**
	 * Joins survey names into the list's bracketed text, so an empty result reads as [] and one
	 * survey as [About you].
	 */
	static String names(ArrayList<HypeSurvey> surveys) {
		ArrayList<String> names = new ArrayList<String>();
		for (HypeSurvey survey : surveys) {
			names.add(survey.getName());
		}
		return names.toString();
	}

	@Test
	public void surveysForTheProfileAndAnswers() throws Exception {
		HypeUser user = new HypeUser("0917 123 1001");
		HypeSDK sdk = user.sdk;
		assertEquals("not the women's, the joined promo's or a located one", "[About you]", names(sdk.getSurveys()));

		// Submitting one answer returns the text "answers incomplete", while two answers return
		// the server's JSON reply with success true.
		assertEquals("answers incomplete", sdk.submitAnswers(new ArrayList<Integer>(Arrays.asList(0)), "survey-general"));
		assertTrue(sdk.submitAnswers(new ArrayList<Integer>(Arrays.asList(0, 2)), "survey-general").contains("\"success\":true"));
		assertEquals(Arrays.asList("survey-general"), user.server.answeredSurveys.get(user.uid));
		assertTrue(Host.idleUntil(() -> names(sdk.getSurveys()).equals("[]"), 10000));
		// Waits a further second so a late refresh cannot bring the answered survey back after the
		// check has passed.
		Host.idleUntil(() -> false, 1000);
		assertEquals("answered", "[]", names(sdk.getSurveys()));

		sdk.redeemPromo(user.listener, sdk.getPromoFromId("promo-cafe"), "loc-cafe-branch", "pg-coffee", new JSONObject("{\"item-latte\": 1}"));
		assertTrue("after joining the promo", Host.idleUntil(() -> names(sdk.getSurveys()).equals("[Your coffee]"), 15000));
	}
}
