/*
 * Mutable record of one user's subscription to a promo: its id and code, the promo, the
 * subscription and redemption dates, the branch where it was redeemed, the items it grants, and
 * raw JSON for the item dictionary and any extra data. Accessors only assign and return fields, so
 * values are shared by reference and are never checked against each other.
 */
package com.zennerel.hypesdk.model;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class HypeSubscription {

    private String id;
    private String code;
    /**
     * setPromo does not add this subscription to the promo's subscriptions list, so callers must
     * link both sides themselves if they need both.
     */
    private HypePromo promo;
    private Date subscriptionDate;
    /**
     * Null until set, and not tied to the redeemed flag.
     */
    private Date redemptionDate;
    private HypeBranch redemptionBranch;
    /**
     * item and items are separate, and setting one leaves the other unchanged.
     */
    private HypeItem item;
    private ArrayList<HypeItem> items;
    private JSONObject itemDict;
    /**
     * Independent of isRedeemed, so both flags can be true together unless the caller sets them
     * consistently.
     */
    private boolean canBeRedeemed;

    // Flags
    private boolean isRedeemed;

    /**
     * Opaque JSON that is stored and returned unchanged, never read here.
     */
    private JSONObject data;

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

    public ArrayList<HypeItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<HypeItem> items) {
        this.items = items;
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

    public JSONObject getItemDict() {
        return itemDict;
    }

    public void setItemDict(JSONObject itemDict) {
        this.itemDict = itemDict;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
