package com.zennerel.hypesdk.api;

import android.content.Context;

import com.zennerel.hypesdk.HypeListener;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HypeAPI {
	 
	

	    public static HypeListener mCallback;

	    public static final String RADAR_ENDPOINT = "http://192.168.1.227:7000/api";
	    public static final String HYPE_ENDPOINT = "http://192.168.1.228:7500/api";
	    public static final String HYPE_S3_ENDPOINT = "http://s3.local:8080/hype";

		public static String lastLocationDisplayedId = "";
	    
	    public final static int API_MODE_PUSH_TOKEN	 				= 2000;
		public final static int API_MODE_SYNC						= 2001;
		public final static int API_MODE_STS 						= 2002;
		public final static int API_MODE_PROMO_AVAILED 				= 2003;
		public final static int API_MODE_SUBSCRIBE_PROMO			= 2004;
		public final static int API_MODE_REDEEM_PROMO 				= 2005;
		public final static int API_MODE_PROMO_QR_CODE 				= 2006;
		public static final int API_MODE_GET_REGIONS 				= 2007;
		public static final int API_MODE_TRIGGER_SMS_NOTIFICATION 	= 2008;
		public static final int API_MODE_POST_SURVEY_ANSWER 		= 2009;
		
		public static final String KEY 							= "X-APIKey";
		public static final String TIMEZONE 					= "X-Tz";
		public static final String USERAGENT 					= "User-Agent";
		public static final String AUTH 						= "X-Auth";
		public static final String TIMESTAMP 					= "X-Timestamp";
	    public static final String UDID 						= "udid";
		public static final String MSISDN 						= "username";
		public static final String ACTIVATION_CODE 				= "activation_code";
		public static final String USER_DATA 					= "userData";
		public static final String UID = "uid";
	    
	    
		public static String doAPIRequest(Context context, HttpUriRequest httpRequest, int callmode, String... strings) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode()!= 200){

					return "Error : " + httpResponse.getStatusLine().getStatusCode()+ " " + httpResponse.getStatusLine().getReasonPhrase();

				}else{
					switch(callmode){
					case API_MODE_SYNC:
						// sync responses come deflate-compressed
						try {
							final byte[] stringData = EntityUtils.toString(httpResponse.getEntity()).getBytes("ISO-8859-1");
							Inflater d = new Inflater();
							d.setInput(stringData);
							final byte[] bufout = new byte[1000000];
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int inflated;
							while ((inflated = d.inflate(bufout)) != 0) {
								baos.write(bufout, 0, inflated);
							}
							d.end();
							return new String(baos.toByteArray(), "ISO-8859-1");
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						try {
							String resp = new String(EntityUtils.toString(httpResponse.getEntity()));
							return resp;
						} catch (Exception e) {
							e.printStackTrace();
							return "Error : Unknown";
						}
					}
				
				}
			}catch (Exception e) {
				e.printStackTrace();
				return "Error : "+ e;
			}
			return "";
		}
}
