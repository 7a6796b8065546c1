package com.zennerel.hypesdk.model;

import android.location.Location;

import org.json.JSONArray;

/**
 * Branch of a promo, built from a synced BeamSDK location: a circle (location and radius) or a polygon.
 */
public class HypeBranch {

	private String id;
	private String name;
	/**
	 * Meaningful only in the circle form together with location; stored as given, so 0 and
	 * negative values are kept.
	 */
	private float radius;
	private Location location;
	/**
	 * Kept as the raw JSON array; this class neither parses nor checks its points.
	 */
	private JSONArray polygon;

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

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public JSONArray getPolygon() {
		return polygon;
	}

	public void setPolygon(JSONArray polygon) {
		this.polygon = polygon;
	}
}
