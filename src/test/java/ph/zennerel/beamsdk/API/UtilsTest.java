/*
 * Checks the request signing, digest, birth-date and JSON helpers against values computed
 * independently in the test. X-Auth values are rebuilt with the platform's HMAC-SHA256 and
 * compared piece by piece.
 */
package ph.zennerel.beamsdk.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {

	/**
	 * Computes HMAC-SHA256 over the UTF-8 bytes and writes each byte as two lower-case hex digits,
	 * giving 64 characters.
	 */
	private static String hmacHex(String key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** msisdn, then 64 hex digits of HMAC-SHA256 keyed by the UDID over the lower-cased request, then the nonce. */
	private static void assertAuth(String auth, String msisdn, String udid, String request, String timestamp) throws Exception {
		assertTrue(auth.startsWith(msisdn));
		// The last seven characters are a nonce with no leading zero, and the same nonce also
		// enters the signed message.
		String nonce = auth.substring(auth.length() - 7);
		assertTrue(nonce.matches("[1-9]\\d{6}"));
		// Rebuilds the signature from the request, the nonce, a colon and the timestamp, all
		// lower-cased. For example, GET/api/Regions? with nonce n and timestamp 1700000000 signs
		// get/api/regions?n:1700000000.
		assertEquals(hmacHex(udid, (request + nonce + ":" + timestamp).toLowerCase()), auth.substring(msisdn.length(), auth.length() - 7));
	}

	@Test
	public void xAuthSignsMethodPathParametersNonceAndTimestamp() throws Exception {
		// With null parameters, the signed request still ends in a bare question mark.
		assertAuth(Utils.generateXAUTH("GET", "/api/Regions", null, "Udid-1", "639171230001", "1700000000"),
				"639171230001", "Udid-1", "GET/api/Regions?", "1700000000");
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("promo_id", "P1");
		map.put("branch_id", "B1");
		// promo_id is inserted before branch_id, yet the signed query lists branch_id first, so
		// map parameters are sorted by name.
		assertAuth(Utils.generateXAUTH("post", "/api/x", map, "udid", "uid9", "5"), "uid9", "udid", "post/api/x?branch_id=B1&promo_id=P1", "5");

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("branch_id", "B1"));
		params.add(new BasicNameValuePair("promo_id", "P1"));
		// A name-value list yields the same query form as the map.
		assertAuth(Utils.generateXAUTHparams("post", "/api/promos", params, "udid", "uid9", "7"),
				"uid9", "udid", "post/api/promos?branch_id=B1&promo_id=P1", "7");
	}

	@Test
	public void digests() throws Exception {
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				Utils.hmacDigest("The quick brown fox jumps over the lazy dog", "key"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.SHA1("abc"));
	}

	@Test
	public void birthDates() {
		TimeZone zone = TimeZone.getDefault();
		// Pins the default zone to Manila so the expected strings do not vary with the machine;
		// finally restores it for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Manila"));
		try {
			Calendar date = Calendar.getInstance();
			date.clear();
			date.set(1990, Calendar.MAY, 1);
			// The output keeps the local calendar date, May 1, although midnight in Manila falls
			// on April 30 in UTC.
			assertEquals("1990-05-01T16:00:00+00:00", Utils.formatBirthDate(date.getTime()));
			assertEquals("1990-05-01T16:00:00+00:00", Utils.formatBirthDate(date.getTimeInMillis()));

			Calendar max = Calendar.getInstance();
			// The latest allowed birth date is today sixteen years back at hour zero: same month
			// and day, year minus 16.
			max.setTimeInMillis(Utils.getMaxBirthDate());
			Calendar now = Calendar.getInstance();
			assertEquals(now.get(Calendar.YEAR) - 16, max.get(Calendar.YEAR));
			assertEquals(now.get(Calendar.MONTH), max.get(Calendar.MONTH));
			assertEquals(now.get(Calendar.DAY_OF_MONTH), max.get(Calendar.DAY_OF_MONTH));
			assertEquals(0, max.get(Calendar.HOUR_OF_DAY));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void jsonToStringMap() throws Exception {
		// Non-string values come back as their JSON text, so 30 becomes "30" and the array its
		// compact form.
		HashMap<String, String> map = Utils.jsonString2Map(new JSONObject("{\"name\":\"Ana\",\"age\":30,\"tags\":[\"a\"]}"));
		assertEquals("Ana", map.get("name"));
		assertEquals("30", map.get("age"));
		assertEquals("[\"a\"]", map.get("tags"));
		assertEquals(3, map.size());
	}
}
