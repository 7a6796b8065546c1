/*
 * Builds encrypted QR codes and checks getPromoFromQRCode. A well-formed code completes after
 * idling with the prize group holding the server's items, the promo and the branch. Bad codes fail
 * during the call. Undecryptable text or a two-field payload gives invalid qrcode, a branch
 * outside the promo gives promo branch not allowed, and an id unknown to the synced data gives
 * promo not found.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypePrizeGroup;
import com.zennerel.hypesdk.model.HypePromo;

import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HypeQRCodeTest {

	/** A merchant's QR code: the payload encrypted with the password the SDK derives from the API key. */
	static String qrCode(String payload) throws Exception {
		// The password is the hex SHA-256 of three hex digests joined in order: MD5 of "entropy",
		// SHA-1 of the API key, then MD5 of "hype". Changing any part or their order gives a
		// different password.
		String password = new String(Hex.encodeHex(DigestUtils.sha256(new String(Hex.encodeHex(DigestUtils.md5("entropy")))
				+ new String(Hex.encodeHex(DigestUtils.sha1(StubServers.API_KEY))) + new String(Hex.encodeHex(DigestUtils.md5("hype"))))));
		// JNCryptor's AES-256 output, Base64-encoded with the JDK encoder, is the text that a code
		// carries.
		return Base64.getEncoder().encodeToString(new AES256JNCryptor().encryptData(payload.getBytes(), password.toCharArray()));
	}

	@Test
	public void qrCodeGivesThePrizeGroupWithTheServersItems() throws Exception {
		HypeUser user = new HypeUser("0917 123 0701");
		// The payload is three ids separated by semicolons, in the order promo, branch, prize
		// group.
		user.sdk.getPromoFromQRCode(qrCode("promo-cafe;loc-cafe-branch;pg-coffee"), user.listener);
		assertTrue(Host.idleUntil(() -> user.listener.has("qrCompletion"), 10000));
		Object[] done = user.listener.last("qrCompletion");
		HypePrizeGroup group = (HypePrizeGroup) done[1];
		assertEquals("pg-coffee", group.getId());
		assertEquals("Blueberry Muffin", group.getItems().get(1).getName());
		assertEquals("Coffee Break", ((HypePromo) done[2]).getName());
		assertEquals("Corner Cafe Makati", ((HypeBranch) done[3]).getName());

		user.sdk.getPromoFromQRCode("bm90IGEgcXIgY29kZQ==", user.listener);
		assertEquals("invalid qrcode", user.listener.last("failure")[1]);
		user.sdk.getPromoFromQRCode(qrCode("promo-cafe;loc-cafe-branch"), user.listener);
		assertEquals("invalid qrcode", user.listener.last("failure")[1]);
		user.sdk.getPromoFromQRCode(qrCode("promo-cafe;loc-mall;pg-coffee"), user.listener);
		assertEquals("promo branch not allowed", user.listener.last("failure")[1]);
		user.sdk.getPromoFromQRCode(qrCode("promo-added-since-sync;loc-cafe-branch;pg-coffee"), user.listener);
		assertEquals("promo not found", user.listener.last("failure")[1]);
	}
}
