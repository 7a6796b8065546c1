package com.zennerel.hypesdk.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a promo or contest with corresponding
 * branches (physical branch locations).
 */
public class HypePromo {

	/**
	 * Every field starts null, zero or false until a setter runs; nothing here validates the
	 * values or derives one field from another.
	 */
	private String id;
	private ArrayList<HypeBranch> branches;
	private String name;
	private ArrayList<HypeItem> prizes;
	private String content;
	private String type;

	private Date startDuration;
	private Date endDuration;

	private int concurrency;
	private ArrayList<String> days;
	private ArrayList<String> weekdays;
	private ArrayList<String> hours;

	private ArrayList<String> indoors;
	private ArrayList<String> outdoors;
	private int notificationThrottle;

	private String notificationMessage;
	private boolean isNotificationEnabled;

	private String notificationType;

	private boolean isCustomerType;
	private boolean isMerchantType;
	private boolean isAllowedToSubscribe;
	/**
	 * inDateRange, inLimit and isIncludedBranch are stored as given; nothing here checks them
	 * against startDuration, endDuration or branches, so whoever builds the promo must keep them
	 * consistent.
	 */
	private boolean inDateRange;
	private boolean inLimit;
	private boolean isIncludedBranch;

	/**
	 * unredeemedSubscription is held apart from subscriptions; setting one never updates the
	 * other.
	 */
	private HypeSubscription unredeemedSubscription;
	private ArrayList<HypeSubscription> subscriptions;

	/**
	 * List getters return the stored list itself and setters keep the caller's list, so a change
	 * made through either reference shows up in this promo.
	 */
	public ArrayList<String> getIndoors() {
		return indoors;
	}

	public void setIndoors(ArrayList<String> indoors) {
		this.indoors = indoors;
	}

	public ArrayList<String> getOutdoors() {
		return outdoors;
	}

	public void setOutdoors(ArrayList<String> outdoors) {
		this.outdoors = outdoors;
	}

	public int getNotificationThrottle() {
		return notificationThrottle;
	}

	public void setNotificationThrottle(int notificationThrottle) {
		this.notificationThrottle = notificationThrottle;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public boolean isNotificationEnabled() {
		return isNotificationEnabled;
	}

	public void setNotificationEnabled(boolean isNotificationEnabled) {
		this.isNotificationEnabled = isNotificationEnabled;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public ArrayList<String> getDays() {
		return days;
	}

	public void setDays(ArrayList<String> days) {
		this.days = days;
	}

	public ArrayList<String> getWeekdays() {
		return weekdays;
	}

	public void setWeekdays(ArrayList<String> weekdays) {
		this.weekdays = weekdays;
	}

	public ArrayList<String> getHours() {
		return hours;
	}

	public void setHours(ArrayList<String> hours) {
		this.hours = hours;
	}

	public HypeSubscription getUnredeemedSubscription() {
		return unredeemedSubscription;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<HypeBranch> getBranches() {
		return branches;
	}

	public void setBranches(ArrayList<HypeBranch> branches) {
		this.branches = branches;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<HypeItem> getPrizes() {
		return prizes;
	}

	public void setPrizes(ArrayList<HypeItem> prizes) {
		this.prizes = prizes;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getStartDuration() {
		return startDuration;
	}

	public void setStartDuration(Date startDuration) {
		this.startDuration = startDuration;
	}

	public Date getEndDuration() {
		return endDuration;
	}

	public void setEndDuration(Date endDuration) {
		this.endDuration = endDuration;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public boolean isCustomerType() {
		return isCustomerType;
	}

	public void setCustomerType(boolean isCustomerType) {
		this.isCustomerType = isCustomerType;
	}

	public boolean isMerchantType() {
		return isMerchantType;
	}

	public void setMerchantType(boolean isMerchantType) {
		this.isMerchantType = isMerchantType;
	}

	public boolean isAllowedToSubscribe() {
		return isAllowedToSubscribe;
	}

	public void setAllowedToSubscribe(boolean isAllowedToSubscribe) {
		this.isAllowedToSubscribe = isAllowedToSubscribe;
	}

	public boolean isInDateRange() {
		return inDateRange;
	}

	public void setInDateRange(boolean inDateRange) {
		this.inDateRange = inDateRange;
	}

	public boolean isInLimit() {
		return inLimit;
	}

	public void setInLimit(boolean inLimit) {
		this.inLimit = inLimit;
	}

	public boolean isIncludedBranch() {
		return isIncludedBranch;
	}

	public void setIncludedBranch(boolean isIncludedBranch) {
		this.isIncludedBranch = isIncludedBranch;
	}

	/**
	 * Returns the same field as getUnredeemedSubscription.
	 */
	public HypeSubscription unredeemedSubscription() {
		return unredeemedSubscription;
	}

	public void setUnredeemedSubscription(HypeSubscription unredeemedSubscription) {
		this.unredeemedSubscription = unredeemedSubscription;
	}

	public ArrayList<HypeSubscription> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(ArrayList<HypeSubscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	/**
	 * Only id, name and branches are printed; the other fields are left out.
	 */
	@Override
	public String toString() {
		return "HypePromo [id=" + id + ", name=" + name + ", branches=" + branches + "]";
	}

}
