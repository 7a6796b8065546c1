package com.zennerel.hypesdk.model;

import java.util.Date;

/**
 * Represents an individual subscription to a {@link HypePromo}.
 */
public class HypeSubscription {

	private String id;
	private String code;
	/**
	 * The link back to the promo is set on its own; setting it here does not add this subscription
	 * to the promo's subscriptions list.
	 */
	private HypePromo promo;

	private Date subscriptionDate;
	private Date redemptionDate;

	private HypeBranch redemptionBranch;
	private HypeItem item;

	/**
	 * canBeRedeemed, isRedeemed and redemptionDate are independent; nothing here keeps them in
	 * agreement.
	 */
	private boolean canBeRedeemed;
	private boolean isRedeemed;

	/**
	 * Leaves every field null or false until the setters run.
	 */
	public HypeSubscription() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isRedeemed() {
		return isRedeemed;
	}

	public void setRedeemed(boolean isRedeemed) {
		this.isRedeemed = isRedeemed;
	}

	public Date getSubscriptionDate() {
		return subscriptionDate;
	}

	public void setSubscriptionDate(Date subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}

	public Date getRedemptionDate() {
		return redemptionDate;
	}

	public void setRedemptionDate(Date redemptionDate) {
		this.redemptionDate = redemptionDate;
	}

	public HypeBranch getRedemptionBranch() {
		return redemptionBranch;
	}

	public void setRedemptionBranch(HypeBranch redemptionBranch) {
		this.redemptionBranch = redemptionBranch;
	}

	public HypeItem getItem() {
		return item;
	}

	public void setItem(HypeItem item) {
		this.item = item;
	}

	public HypePromo getPromo() {
		return promo;
	}

	public void setPromo(HypePromo promo) {
		this.promo = promo;
	}

	public boolean isCanBeRedeemed() {
		return canBeRedeemed;
	}

	public void setCanBeRedeemed(boolean canBeRedeemed) {
		this.canBeRedeemed = canBeRedeemed;
	}

}
