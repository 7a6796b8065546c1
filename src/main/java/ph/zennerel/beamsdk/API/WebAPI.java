/*
 * Runs one blocking HTTP request and turns the outcome into a string, reading the body according
 * to the API mode. For the sync and content modes, a 200 reply is inflated from zlib-compressed
 * data. Trigger-location returns a fixed text, and the other modes return the body, with the ads
 * mode also storing it in shared preferences. Non-200 replies and exceptions become strings
 * starting "Error : ", which the Registration validators check for.
 */
package ph.zennerel.beamsdk.API;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import ph.zennerel.beamsdk.BeamListener;
import ph.zennerel.beamsdk.BeamSDK;

public class WebAPI {
	
	public static final String END_POINT = "http://api.beam-test.example:80/api";
	public static final String END_POINT_AWS = "http://storage.beam-test.example";
	
	/**
	 * These mode codes select how the response is handled and are passed back to the listeners as
	 * action IDs.
	 */
	public static final int API_MODE_REGISTER 			= 1000;
	public static final int API_MODE_ACTIVATE 			= 1001;
	public static final int API_MODE_TRIGGER_LOCATION 	= 1002;
	public static final int API_MODE_SYNC 				= 1003;
	public static final int API_MODE_MENU 				= 1004;
	public static final int API_MODE_GET_USER_DATA 		= 1005;
	public static final int API_MODE_POST_USER_DATA 	= 1006;
	public static final int API_MODE_GET_ADS 			= 1007;
	public static final int API_MODE_GET_CONTENT 		= 1008;
	public static final int API_MODE_GET_CONTENT_REGION = 1009;
	public static final int API_MODE_SEND_DWELL_TIME 	= 1010;
	public static final int API_MODE_ADS_HIT 			= 1011;
	public static final int API_MODE_STS 				= 1012;
	public static final int API_MODE_AVAIL_PROMO 		= 1013;
	public static final int API_MODE_GET_COUPON 		= 1014;
	public static final int API_MODE_GET_COUPON_BY_MERCHANT 	= 1015;
	public static final int API_MODE_FORCE_REGISTER		= 1016;

	public static final String KEY 						= "X-APIKey";
	public static final String TIMEZONE 				= "X-Tz";
	public static final String USERAGENT 				= "User-Agent";
	public static final String AUTH 					= "X-Auth";
	public static final String TIMESTAMP 				= "X-Timestamp";
	public static final String UDID 					= "udid";
	public static final String MSISDN 					= "username";
	public static final String ACTIVATION_CODE 			= "activation_code";
	public static final String USER_DATA 				= "userData";
	public static final String UID 						= "uid";
	
	public static BeamListener beamListener;
	
	/**
	 * Blocks until the response is read, so callers run it off the main thread, as WebAPIAsyntask
	 * does.
	 */
	public static String doAPIRequest(Context c, HttpUriRequest httpRequest, int APIMode, String... parameters){
		try {

			// Cleared at the start so no message from an earlier request lingers for this one.
			WebService.ERROR_MESSAGE = "";
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (APIMode == WebAPI.API_MODE_SYNC || APIMode == WebAPI.API_MODE_GET_CONTENT) {
					// compressed responses are read as Latin-1 bytes and inflated
					byte[] input = EntityUtils.toString(response.getEntity()).getBytes("ISO-8859-1");

		        	// Decoding as ISO-8859-1 maps each character back to exactly one byte, so the
		        	// body string turns back into the raw compressed bytes.
		        	Inflater decompresser = new Inflater();
		        	decompresser.setInput(input);
		        	// A scratch buffer of 1,000,000 bytes; larger output just takes more passes
		        	// through the loop.
		        	byte[] result = new byte[1000000];
		        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		                
		        	int count;
		        	// inflate returns 0 when the stream ends or it needs more input; all input was
		        	// set beforehand, so that marks the end.
		        	while ((count = decompresser.inflate(result)) != 0)
		        		bos.write(result, 0, count);
		        	decompresser.end();
		        	return new String(bos.toByteArray(), "ISO-8859-1");
				} else if (APIMode == WebAPI.API_MODE_TRIGGER_LOCATION) {
					// The body is never read here; any 200 counts as success in this mode.
					return "200 success";
				} else {
					try {
						String successResponse = new String(EntityUtils.toString(response.getEntity()));
						if (APIMode == WebAPI.API_MODE_GET_ADS)
							BeamSDK.setSharedPref(c, BeamSDK.sharedPref, "ads", successResponse);
						return successResponse;
					} catch (Exception e) {
						e.printStackTrace();
						// Registration treats "Unknown" as a lost connection.
						return "Error : Unknown";
					}
				}
			} else {
				// For example, a 404 with reason phrase Not Found gives "Error : 404 Not Found".
				return "Error : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Exceptions appear as "Error : " followed by the exception's toString, its class name
			// and message.
			return "Error : " + ex;
		}
	}
}
