/*
 * Builds Apache HttpClient request objects for the SDK's REST and file endpoints without sending
 * them; callers execute the returned HttpUriRequest themselves. Every request builder sets the
 * X-APIKey, X-Tz and User-Agent headers from BeamSDK and the default time zone. Builders that open
 * a Session also add a seconds-based X-Timestamp and an X-Auth value produced by Utils from the
 * verb, an /api path, optional body parameters, the device UDID and the session uid; activation,
 * both registrations and the call request carry neither header. Builders wrapped in try/catch
 * print the error and return null, so callers must null-check, while the others let exceptions
 * reach the caller.
 */
package ph.zennerel.beamsdk.API;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ph.zennerel.beamsdk.BeamSDK;
import ph.zennerel.model.Session;

/**
 * Holds no per-call state: each static builder creates a fresh request, and only the two public
 * static strings persist between calls.
 */
public class WebService {

	private static final String USER_DATA = "/subscribers/userdata";
	private static final String REGISTER = "/subscribers/register";
	private static final String FORCE_REGISTER = "/subscribers/activate/force";
	private static final String ACTIVATE = "/subscribers/activate";
	private static final String MAKE_PLIVO_CALL = "/subscribers/plivo/call";
	/**
	 * Also reused as the prefix of the X-Auth paths for the files-host sync and sts requests, not
	 * only for location triggers.
	 */
	private static final String TRIGGER_LOCATION = "/locations";
	private static final String GET_CONTENT = "/contents";
	private static final String ADS = "/ad";
	private static final String MENU = "/menu";
	private static final String DWELL_TIME = "/events/dwell";
	private static final String AVAIL_PROMO = "/promos/avail";
	private static final String COUPONS = "/coupons";

	/**
	 * Both strings start empty and nothing in this class assigns them; the getters at the end
	 * simply return whatever value they hold at call time.
	 */
	public static String ERROR_MESSAGE = "";
	public static String USERNAME = "";

