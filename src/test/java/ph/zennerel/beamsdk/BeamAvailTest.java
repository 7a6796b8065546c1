/*
 * Checks that availing known content calls back with its id, loads that content and is recorded on
 * the server. It also checks that an unknown id reports a fixed failure message.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamAvailTest {

	@Test
	public void availPromoSucceedsOrFails() throws Exception {
		BeamUser user = new BeamUser("0917 555 0603");
		user.beam.availPromo(user.listener, "content-cafe");
		assertTrue(Host.idleUntil(() -> user.listener.has("availPromoSuccess") && user.listener.has("InRangeContentLoaded"), 10000));
		assertEquals("content-cafe", user.listener.last("availPromoSuccess")[1]);
		// The server logs each avail as the uid, a space and the content id.
		assertEquals(user.uid + " content-cafe", user.server.beamAvails.get(0));

		user.beam.availPromo(user.listener, "content-unknown");
		assertTrue(Host.idleUntil(() -> user.listener.has("failure"), 10000));
		assertEquals("Something went wrong!\n Please try again later.", user.listener.last("failure")[1]);
	}
}
