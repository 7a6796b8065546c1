/*
 * A minimal HypeSDK host activity. onCreate builds the SDK and registers the activity for
 * callbacks. Only while the SDK reports it is not activated, it also submits a map of user details
 * for activation by mobile number. Every callback prints its arguments, with lists reduced to
 * names by names(). Two of the callbacks also raise flags that ExampleHost polls to decide when
 * start-up has settled.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.zennerel.hypesdk.HypeListener;
import com.zennerel.hypesdk.HypeSDK;
import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePrizeGroup;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;
import com.zennerel.hypesdk.model.HypeSurvey;

import java.util.ArrayList;
import java.util.HashMap;

/** The shortest host app: it starts HypeSDK, activates once, and prints each callback it gets. */
public class ExampleActivity extends Activity implements HypeListener {

	/**
	 * Package-private, so ExampleHost in the same package can read regions and profile from the
	 * SDK after start-up.
	 */
	HypeSDK hypeSDK;
	/**
	 * Set by syncFinished and by inRangePromosUpdate, and never cleared; ExampleHost waits for
	 * both to be true.
	 */
	boolean synced;
	boolean promosUpdated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hypeSDK = new HypeSDK(this, this);
		hypeSDK.addListener(this);
		// The details are submitted only while the SDK reports no activation, so later onCreate
		// calls do not submit them again once that state holds.
		if (!hypeSDK.isActivated()) {
			// The activation tests show these fields are checked. An empty value fails with All
			// Fields Required, and a malformed email fails with Invalid Email Address.
			HashMap<String, String> user = new HashMap<String, String>();
			user.put("msisdn", "0917 123 4567");
			user.put("name", "Juan dela Cruz");
			user.put("email", "juan@mail.example");
			user.put("location", "Makati");
			user.put("gender", "male");
			user.put("birthdate", "May/01/1990");
			// The outcome comes back later through this activity's failure or completion callback,
			// not as a return value.
			hypeSDK.activateWithMobileNumber(this, user);
		}
	}

	/**
	 * Builds the bracketed, comma-separated text that ArrayList.toString gives over each element's
	 * display name; an empty list gives [].
	 */
	private static String names(ArrayList<?> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : list) {
			// Promos, surveys and items print their own name, and a subscription prints its
			// promo's name. Any other element, null included, falls back to String.valueOf.
			names.add(o instanceof HypePromo ? ((HypePromo) o).getName() : o instanceof HypeSurvey ? ((HypeSurvey) o).getName()
					: o instanceof HypeItem ? ((HypeItem) o).getName() : o instanceof HypeSubscription ? ((HypeSubscription) o).getPromo().getName() : String.valueOf(o));
		}
		return names.toString();
	}

	public void inRangePromo(HypePromo promo) { System.out.println("inRangePromo: " + promo.getName()); }
	public void outOfRange(HypePromo promo) { System.out.println("outOfRange: " + promo.getName()); }
	public void inRangePromosUpdate(ArrayList<HypePromo> promos) { promosUpdated = true; System.out.println("inRangePromosUpdate: " + names(promos)); }
	public void syncFinished(boolean finished) { synced = true; System.out.println("syncFinished: " + finished); }
	public void redemptionForPromo(HypePromo promo, HypeItem item) { System.out.println("redemptionForPromo: " + promo.getName() + ", " + item.getName()); }
	public void triggerSurveys(ArrayList<HypeSurvey> surveys) { System.out.println("triggerSurveys: " + names(surveys)); }
	public void failure(String error) { System.out.println("failure: " + error); }
	public void completion(String result) { System.out.println("completion: " + result); }
	public void redeemPromoCompletion(HypePromo promo, ArrayList<HypeItem> items, String branchId) { System.out.println("redeemPromoCompletion: " + promo.getName() + " " + names(items) + " at " + branchId); }
	public void redeemPromoCompletion(HypePromo promo, HypeItem item, String branchId) { System.out.println("redeemPromoCompletion: " + promo.getName() + " " + item.getName() + " at " + branchId); }
	public void getPromoFromQRCodeCompletion(HypePrizeGroup group, HypePromo promo, HypeBranch branch) { System.out.println("getPromoFromQRCodeCompletion: " + group.getName() + ", " + promo.getName() + ", " + branch.getName()); }
	public void getPromoFromQRCodeCompletion(ArrayList<HypeItem> items, HypePromo promo, HypeBranch branch) { System.out.println("getPromoFromQRCodeCompletion: " + names(items) + ", " + promo.getName() + ", " + branch.getName()); }
	public void subscriptionUpdate(ArrayList<HypeSubscription> subscriptions) { System.out.println("subscriptionUpdate: " + names(subscriptions)); }
}
