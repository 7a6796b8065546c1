package com.zennerel.hypesdk;

import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePrizeGroup;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;
import com.zennerel.hypesdk.model.HypeSurvey;

import java.util.ArrayList;

public interface HypeListener {

	// promo entering or leaving range
	public void inRangePromo(HypePromo promo);
	public void outOfRange(HypePromo promo);
	// list of promos currently in range
	public void inRangePromosUpdate(ArrayList<HypePromo> ipr);
	
	// sync finished, with its result
	public void syncFinished(boolean finished);
	
	// redemption of an item for a promo
	public void redemptionForPromo(HypePromo promo, HypeItem item);
	
	// surveys to be shown
	public void triggerSurveys(ArrayList<HypeSurvey> surveys);
	
	// Failure and Completion handlers
	public void failure(String callback);
	public void completion(String callback);

	//  Redeem Promo Completion
	public void redeemPromoCompletion(HypePromo mhp, ArrayList<HypeItem> mhitems, String confirmation);

	// Redeem Promo Completion for a single item
	public void redeemPromoCompletion(HypePromo promo,HypeItem item, String sender);
	
	public void getPromoFromQRCodeCompletion(HypePrizeGroup selectedItem, HypePromo promo, HypeBranch qrBranch);

	public void getPromoFromQRCodeCompletion(ArrayList<HypeItem> items,HypePromo promo,HypeBranch branch);

	public void subscriptionUpdate(ArrayList<HypeSubscription> shs);

}
