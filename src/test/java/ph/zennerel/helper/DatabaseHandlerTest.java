/*
 * Checks DatabaseHandler's coupon table through add, find by code, list, delete by promotion id
 * and delete all. A second coupon with an already stored promotion id does not add a row. A code
 * that is not found gives a Coupon whose code is null, not a null Coupon.
 */
package ph.zennerel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.zennerel.model.Coupon;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	/**
	 * The dates are fixed and identical for every coupon, so rows differ only in promotion id,
	 * code and name.
	 */
	private static Coupon coupon(String promotionId, String code, String name) {
		Coupon coupon = new Coupon();
		coupon.setPromotionId(promotionId);
		coupon.setCode(code);
		coupon.setPromotionName(name);
		coupon.setStartDate("2026-12-01T00:00:00+0000");
		coupon.setEndDate("2026-12-31T00:00:00+0000");
		return coupon;
	}

	@Test
	public void addFindListAndDelete() {
		DatabaseHandler database = new DatabaseHandler(RuntimeEnvironment.getApplication());
		database.addCoupon(coupon("p1", "CAFE10", "10% off"));
		database.addCoupon(coupon("p2", "BOOK1", "Free bookmark"));
		database.addCoupon(coupon("p1", "OTHER", "Repeated promotion"));

		Coupon found = database.findCouponByCode("CAFE10");
		assertEquals("p1", found.getPromotionId());
		assertEquals("10% off", found.getPromotionName());
		assertEquals("2026-12-31T00:00:00+0000", found.getEndDate());
		assertNull("a repeated promotion id keeps the first row", database.findCouponByCode("OTHER").getCode());
		// Three adds give two rows, because the repeated "p1" coupon is not stored.
		assertEquals(2, database.getAllCoupon().size());

		// Deleting by promotion id removes the "CAFE10" row. "BOOK1" is then the only row left.
		database.deleteCouponById("p1");
		assertNull(database.findCouponByCode("CAFE10").getCode());
		assertEquals("BOOK1", database.getAllCoupon().get(0).getCode());
		database.deleteAllCoupon();
		assertEquals(0, database.getAllCoupon().size());
	}
}
