package com.zennerel.hypesdk;

import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;
import com.zennerel.hypesdk.model.HypeSurvey;

import java.util.ArrayList;

public interface HypeListener {
	
	/**
	 * Device entered in the range of a promo
	 * 
	 * @param  promo added to all in range promos
	 */
	
	public void inRangePromo(HypePromo promo);
	
	/**
	 * Refresh all in range promos
	 * 
	 * @param  promos updated in range promos
	 */
	
	public void inRangePromosUpdate(ArrayList<HypePromo>promos);
	
	/**
	 * Device exits the range of the promo
	 * 
	 * @param  promo removed from all in range promos
	 */
	
	public void outOfRange(HypePromo promo);
	
	/**
	 *	Triggers when push notification for new subscription has been sent 
	 *  
	 * 	@param subscriptions new subscriptions
	 */
	
	public void subscriptionUpdate(ArrayList<HypeSubscription> subscriptions);
	
	public void syncFinished(boolean syncStatus);
	
	/**
	 *	Triggered when redemption for item is successful
	 *  
	 * 	@param promo redeemed promo
	 *  @param item redeemed item
	 */
	
	public void redemptionForPromo(HypePromo promo, HypeItem item);
	
	/**
	 * 	Triggers when a push notification for survey has been sent.
	 * 
	 *  @param surveys available surveys
	 */
	
	public void triggerSurveys(ArrayList<HypeSurvey> surveys);
	
	/**
	 *	Triggers when api call does not return code 200.
	 *  
	 *  @param error message.
	 */
	
	public void failure(String error);
	
	/**
	 *	Triggers when api call return code 200.
	 *  
	 *  @param result 
	 */
	
	public void completion(String result);
	
	/**
	 *	Triggers when a promo redemption is completed
	 *  
	 *  @param promo
	 *  @param item
	 *  @param sender
	 */
	
	public void redeemPromoCompletion(HypePromo promo,HypeItem item, String sender);
	
	/**
	 * 	Triggers when getPromoFromQRCode response code is 200. 
	 * 
	 * 	@param items
	 *  @param promo
	 *  @param branch
	 */
	
	public void getPromoFromQRCodeCompletion(ArrayList<HypeItem> items,HypePromo promo,HypeBranch branch);
	
}
