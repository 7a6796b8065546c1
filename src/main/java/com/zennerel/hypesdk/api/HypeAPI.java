/*
 * Executes one prepared HTTP request and turns the outcome into a single String. On HTTP 200 it
 * returns the response body; on any other status, or on a caught exception, it returns text
 * starting with "Error : ". Callers pass one of the API_MODE codes alongside the request, and only
 * API_MODE_SYNC changes handling: that body is inflated from deflate form before it is returned.
 * The class also holds the base URLs and header names that HypeWebService reads when building
 * requests.
 */
package com.zennerel.hypesdk.api;

import android.content.Context;
import android.util.Log;

import com.zennerel.hypesdk.HypeListener;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HypeAPI {

	
	public static final String RADAR_ENDPOINT = "http://test-server.example:80/api";
	public static final String HYPE_ENDPOINT = "http://test-server.example:7500/api";
	public static final String HYPE_S3_ENDPOINT = "http://sdk-storage.example";
	
	/**
	 * Integer tags passed with each request so a result can be matched to its call; in
	 * doAPIRequest only API_MODE_SYNC alters how the body is read.
	 */
	public static final int API_MODE_PUSH_TOKEN = 2000;
	public static final int API_MODE_SYNC = 2001;
	public static final int API_MODE_STS = 2002;
	public static final int API_MODE_PROMO_AVAILED = 2003;
	public static final int API_MODE_SUBSCRIBE_PROMO = 2004;
	public static final int API_MODE_REDEEM_PROMO = 2005;
	public static final int API_MODE_PROMO_QR_CODE = 2006;
	public static final int API_MODE_GET_REGIONS = 2007;
	public static final int API_MODE_TRIGGER_SMS_NOTIFICATION = 2008;
	public static final int API_MODE_POST_SURVEY_ANSWER = 2009;
	
	/**
	 * Header names that HypeWebService sets on its requests; UID is also the key under which the
	 * session map holds the user id that is signed into X-Auth.
	 */
	public static final String KEY = "X-APIKey";
	public static final String TIMEZONE = "X-Tz";
	public static final String USERAGENT = "User-Agent";
	public static final String AUTH = "X-Auth";
	public static final String TIMESTAMP = "X-Timestamp";
	public static final String UDID = "udid";
	public static final String MSISDN = "username";
	public static final String ACTIVATION_CODE = "activation_code";
	public static final String USER_DATA = "userData";
	public static final String UID = "uid";
	
	
	public static HypeListener mCallback;
	
	public static String lastLocationDisplayedId = "";
	/**
	 * Runs the request synchronously on the calling thread, so it must not run on Android's main
	 * thread; HypeAPIAsyntask calls it from doInBackground.
	 */
	public static String doAPIRequest(Context context, HttpUriRequest httpUriRequest, int apiMode, String...parameters ) { 
		try { 
			HttpClient client = new DefaultHttpClient();	
			HttpResponse httpResponse = client.execute(httpUriRequest);

			// A non-200 status returns, for example, "Error : 404 Not Found" without reading the
			// body.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return "Error : "+httpResponse.getStatusLine().getStatusCode()+" "+httpResponse.getStatusLine().getReasonPhrase();
			if(apiMode == API_MODE_SYNC)
			{
				// Sync responses arrive deflate-compressed
				try{

					// ISO-8859-1 maps each char in 0–255 back to the single byte it stands for,
					// handing the raw compressed bytes to the Inflater.
					byte[] input = EntityUtils.toString(httpResponse.getEntity()).getBytes("ISO-8859-1");
					Inflater d = new Inflater();
					d.setInput(input);

					byte []result = new byte[1000000];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					int count;
					// Inflates in chunks of up to 1,000,000 bytes; the loop stops once inflate
					// yields 0 bytes, which happens when the stream ends or the input is used up.
					while((count = d.inflate(result)) != 0)

						bos.write(result, 0, count);
					d.end();

					// The decompressed bytes become a String through ISO-8859-1, one char per
					// byte.
					return new String(bos.toByteArray(),"ISO-8859-1");

				}catch(Exception e){
					e.printStackTrace();
					Log.d("BeamSDK", e.toString());
				}

				// Reached only when reading or inflating the sync body threw.
				return "Error : Unknown";
			}
			else{
				try { 
					return EntityUtils.toString(httpResponse.getEntity());
				}catch(Exception e) { 
					e.printStackTrace(); 
					return "Error : Unknown"; 
				} 
			}

		}catch( Exception e ) {
			// Exceptions from execute, such as a failed connection, come back as "Error : " plus
			// the exception's toString.
			e.printStackTrace();
			return "Error : "+e;
		}


	}
	
}
