/*
 * Checks Session's authorization state. A new session is inactive, with empty strings rather than
 * nulls for its fields. authorize stores the user name and uid where a separate Session object can
 * read them. An empty user name keeps the session inactive, and deAuthorize clears both fields
 * back to empty strings.
 */
package ph.zennerel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void authorizeAndDeAuthorize() {
		Session session = new Session(RuntimeEnvironment.getApplication());
		assertFalse(session.isActive());
		assertEquals("", session.getSession().get(Session.UID));

		session.authorize("+639171230001", "uid-1");
		// A fresh Session object reports active, so the authorization is kept outside the instance
		// that wrote it.
		assertTrue(new Session(RuntimeEnvironment.getApplication()).isActive());
		assertEquals("uid-1", session.getSession().get(Session.UID));
		assertEquals("+639171230001", session.getSession().get(Session.USERNAME));

		// A uid alone does not make the session active.
		session.authorize("", "uid-2");
		assertFalse("no user name", session.isActive());

		session.authorize("+639171230001", "uid-1");
		session.deAuthorize();
		assertFalse(session.isActive());
		assertEquals("", session.getSession().get(Session.USERNAME));
		assertEquals("", session.getSession().get(Session.UID));
	}
}
