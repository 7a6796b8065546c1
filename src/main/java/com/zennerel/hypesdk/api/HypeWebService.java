/*
 * Builds signed Apache HttpClient requests for the SDK's server endpoints; nothing here executes
 * them. Each builder appends a resource path to a base URL from HypeAPI and reads the user id from
 * a Session under HypeAPI.UID. It takes the current time in seconds and passes the method, "/api"
 * plus the path, any parameters, the device UDID, that uid and that timestamp to
 * Utils.generateXAUTH or generateXAUTHparams. The result goes into X-Auth, with the same timestamp
 * in X-Timestamp. POST builders put the same name/value pairs into both the signature list and a
 * multipart body.
 */
package com.zennerel.hypesdk.api;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import ph.zennerel.beamsdk.API.Utils;
import ph.zennerel.beamsdk.BeamSDK;
import ph.zennerel.model.Session;

public class HypeWebService {
	
	/**
	 * Appended to HYPE_ENDPOINT for the URL, and signed as "/api" plus this path.
	 */
	private static final String PUSH_TOKEN = "/client/pushtoken";
	
	/**
	 * Followed by the API key and appended to the storage endpoint rather than HYPE_ENDPOINT.
	 */
	private static final String SYNC = "/sync/";
	private static final String STS = "/sts/";
	private static final String PROMOS_AVAILED = "/promos/availed";
	/**
	 * Shared prefix for both QR-code lookups and the five-argument redeem request.
	 */
	private static final String PROMO_BY_QR_CODE = "/promos/";
	
	/**
	 * Builds the request that registers the push notification token.  
	 * 
	 * @param context
	 * @param pushToken
	 * @return the http request.
	 */
	
