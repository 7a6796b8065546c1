/*
 * Plain holder for one prize group: an id, a name, a redemption count, a list of items and the
 * same items as a raw JSON object. Setters store exactly what they are given with no checks, and
 * getters hand back the same references.
 */
package com.zennerel.hypesdk.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class HypePrizeGroup {

	private String id;
	private String name;
	private int redemptionCount;
	private ArrayList<HypeItem> items;
	private JSONObject itemDict;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRedemptionCount() {
		return redemptionCount;
	}

	public void setRedemptionCount(int redemptionCount) {
		this.redemptionCount = redemptionCount;
	}

	public ArrayList<HypeItem> getItems() {
		return items;
	}

	/**
	 * items and itemDict are separate fields, and neither setter updates the other, so they can
	 * disagree.
	 */
	public void setItems(ArrayList<HypeItem> items) {
		this.items = items;
	}

	public JSONObject getItemDict() {
		return itemDict;
	}

	public void setItemDict(JSONObject itemDict) {
		this.itemDict = itemDict;
	}

	@Override
	public String toString() {
		// Leaves out items and itemDict.
		return "HypePrizeGroup [id=" + id + ", name=" + name + ", redemptionCount=" + redemptionCount + "]";
	}

}
