package com.zennerel.hypesdk.api;

import android.content.Context;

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
	
	private static final String PUSH_TOKEN = "/client/pushtoken";
	private static final String SYNC = "/sync/";
	private static final String STS = "/sts/";
	private static final String PROMOS_AVAILED = "/promos/availed";
	private static final String PROMO_BY_QR_CODE = "/promos/";
	
	public static HttpUriRequest apiRequestPushToken(Context context, String deviceToken) {
		HttpUriRequest uriRequest = null;
		try {

			String requestUrl = HypeAPI.HYPE_ENDPOINT + PUSH_TOKEN;
			HttpPost uriRequest2 = new HttpPost(requestUrl);
			Session session = new Session(context);

			ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
			getParams.add(new BasicNameValuePair("token",deviceToken));

			String timestamp = (System.currentTimeMillis()/1000)+"";
			String authHeaderVal = Utils.generateXAUTHparams("post", "/api"+PUSH_TOKEN, getParams, 
					Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);

		    MultipartEntity mpEntity = new MultipartEntity();

		    mpEntity.addPart("token", new StringBody(deviceToken));
		    
		    
		    uriRequest2.setHeader(HypeAPI.TIMESTAMP, timestamp);
			uriRequest2.setHeader(HypeAPI.AUTH, authHeaderVal);
			uriRequest2.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			uriRequest2.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
			uriRequest2.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
			uriRequest2.setEntity(mpEntity);
			uriRequest = uriRequest2;
		}catch(Exception e){
			e.printStackTrace();
		}
		return uriRequest;
	}
	
	public static HttpUriRequest apiRequestSync(Context context) {
		HttpUriRequest uriRequest = null;
		String path =  SYNC+ BeamSDK.API_KEY;
		String requestUrl = HypeAPI.HYPE_S3_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api/locations"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);

		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}
	public static HttpUriRequest apiRequestGetTimeStamp(Context context) {
		HttpUriRequest uriRequest = null;
		String path = STS+ BeamSDK.API_KEY;
		String requestUrl = HypeAPI.HYPE_S3_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api/locations"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);

		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
		return uriRequest;
	}
	

	public static HttpUriRequest apiRequestGetPromoAvailed(Context context) {
		HttpUriRequest uriRequest = null;
		String path = PROMOS_AVAILED;
		String requestUrl = HypeAPI.HYPE_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
		
		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}

	public static HttpUriRequest apiRequestGetPromoInfoByQRCode(Context context, String promocode, String branchCode, String prizeGroupId) {
		HttpUriRequest uriRequest = null;
		String path = PROMO_BY_QR_CODE+promocode+"/"+branchCode+"/"+prizeGroupId;
		String requestUrl = HypeAPI.HYPE_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
		
		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}
	

	public static HttpUriRequest apiRequestSubscribeToPromo(Context context, String promocode) {
		HttpUriRequest uriRequest = null;
		String path = PROMO_BY_QR_CODE+promocode+"/avail";
		String requestUrl = HypeAPI.HYPE_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
		
		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}
	
	public static HttpUriRequest apiRequestGetRegions(Context context) {
		HttpUriRequest uriRequest = null;
		String path = "/regions";
		String requestUrl = HypeAPI.HYPE_ENDPOINT + path;

		uriRequest = new HttpGet(requestUrl);
		Session session = new Session(context);
		String timestamp = (System.currentTimeMillis()/1000)+"";

		String authHeaderVal = Utils.generateXAUTH("get", "/api"+path, 
				null, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
		
		uriRequest.setHeader(HypeAPI.TIMESTAMP, timestamp);
		uriRequest.setHeader(HypeAPI.AUTH, authHeaderVal);
		uriRequest.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
		uriRequest.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);

		return uriRequest;
	}

	public static HttpUriRequest apiRequestRedeemPromo(Context context, String promocode, String item_id, String branchCode, String prize_id) {
		HttpUriRequest uriRequest = null;
		
		try {
			String path = PROMO_BY_QR_CODE+promocode+"/"+branchCode+"/redeem/"+prize_id;
			String requestUrl = HypeAPI.HYPE_ENDPOINT + path;
	
			HttpPost uriRequest2  = new HttpPost(requestUrl);
			Session session = new Session(context);
			
		    ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
		    getParams.add(new BasicNameValuePair("branch_id", branchCode));
		    getParams.add(new BasicNameValuePair("items", item_id));
		    getParams.add(new BasicNameValuePair("prize_group_id", prize_id));
		    getParams.add(new BasicNameValuePair("promo_id", promocode));
			String timestamp = (System.currentTimeMillis()/1000)+"";
			
			String authHeaderVal = Utils.generateXAUTHparams("post", "/api"+path, 
					getParams, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
			
		    MultipartEntity mpEntity = new MultipartEntity();

		    mpEntity.addPart("branch_id", new StringBody(branchCode));
		    mpEntity.addPart("items", new StringBody(item_id));
		    mpEntity.addPart("prize_group_id", new StringBody(prize_id));
		    mpEntity.addPart("promo_id", new StringBody(promocode));
	
			
			uriRequest2.setHeader(HypeAPI.TIMESTAMP, timestamp);
			uriRequest2.setHeader(HypeAPI.AUTH, authHeaderVal);
			uriRequest2.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			uriRequest2.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
			uriRequest2.setEntity(mpEntity);
			uriRequest = uriRequest2;
		}catch(Exception e){
			e.printStackTrace();
		}
		return uriRequest;
	}



	public static HttpUriRequest apiRequestTriggerSMSNotification(Context context, String promocode) {
		HttpUriRequest uriRequest = null;
		
		try {
			String path = "/promos/"+promocode+"/notify/sms";
			String requestUrl = HypeAPI.HYPE_ENDPOINT + path;
	
			HttpPost uriRequest2  = new HttpPost(requestUrl);
			Session session = new Session(context);
			
		    ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
		    getParams.add(new BasicNameValuePair("promo_id", promocode));
			String timestamp = (System.currentTimeMillis()/1000)+"";
			
			String authHeaderVal = Utils.generateXAUTHparams("post", "/api"+path, 
					getParams, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
			
		    MultipartEntity mpEntity = new MultipartEntity();

		    mpEntity.addPart("promo_id", new StringBody(promocode));
			
			uriRequest2.setHeader(HypeAPI.TIMESTAMP, timestamp);
			uriRequest2.setHeader(HypeAPI.AUTH, authHeaderVal);
			uriRequest2.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			uriRequest2.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
			uriRequest2.setHeader(HypeAPI.USERAGENT, BeamSDK.USER_AGENT);
			uriRequest2.setEntity(mpEntity);
			uriRequest = uriRequest2;
		}catch(Exception e){
			e.printStackTrace();
		}
		return uriRequest;
	}



	public static HttpUriRequest apiRequestPostSurveyAnswers(Context context, ArrayList<Integer> answers, String surveyId) {
		HttpUriRequest uriRequest = null;
		
		try {
			String path = "/surveys/"+surveyId;
			String requestUrl = HypeAPI.HYPE_ENDPOINT + path;
	
			HttpPost uriRequest2  = new HttpPost(requestUrl);
			Session session = new Session(context);
			
		    ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
		    getParams.add(new BasicNameValuePair("answers", answers.toString().replace("[", "").replace("]", "").replace(" ", "")));
			String timestamp = (System.currentTimeMillis()/1000)+"";
			
			String authHeaderVal = Utils.generateXAUTHparams("post", "/api"+path, 
					getParams, Utils.getUDID(context), (String)session.getSession().get(HypeAPI.UID), timestamp);
			
		    MultipartEntity mpEntity = new MultipartEntity();

		    mpEntity.addPart("answers", new StringBody(answers.toString().replace("[", "").replace("]", "").replace(" ", "")));
			
			uriRequest2.setHeader(HypeAPI.TIMESTAMP, timestamp);
			uriRequest2.setHeader(HypeAPI.AUTH, authHeaderVal);
			uriRequest2.setHeader(HypeAPI.KEY, BeamSDK.API_KEY);
			uriRequest2.setHeader(HypeAPI.TIMEZONE, TimeZone.getDefault().getID().toString());
			uriRequest2.setEntity(mpEntity);
			uriRequest = uriRequest2;
		}catch(Exception e){
			e.printStackTrace();
		}
		return uriRequest;
	}
	

}
