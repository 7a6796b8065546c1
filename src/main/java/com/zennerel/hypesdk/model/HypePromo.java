/*
 * Mutable record of one promotion: where it applies (branches, indoor and outdoor lists), when it
 * runs (a start and end date plus day, weekday and hour lists), what it gives (prizes and prize
 * groups), how it notifies, and its subscriptions. Each accessor only reads or assigns its field,
 * with no parsing or validation, so collections are shared by reference and unset fields stay
 * null, 0 or false. The boolean status flags and the unredeemed subscription are stored, not
 * derived, so whoever builds the object must set them consistently with the other fields.
 */
package com.zennerel.hypesdk.model;

import java.util.ArrayList;
import java.util.Date;

public class HypePromo {

	private String id;
	private ArrayList<HypeBranch> branches;
	private String name;
	private ArrayList<HypeItem> prizes;
	/**
	 * prizes and prizegroups are independent lists, and nothing here keeps them in sync.
	 */
	private ArrayList<HypePrizeGroup> prizegroups;
	private String content;
	private String type;
	/**
	 * Neither date is checked here, so nothing enforces that startDuration comes before
	 * endDuration.
	 */
	private Date startDuration;
	private Date endDuration;
	private int concurrency;
	/**
	 * The schedule and location filters are kept as raw strings, and nothing here parses or
	 * compares them.
	 */
	private ArrayList<String> days;
	private ArrayList<String> weekdays;
	private ArrayList<String> hours;
	private ArrayList<String> indoors;
	private ArrayList<String> outdoors;
	/**
	 * Defaults to 0 when never set, and nothing here interprets the throttle value.
	 */
	private int notificationThrottle;
	private String notificationMessage;
	private boolean isNotificationEnabled;
	private String notificationType;

	/**
	 * All six flags default to false and are never computed from the dates, branches or limits
	 * here; for example inDateRange stays false even when the current time lies between
	 * startDuration and endDuration, until a caller sets it.
	 */
	private boolean isCustomerType;
	private boolean isMerchantType;
	private boolean isAllowedToSubscribe;
	private boolean inDateRange;
	private boolean inLimit;
	private boolean isIncludedBranch;

	/**
	 * Held apart from the subscriptions list, so it need not be one of that list's elements.
	 */
	private HypeSubscription unredeemedSubscription;

	private ArrayList<HypeSubscription> subscriptions;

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

	/**
	 * Returns the same field as unredeemedSubscription() below, so either accessor may be used.
	 */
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

	@Override
	public String toString() {
		// Lists the branches through their own toString; it leaves out subscriptions, so a promo
		// and a subscription that point at each other do not recurse here.
		return "HypePromo [id=" + id + ", name=" + name + ", branches=" + branches + "]";
	}

	public ArrayList<HypePrizeGroup> getPrizegroups() {
		return prizegroups;
	}

	public void setPrizegroups(ArrayList<HypePrizeGroup> prizegroups) {
		this.prizegroups = prizegroups;
	}

	public ArrayList<HypeItem> getPrizes() {
		return prizes;
	}

	public void setPrizes(ArrayList<HypeItem> prizes) {
		this.prizes = prizes;
	}
}
