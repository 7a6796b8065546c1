/*
 * Collects every HypeListener and BeamListener callback into one list of name-and-argument arrays,
 * which tests search by name through last and has. Each callback passes its own label followed by
 * its arguments, so element zero of every entry is the label and the arguments start at index one.
 */
package com.zennerel.hypesdk;

import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePrizeGroup;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;
import com.zennerel.hypesdk.model.HypeSurvey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.zennerel.beamsdk.BeamListener;
import ph.zennerel.model.BeamLocation;

/** Records each HypeListener and BeamListener callback as its name and arguments. */
public class Recorder implements HypeListener, BeamListener {

	/**
	 * A copy-on-write list lets callbacks on background threads append while a test thread
	 * iterates it, with no locking.
	 */
	public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

	private void add(Object... call) {
		calls.add(call);
	}

	/** The arguments of the last call of that name, or null. */
	public Object[] last(String name) {
		// Scans from the end so the most recent call wins: for entries [inRange a, inRange b] it
		// returns the b entry.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return calls.get(i);
			}
		}
		return null;
	}

	/**
	 * True once any call with that label has been recorded.
	 */
	public boolean has(String name) {
		return last(name) != null;
	}

	public void inRangePromo(HypePromo promo) { add("inRangePromo", promo); }
	/**
	 * Labelled outOfRangePromo to keep it apart from the BeamLocation overload below, which
	 * records as outOfRange.
	 */
	public void outOfRange(HypePromo promo) { add("outOfRangePromo", promo); }
	public void inRangePromosUpdate(ArrayList<HypePromo> promos) { add("inRangePromosUpdate", promos); }
	public void syncFinished(boolean finished) { add("syncFinished", finished); }
	public void redemptionForPromo(HypePromo promo, HypeItem item) { add("redemptionForPromo", promo, item); }
	public void triggerSurveys(ArrayList<HypeSurvey> surveys) { add("triggerSurveys", surveys); }
	public void failure(String error) { add("failure", error); }
	public void completion(String result) { add("completion", result); }
	public void redeemPromoCompletion(HypePromo promo, ArrayList<HypeItem> items, String branchId) { add("redeemPromoCompletion", promo, items, branchId); }
	/**
	 * The single-item overload records as redeemItemCompletion, apart from the list overload
	 * above.
	 */
	public void redeemPromoCompletion(HypePromo promo, HypeItem item, String branchId) { add("redeemItemCompletion", promo, item, branchId); }
	public void getPromoFromQRCodeCompletion(HypePrizeGroup group, HypePromo promo, HypeBranch branch) { add("qrCompletion", group, promo, branch); }
	/**
	 * Likewise, the item-list QR overload records as qrItemsCompletion, apart from qrCompletion
	 * for a prize group.
	 */
	public void getPromoFromQRCodeCompletion(ArrayList<HypeItem> items, HypePromo promo, HypeBranch branch) { add("qrItemsCompletion", items, promo, branch); }
	public void subscriptionUpdate(ArrayList<HypeSubscription> subscriptions) { add("subscriptionUpdate", subscriptions); }
	public void inRange(BeamLocation location) { add("inRange", location); }
	public void outOfRange(BeamLocation location) { add("outOfRange", location); }
	public void inRanges(ArrayList<BeamLocation> locations) { add("inRanges", locations); }
	public void InRangeContentLoaded(BeamLocation location, String content) { add("InRangeContentLoaded", location, content); }
	public void availPromoSuccess(String contentId) { add("availPromoSuccess", contentId); }
}