	public static HttpUriRequest apiRequestPushToken(Context context, String pushToken){
		
		// StringBody's constructor declares an encoding exception, so the builder returns null on
		// any failure and callers must check for null.
		try {
			
			HttpPost httpPost = null;
			
			String url = HypeAPI.HYPE_ENDPOINT+PUSH_TOKEN;
			
			httpPost = new HttpPost(url);
			
			Session session = new Session(context);

			ArrayList<BasicNameValuePair> rawParameters = new ArrayList<BasicNameValuePair>();
			rawParameters.add(new BasicNameValuePair("token", pushToken));
									
			// Seconds since the epoch, truncated; for example 1234567 ms gives "1234".
			String timestamp = ""+(System.currentTimeMillis() / 1000);			
			// The signature covers the single "token" pair, which must match the "token" part
			// added to the body below.
			String encoded = Utils.generateXAUTHparams("post", "/api"+ HypeWebService.PUSH_TOKEN, rawParameters, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
			MultipartEntity entity = new MultipartEntity();
			StringBody tokenBody = new StringBody(pushToken);														
			entity.addPart("token", tokenBody);
			
			//Header
			httpPost.setHeader(HypeAPI.TIMESTAMP, timestamp);
			httpPost.setHeader(HypeAPI.AUTH, encoded);
			httpPost.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			httpPost.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
			httpPost.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
					
			httpPost.setEntity(entity);
			
			return httpPost;
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return null;
		
	}
	/**
	 * Builds the request for the sync data. 
	 * 
	 * @param context
	 * @return the http request
	 */
	
	public static HttpUriRequest apiRequestSync(Context context){
		
		// The resource is "/sync/" plus the API key; the body that comes back is
		// deflate-compressed and is inflated by doAPIRequest only when run with API_MODE_SYNC.
		String resource = SYNC + BeamSDK.API_KEY;
		String url = HypeAPI.HYPE_S3_ENDPOINT + resource;			
		HttpGet httpGet = new HttpGet(url);
						
		Session session = new Session(context);
		
		String timestamp =""+( System.currentTimeMillis() / 1000);
		// GET requests sign no parameters; the signed path is "/api/locations" plus the resource,
		// not the URL's own path.
		String encoded = Utils.generateXAUTH("get", "/api/locations"+resource, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		httpGet.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return httpGet;
		
		
	}
	
	/**
	 * Builds the request for the server timestamp. 
	 * 
	 * @param context
	 * @return the http request
	 */
	
	public static HttpUriRequest apiRequestGetTimeStamp(Context context){
		
		// Same shape as the sync request but under "/sts/"; doAPIRequest returns this body as
		// plain text unless the mode is API_MODE_SYNC.
		String resource = STS + BeamSDK.API_KEY;
		String url = HypeAPI.HYPE_S3_ENDPOINT + resource;			
		HttpGet httpGet = new HttpGet(url);
						
		Session session = new Session(context);
		
		String timestamp =""+( System.currentTimeMillis() / 1000);
		String encoded = Utils.generateXAUTH("get", "/api/locations"+resource, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		httpGet.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
		
		return httpGet;
		
		
	}
	
	/**
	 * Builds the request for availed promos.
	 * 
	 * @param context
	 * @return the http request
	 */
	
	public static HttpUriRequest apiRequestGetPromoAvailed(Context context){
		
		String url = HypeAPI.HYPE_ENDPOINT + PROMOS_AVAILED;			
		HttpGet httpGet = new HttpGet(url);
						
		Session session = new Session(context);
		
		String timestamp =""+( System.currentTimeMillis() / 1000);
		// Signed path is "/api/promos/availed", matching the URL path below HYPE_ENDPOINT.
		String encoded = Utils.generateXAUTH("get", "/api"+PROMOS_AVAILED, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		httpGet.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
		
		return httpGet;
		
	}
	
	/**
	 * Get Promo when scanning QRCode. 
	 * 
	 * @param context
	 * @return the http request
	 */
	
	public static HttpUriRequest apiRequestGetPromoInfoByQRCode(Context context, String uuid, String qrCode){

		// Uri.encode escapes characters such as "/" or spaces, so "a/b" becomes "a%2Fb" and cannot
		// split the path; the signature uses the same encoded form.
		String resource = PROMO_BY_QR_CODE + Uri.encode(uuid) + "/" + Uri.encode(qrCode);
		String url = HypeAPI.HYPE_ENDPOINT + resource;
		HttpGet httpGet = new HttpGet(url);

		Session session = new Session(context);

		String timestamp =""+( System.currentTimeMillis() / 1000);
		String encoded = Utils.generateXAUTH("get", "/api"+resource, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);

		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		// Unlike the sync and timestamp builders, no X-Tz header is set here.
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return httpGet;   

	}
	
	/**
	 * The uuid goes into the path as given, with no encoding, so it must already be path-safe;
	 * this is a GET to ".../avail" with no parameters signed.
	 */
	public static HttpUriRequest apiRequestSubscribeToPromo(Context context, String uuid){
		
		String resource = "/promos/"+uuid+"/avail";
		String url = HypeAPI.HYPE_ENDPOINT + resource;			
		HttpGet httpGet = new HttpGet(url);
						
		Session session = new Session(context);
		
		String timestamp =""+( System.currentTimeMillis() / 1000);
		String encoded = Utils.generateXAUTH("get", "/api"+resource, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
	
				
		return httpGet;
		
		
	}

	public static HttpUriRequest apiRequestGetRegions(Context context){
		
		// Fixed path, so only the session uid, UDID and timestamp vary between calls.
		String resource = "/regions";
		String url = HypeAPI.HYPE_ENDPOINT + resource;			
		HttpGet httpGet = new HttpGet(url);
						
		Session session = new Session(context);
		
		String timestamp =""+( System.currentTimeMillis() / 1000);
		String encoded = Utils.generateXAUTH("get", "/api"+resource, null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		httpGet.setHeader(HypeAPI.TIMESTAMP, timestamp);
		httpGet.setHeader(HypeAPI.AUTH, encoded);
		httpGet.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		httpGet.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
	
				
		return httpGet;
		
		
	}
	
	/**
	 * Four-argument redeem; the five-argument overload below builds a different path and parameter
	 * set.
	 */
	public static HttpUriRequest apiRequestRedeemPromo(Context context, String promoId, String itemId, String branchId){
		try
		{
			HttpPost httpPost	= null;
			// For promoId "7", branchId "3" and itemId "12" the path is "/promos/7/3/redeem/12";
			// the values are not encoded.
			String resource = "/promos/"+promoId+"/"+branchId+"/redeem/"+itemId;
			String url = HypeAPI.HYPE_ENDPOINT + resource;			
			httpPost = new HttpPost(url);

			Session session = new Session(context);

			ArrayList<BasicNameValuePair> rawParameters = new ArrayList<BasicNameValuePair>();
			// These three pairs are signed, and the same three values are added to the multipart
			// body under the same names and in the same order.
			rawParameters.add(new BasicNameValuePair("branch_id", branchId));
			rawParameters.add(new BasicNameValuePair("item_id", itemId));
			rawParameters.add(new BasicNameValuePair("promo_id", promoId));

			String timestamp = ""+(System.currentTimeMillis() / 1000);			
			String encoded = Utils.generateXAUTHparams("post", "/api"+resource, rawParameters, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
			MultipartEntity entity = new MultipartEntity();
			StringBody branchIdBody = new StringBody(branchId);
			StringBody itemIdBody = new StringBody(itemId);
			StringBody promoIdBody = new StringBody(promoId);
			
			entity.addPart("branch_id", branchIdBody);
			entity.addPart("item_id", itemIdBody);
			entity.addPart("promo_id", promoIdBody);

			//Header
			httpPost.setHeader(HypeAPI.TIMESTAMP, timestamp);
			httpPost.setHeader(HypeAPI.AUTH, encoded);
			httpPost.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			httpPost.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

			httpPost.setEntity(entity);

			return httpPost;

		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	
		
		
	}
	public static HttpUriRequest apiRequestTriggerSMSNotification(Context context, String promoId){
		try
		{
			HttpPost httpPost	= null;
			// The promo id appears both in the path and as the single signed and posted "promo_id"
			// field.
			String resource = "/promos/"+promoId+"/notify/sms";
			String url = HypeAPI.HYPE_ENDPOINT + resource;			
			httpPost = new HttpPost(url);

			Session session = new Session(context);

			ArrayList<BasicNameValuePair> rawParameters = new ArrayList<BasicNameValuePair>();
			rawParameters.add(new BasicNameValuePair("promo_id", promoId));


			String timestamp = ""+(System.currentTimeMillis() / 1000);			
			String encoded = Utils.generateXAUTHparams("post", "/api"+resource, rawParameters, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
			MultipartEntity entity = new MultipartEntity();
			StringBody promoIdBody = new StringBody(promoId);
			
			
			entity.addPart("promo_id", promoIdBody);

			//Header
			httpPost.setHeader(HypeAPI.TIMESTAMP, timestamp);
			httpPost.setHeader(HypeAPI.AUTH, encoded);
			httpPost.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			httpPost.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
			httpPost.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

			httpPost.setEntity(entity);

			return httpPost;

		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	
		
		
	}
	
	public static HttpUriRequest apiRequestPostSurveyAnswers(Context context, ArrayList<Integer> answers, String surveyId){
		try
		{
			HttpPost httpPost	= null;
			String resource = "/surveys/"+surveyId;
			String url = HypeAPI.HYPE_ENDPOINT + resource;			
			httpPost = new HttpPost(url);

			Session session = new Session(context);

			ArrayList<BasicNameValuePair> rawParameters = new ArrayList<BasicNameValuePair>();
			// The list's toString is flattened to a comma list: [1, 2, 3] becomes "1,2,3", and an
			// empty list gives an empty value. A null list throws inside the try, so the builder
			// returns null.
			rawParameters.add(new BasicNameValuePair("answers", answers.toString().replace("[", "").replace("]", "").replace(" ", "")));


			String timestamp = ""+(System.currentTimeMillis() / 1000);			
			String encoded = Utils.generateXAUTHparams("post", "/api"+resource, rawParameters, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
			MultipartEntity entity = new MultipartEntity();
			// Built the same way as the signed value so the body matches the signature.
			StringBody answersBody = new StringBody(answers.toString().replace("[", "").replace("]", "").replace(" ", ""));
			
			
			entity.addPart("answers", answersBody);

			//Header
			httpPost.setHeader(HypeAPI.TIMESTAMP, timestamp);
			httpPost.setHeader(HypeAPI.AUTH, encoded);
			httpPost.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			httpPost.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());

			httpPost.setEntity(entity);

			return httpPost;

		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	
		
		
	}

	/**
	 * Three-code overload, told apart from the two-string version above by argument count; each
	 * code is encoded, so promocode "P1", branchCode "B2" and prizeGroupId "G3" give
	 * "/promos/P1/B2/G3".
	 */
	public static HttpUriRequest apiRequestGetPromoInfoByQRCode(Context context, String promocode, String branchCode, String prizeGroupId) {
		String path = PROMO_BY_QR_CODE+Uri.encode(promocode)+"/"+Uri.encode(branchCode)+"/"+Uri.encode(prizeGroupId);
		String requestUrl = HypeAPI.HYPE_ENDPOINT + path;

		HttpUriRequest uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api"+path, 
				null, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
		
		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}

	/**
	 * Five-argument redeem: the path uses promocode, branchCode and prize_id, while item_id
	 * travels only in the body, under the name "items".
	 */
	public static HttpUriRequest apiRequestRedeemPromo(Context context, String promocode, String item_id, String branchCode, String prize_id) {
		try {
			String path = PROMO_BY_QR_CODE+promocode+"/"+branchCode+"/redeem/"+prize_id;
			String requestUrl = HypeAPI.HYPE_ENDPOINT + path;
	
			HttpPost httpPost  = new HttpPost(requestUrl);
			Session session = new Session(context);
			
		    // Four pairs are signed, and the same names and values go into the multipart body in
		    // the same order.
		    ArrayList<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
		    postParameters.add(new BasicNameValuePair("branch_id", branchCode));
		    postParameters.add(new BasicNameValuePair("items", item_id));
		    postParameters.add(new BasicNameValuePair("prize_group_id", prize_id));
		    postParameters.add(new BasicNameValuePair("promo_id", promocode));
			String timestamp = (System.currentTimeMillis()/1000)+"";
			
			String authHeaderVal = Utils.generateXAUTHparams("post", "/api"+path, 
					postParameters, Utils.getUDID(context), session.getSession().get(HypeAPI.UID), timestamp);
			
		    MultipartEntity mpEntity = new MultipartEntity();

		    mpEntity.addPart("branch_id", new StringBody(branchCode));
		    mpEntity.addPart("items", new StringBody(item_id));
		    mpEntity.addPart("prize_group_id", new StringBody(prize_id));
		    mpEntity.addPart("promo_id", new StringBody(promocode));
	
			
			// No X-Tz header is set on this request.
			httpPost.setHeader(HypeAPI.TIMESTAMP, timestamp);
			httpPost.setHeader(HypeAPI.AUTH, authHeaderVal);
			httpPost.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			httpPost.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
			httpPost.setEntity(mpEntity);
			return httpPost;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

}
