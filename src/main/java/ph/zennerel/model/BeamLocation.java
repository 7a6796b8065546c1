/*
 * Holds one synced location: identity, type, content and notification strings, a storage path and
 * a distance, with getters and setters only. Beacon identifiers are not separate fields. They stay
 * inside the raw JSON object held as dict, so any code that needs them reads that object.
 */
package ph.zennerel.model;

import org.json.JSONObject;

/**
 * Location synced from the server: an indoor beacon (major and minor in the dict) or an outdoor geofence. The dict holds the raw JSON.
 */
public class BeamLocation {

	private String id;
	private String name;
	private String type;
	/**
	 * Stored by reference, so changes made to the returned JSONObject are seen by every holder of
	 * this location.
	 */
	private JSONObject dict;
	private String contentId;
	private String contentName;
	private String notificationMessage;
	/**
	 * Kept as a string, so any numeric use of the dwell needs parsing by the caller.
	 */
	private String notificationDwell;
	private String s3Path;
	/**
	 * Stays 0.0 until setDistance is called.
	 */
	private double distance;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject getDict() {
		return dict;
	}

	public void setDict(JSONObject dict) {
		this.dict = dict;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public String getNotificationDwell() {
		return notificationDwell;
	}

	public void setNotificationDwell(String notificationDwell) {
		this.notificationDwell = notificationDwell;
	}

	public String getS3Path() {
		return s3Path;
	}

	public void setS3Path(String s3Path) {
		this.s3Path = s3Path;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