	/**
	 * Needs an "activationCode" entry in userDetails; because the whole map is also serialized
	 * into userData, that code travels twice. Any exception, including a missing code, is printed
	 * and null is returned.
	 */
	public static HttpUriRequest apiRequestActivate(
			HashMap<String, String> userDetails, String uid) {
		HttpPost httppost;
		try {
			String uri = "http://api.example:80/api" + ACTIVATE;
			httppost = new HttpPost(uri);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uid", new StringBody(uid));
			reqEntity.addPart("activation_code", new StringBody(
					userDetails.get("activationCode")));

			// JSONObject(Map) turns every map entry into a JSON member, so extra keys the caller
			// adds are sent to the server as well.
			JSONObject jsonobj = new JSONObject(userDetails);
			reqEntity.addPart("userData",
					new StringBody(jsonobj.toString()));

			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			// getID() gives an Olson name such as "Asia/Manila"; the trailing toString() on that
			// String returns the same value.
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends only the uid part; no Session is read, so no X-Timestamp or X-Auth header is attached.
	 */
	public static HttpUriRequest apiRequestPlivoCall(String uid) {
		HttpPost httppost;
		try {
			String uri = "http://api.example:80/api" + MAKE_PLIVO_CALL;
			httppost = new HttpPost(uri);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uid", new StringBody(uid));

			httppost.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);
			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * GET with no body, so null is passed as the parameter list; nothing is caught here, so a
	 * failure in Session or Utils propagates to the caller.
	 */
	public static HttpUriRequest apiRequestGetAds(Context context) {
		String uri = "http://api.example:80/api" + ADS;
		HttpGet httpget;

		httpget = new HttpGet(uri);

		Session session = new Session(context);

		// Seconds since the epoch: 1700000000123 ms divided by 1000 gives "1700000000".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The same timestamp string goes into both X-Auth and X-Timestamp, so the two headers
		// always describe one instant.
		String auth = Utils.generateXAUTHparams("get", "/api" + ADS, null,
				Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * Only UnsupportedEncodingException from StringBody is caught and turned into null; runtime
	 * exceptions still propagate.
	 */
	public static HttpUriRequest apiRequestRegister(String udid, String username) {

		HttpPost httppost;
		try {
			String uri = "http://api.example:80/api" + REGISTER;
			httppost = new HttpPost(uri);

			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("udid", new StringBody(udid));
			reqEntity.addPart("username", new StringBody(username));

			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * beacon_id is appended to the path as given, e.g. "b12" gives /api/menu/b12, and local_path
	 * is sent both as an X-Auth parameter and as a body part.
	 */
	public static HttpUriRequest apiRequestGetMerchantMenu(Context context,
			String beacon_id, String local_path) {

		String id = "/" + beacon_id;
		String uri = "http://api.example:80/api" + MENU + id;
		HttpPost httppost;

		httppost = new HttpPost(uri);
		Session session = new Session(context);

		ArrayList<BasicNameValuePair> postparameters = new ArrayList<BasicNameValuePair>();
		postparameters.add(new BasicNameValuePair("local_path", local_path));

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTHparams("post", "/api" + MENU
				+ id, postparameters, Utils.getUDID(context),
				session.getSession().get("uid"), timestamp);

		httppost.setHeader("X-Timestamp", timestamp);
		httppost.setHeader("X-Auth", auth);
		httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
		httppost.setHeader("X-Tz", TimeZone.getDefault().getID()
				.toString());
		httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

		MultipartEntity reqEntity = new MultipartEntity();
		// If StringBody fails, the empty entity is still attached and the request is returned,
		// while X-Auth was already computed with local_path.
		try {
			reqEntity.addPart("local_path",
					new StringBody(local_path));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httppost.setEntity(reqEntity);

		return httppost;
	}

	/**
	 * The request goes to the files host at /sync/<API_KEY>, but X-Auth is computed over
	 * /api/locations/sync/<API_KEY>, using generateXAUTH rather than generateXAUTHparams.
	 */
	public static HttpUriRequest apiRequestSync(Context context) {
		String uri = "http://files.example" + "/sync/"
				+ BeamSDK.API_KEY;
		
		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api"
				+ TRIGGER_LOCATION + "/sync/" + BeamSDK.API_KEY,
				null, Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID()
				.toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * Only beacon_id[0] is used and any further arguments are ignored; calling with no argument
	 * throws ArrayIndexOutOfBoundsException. For "b1" both the URL and the X-Auth path end in
	 * /api/locations/b1/trigger.
	 */
	public static HttpUriRequest apiRequestTriggerBeacon(Context context,
			String... beacon_id) {
		String uri = "http://api.example:80/api" + TRIGGER_LOCATION
				+ "/" + beacon_id[0] + "/trigger";
		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api"
				+ TRIGGER_LOCATION + "/" + beacon_id[0] + "/trigger", null,
				Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID()
				.toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	public static HttpUriRequest apirequestGetBeaconContentS3Path(
			Context context, String... s3_file_path) {
		String uri = "http://files.example" + s3_file_path[0];
		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api" + GET_CONTENT
				+ s3_file_path[0], null, Utils.getUDID(context),
				session.getSession().get("uid"), timestamp);

		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * Same path as apiRequestPostProfile but a GET with no body; any exception is printed and null
	 * returned.
	 */
	public static HttpUriRequest apiRequestGetProfile(Context context) {
		HttpGet httpget;

		try {
			String uri = "http://api.example:80/api" + USER_DATA;
			httpget = new HttpGet(uri);
			Session session = new Session(context);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String auth = Utils.generateXAUTH("get", "/api" + USER_DATA,
					null, Utils.getUDID(context), session.getSession()
							.get("uid"), timestamp);

			httpget.setHeader("X-Timestamp", timestamp);
			httpget.setHeader("X-Auth", auth);
			httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
			httpget.setHeader("X-Tz", TimeZone.getDefault().getID()
					.toString());
			httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);
			return httpget;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Each map entry becomes both a multipart body part and an X-Auth parameter with the same
	 * name.
	 */
	public static HttpUriRequest apiRequestPostProfile(Context context,
			HashMap<String, String> userDetails) {
		HttpPost httppost;
		try {
			String uri = "http://api.example:80/api" + USER_DATA;
			httppost = new HttpPost(uri);
			Session session = new Session(context);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

			MultipartEntity reqEntity = new MultipartEntity();

			ArrayList<BasicNameValuePair> postparameters = new ArrayList<BasicNameValuePair>();

			for (Map.Entry<String, ?> pair : userDetails.entrySet()) {
				String name = pair.getKey();
				Object value = pair.getValue();

				// A Collection value expands into one part and one parameter per element under the
				// same name, e.g. "tags" holding [a, b] yields two "tags" entries.
				if (value instanceof Collection) {
					Collection<?> valueCollection = (Collection<?>) value;
					for (Object element : valueCollection) {
						reqEntity.addPart(name,
								new StringBody(String.valueOf(element)));
						postparameters.add(new BasicNameValuePair(name,
								element == null ? null : String
										.valueOf(element)));
					}
				} else {
					// A null value is sent in the body as the text "null", while its X-Auth
					// parameter carries null.
					reqEntity.addPart(name,
							new StringBody(String.valueOf(value)));
					postparameters.add(new BasicNameValuePair(name,
							value == null ? null : String.valueOf(value
									.toString())));
				}
			}

			// the signature is computed over the parameters in name order
			Collections.sort(postparameters,
					new Comparator<BasicNameValuePair>() {
						@Override
						public int compare(BasicNameValuePair p1,
								BasicNameValuePair p2) {
							// compareTo is case-sensitive by UTF-16 code, so "Zip" sorts before
							// "age"; Collections.sort is stable, so repeated names keep the order
							// they were added in.
							return p1.getName().compareTo(p2.getName());
						}
					});

			// Only the parameter list is sorted; the body parts were already added in HashMap
			// iteration order, so part order and X-Auth parameter order can differ.
			String auth = Utils.generateXAUTHparams("post", "/api"
					+ USER_DATA, postparameters, Utils.getUDID(context),
					session.getSession().get("uid"), timestamp);

			httppost.setHeader("X-Timestamp", timestamp);
			httppost.setHeader("X-Auth", auth);
			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID()
					.toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Only content_id[0] is used, e.g. "55" requests /api/contents/55; an empty argument list
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static HttpUriRequest apiRequestGetBeaconContentAppServer(
			Context context, String... content_id) {

		String id = "/" + content_id[0];
		String uri = "http://api.example:80/api" + GET_CONTENT + id;
		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api" + GET_CONTENT + id,
				null, Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);

		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	public static HttpUriRequest apiRequestSendDwellTime(Context context,
			String dwell, String location_id, String content_id) {
		HttpPost httppost;

		try {
			String uri = "http://api.example:80/api" + DWELL_TIME;

			// The parameters are added already in name order (content_id, dwell, location_id), the
			// same ordering apiRequestPostProfile obtains by sorting; the body parts below use a
			// different order.
			ArrayList<BasicNameValuePair> postparameters = new ArrayList<BasicNameValuePair>();
			postparameters.add(new BasicNameValuePair("content_id", content_id));
			postparameters.add(new BasicNameValuePair("dwell", dwell));
			postparameters.add(new BasicNameValuePair("location_id",
					location_id));

			httppost = new HttpPost(uri);
			Session session = new Session(context);

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String auth = Utils.generateXAUTHparams("post", "/api"
					+ DWELL_TIME, postparameters, Utils.getUDID(context),
					session.getSession().get("uid"), timestamp);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("dwell", new StringBody(dwell));
			reqEntity.addPart("location_id", new StringBody(location_id));
			reqEntity.addPart("content_id", new StringBody(content_id));

			httppost.setHeader("X-Timestamp", timestamp);
			httppost.setHeader("X-Auth", auth);
			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID()
					.toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * For ads_id "42" both the URL and the X-Auth path are /api/ad/42/hit; ad_id is sent only as a
	 * body part and X-Auth receives null parameters.
	 */
	public static HttpUriRequest apiRequestAdsHit(Context context,
			String ads_id) {
		HttpPost httppost;

		try {
			String sid = ads_id + "/hit";
			String uri = "http://api.example:80/api" + ADS + "/" + sid;

			httppost = new HttpPost(uri);
			Session session = new Session(context);

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String auth = Utils.generateXAUTH("post", "/api" + ADS + "/"
					+ sid, null, Utils.getUDID(context),
					session.getSession().get("uid"), timestamp);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("ad_id", new StringBody(ads_id));

			httppost.setHeader("X-Timestamp", timestamp);
			httppost.setHeader("X-Auth", auth);
			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID()
					.toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Same shape as apiRequestSync: the request goes to /sts/<API_KEY> on the files host, while
	 * X-Auth is computed over /api/locations/sts/<API_KEY>.
	 */
	public static HttpUriRequest apiRequestGetTimeStamp(Context context) {
		String uri = "http://files.example" + "/sts/"
				+ BeamSDK.API_KEY;
		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api"
				+ TRIGGER_LOCATION + "/sts/" + BeamSDK.API_KEY,
				null, Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID()
				.toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * content_id is sent under the name promo_id, both in the X-Auth parameter list and in the
	 * body, so those two entries must stay in step.
	 */
	public static HttpUriRequest apiRequestAvailPromo(Context context,
			String content_id) {

		HttpPost httppost;
		try {
			String uri = "http://api.example:80/api" + AVAIL_PROMO;

			ArrayList<BasicNameValuePair> postparameters = new ArrayList<BasicNameValuePair>();
			postparameters.add(new BasicNameValuePair("promo_id", content_id));
			httppost = new HttpPost(uri);

			Session session = new Session(context);

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String auth = Utils.generateXAUTHparams("post", "/api"
					+ AVAIL_PROMO, postparameters, Utils.getUDID(context),
					session.getSession().get("uid"), timestamp);

			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("promo_id", new StringBody(content_id));

			httppost.setHeader("X-Timestamp", timestamp);
			httppost.setHeader("X-Auth", auth);
			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID()
					.toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Plain GET with no parameters; exceptions are not caught here.
	 */
	public static HttpUriRequest apiRequestGetCoupons(Context context) {
		String uri = "http://api.example:80/api" + COUPONS;

		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api" + COUPONS,
				null, Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * merchant_id is appended as given, e.g. "m7" gives /api/coupons/m7 for both the URL and the
	 * X-Auth path.
	 */
	public static HttpUriRequest apiRequestGetCouponsByMerchant(
			Context context, String merchant_id) {
		String id = "/" + merchant_id;
		String uri = "http://api.example:80/api" + COUPONS + id;

		HttpGet httpget;

		httpget = new HttpGet(uri);
		Session session = new Session(context);

		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String auth = Utils.generateXAUTH("get", "/api" + COUPONS + id,
				null, Utils.getUDID(context), session.getSession()
						.get("uid"), timestamp);
		httpget.setHeader("X-Timestamp", timestamp);
		httpget.setHeader("X-Auth", auth);
		httpget.setHeader("X-APIKey", BeamSDK.API_KEY);
		httpget.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
		httpget.setHeader("User-Agent", BeamSDK.USER_AGENT);

		return httpget;
	}

	/**
	 * Reformats the caller's birthdate, then sends udid, the msisdn entry as username, and the
	 * full map as JSON; no Session is read, so no X-Auth is added. A missing or unparseable
	 * birthdate throws, is logged under the "BeamSDK" tag and gives null.
	 */
	public static HttpUriRequest apiRequestForceRegister(
			HashMap<String, String> userDetails, String udid) {

		HttpPost httppost;
		try {

			// Expects a full month name in the default locale, e.g. "March/05/1990";
			// SimpleDateFormat is lenient by default, so "February/30/1990" parses as 2 March
			// 1990.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM/dd/yyyy");
			Date bdate = sdf.parse(userDetails.get("birthdate"));

			// Overwrites the entry in the caller's own map before JSONObject is built, so userData
			// carries the reformatted date; if parsing fails the map stays unchanged.
			userDetails.put("birthdate", Utils.formatBirthDate(bdate));

			String uri = "http://api.example:80/api" + FORCE_REGISTER;
			httppost = new HttpPost(uri);
			MultipartEntity reqEntity = new MultipartEntity();

			JSONObject jsonobj = new JSONObject(userDetails);
			reqEntity.addPart("udid", new StringBody(udid));
			reqEntity.addPart("username",
					new StringBody(userDetails.get("msisdn")));
			reqEntity.addPart("userData",
					new StringBody(jsonobj.toString()));

			httppost.setHeader("X-APIKey", BeamSDK.API_KEY);
			httppost.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
			httppost.setHeader("User-Agent", BeamSDK.USER_AGENT);

			httppost.setEntity(reqEntity);

			return httppost;
		} catch (Exception ex) {
			Log.d("BeamSDK", ex.toString());
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the shared static value as it stands; it is empty unless code outside this class has
	 * set it.
	 */
	public static String getErrorMessage() {
		return ERROR_MESSAGE;
	}
	
	public static String getUserName() {
		return USERNAME;
	}
}
