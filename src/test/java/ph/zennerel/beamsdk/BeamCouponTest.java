/*
 * Checks coupons from the server, filtering by merchant, and caching in preferences and in the
 * database. It also checks that an expiry notice is posted once for the coupon nearing its end,
 * and not for one ending later.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ph.zennerel.helper.DatabaseHandler;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamCouponTest {

	@Test
	public void couponsFromServerCacheDatabaseAndExpiryNotice() throws Exception {
		BeamUser user = new BeamUser("0917 555 0605");
		String coupons = user.beam.getCoupons();
		assertTrue(coupons.contains("CAFE10") && coupons.contains("BOOK1"));
		String books = user.beam.getCouponsWithMerchantId("m-books");
		assertTrue(books.contains("BOOK1") && !books.contains("CAFE10"));
		SharedPreferences prefs = user.activity.getSharedPreferences("intelle", 0);
		// The preference cache fills in the background, so the test waits for it before comparing
		// it with getCoupons.
		assertTrue(Host.idleUntil(() -> !prefs.getString("coupons", "").equals(""), 10000));
		assertEquals(prefs.getString("coupons", ""), user.beam.getCoupons());

		DatabaseHandler database = new DatabaseHandler(user.activity);
		// Both coupons reach the database asynchronously, keyed so they can be found by code.
		assertTrue(Host.idleUntil(() -> database.getAllCoupon().size() == 2, 10000));
		assertEquals("coupon-cafe", database.findCouponByCode("CAFE10").getPromotionId());

		NotificationManager manager = (NotificationManager) user.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.idleUntil(() -> Shadows.shadowOf(manager).getNotification("10% off at Corner Cafe", 0) != null, 15000));
		// The bookmark coupon ends in 20 days, too far off for an expiry notice.
		assertNull("the coupon ending in 20 days", Shadows.shadowOf(manager).getNotification("Free bookmark", 0));
		// Clearing notifications and then waiting nine seconds shows the cafe notice is not posted
		// a second time.
		manager.cancelAll();
		Host.idleUntil(() -> false, 9000);
		assertNull("notified once", Shadows.shadowOf(manager).getNotification("10% off at Corner Cafe", 0));
	}
}
