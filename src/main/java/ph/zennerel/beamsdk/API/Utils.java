/*
 * Static helpers for the SDK's web layer: turning JSON into a map, reading the device ID, limiting
 * and formatting birth dates, hex digests, and building the X-Auth value. Both X-Auth builders
 * join the method, the path, a query string, a random nonce and the timestamp. They lowercase the
 * result and sign it with HMAC-SHA256 through hmacEncode, keyed by the UDID. They return the
 * MSISDN, the hex digest and the nonce joined together. The only shared state is the SecureRandom
 * that supplies nonces.
 */
package ph.zennerel.beamsdk.API;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * SecureRandom is thread-safe, so concurrent requests can draw nonces from this one instance.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	
	/**
	 * Flattens one level of the JSON object into strings via toString, so nested objects or arrays
	 * become their JSON text and JSONObject.NULL becomes "null".
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> jsonString2Map(JSONObject jsObject) throws JSONException {
	    HashMap<String, String> keys = new HashMap<String, String>();
	    Iterator<?> keyset = jsObject.keys();
	    while (keyset.hasNext()) {
	        String key = (String) keyset.next();
	        Object value = jsObject.get(key);
	        keys.put(key, value.toString());
	    }
	    return keys;
	} 
	
	public static String getUDID(Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns epoch millis for midnight, in the default zone, of today's day and month sixteen
	 * years back, or 0 if parsing fails. For March 5th the string ends "-3-5", and the yyyy-MM-dd
	 * parser still accepts single-digit fields.
	 */
	public static Long getMaxBirthDate() {
		Calendar c = Calendar.getInstance();
		    
		int mYear = c.get(Calendar.YEAR) -16; // sixteen years ago
		// Calendar.MONTH is zero-based, so adding one gives the 1–12 month the pattern expects.
		int mMonth = c.get(Calendar.MONTH) + 1; // current month
		int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
		
		String dateStr = Integer.toString(mYear) + "-" + Integer.toString(mMonth) + "-" + Integer.toString(mDay);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			java.util.Date date = sdf.parse(dateStr.replaceAll( ":(?=..$)", "" ));
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Only the date part depends on the input; a fixed T16:00:00+00:00 is always appended,
	 * whatever the input's time of day.
	 */
	public static String formatBirthDate(long birthdate) {
		Date date = new Date(birthdate);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(date) + "T16:00:00+00:00";
	}
	
	/**
	 * Gives the same output as the long overload, but any exception while formatting yields an
	 * empty string.
	 */
	public static String formatBirthDate(java.util.Date birthdate) {
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getDefault());
			return dateFormat.format(birthdate) + "T16:00:00+00:00";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
    
    /**
     * Returns the lowercase hex HMAC-SHA256 of msg, keyed by the UTF-8 bytes of keyString, or null
     * if any step throws.
     */
    public static String hmacDigest(String msg, String keyString) {
        String digest = null;
        String algo = "HmacSHA256";
        try {
        	java.security.Key key = new  SecretKeySpec(keyString.getBytes("UTF-8"), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);

            byte[] bytes = mac.doFinal(msg.getBytes());

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF stops sign extension, so a byte of -1 gives "ff" rather than
                // "ffffffff".
                String hex = Integer.toHexString(0xFF & bytes[i]);
                // Pads single digits so each byte takes two characters, for example 0x0a gives
                // "0a", making the digest 64 characters.
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }
    
    /**
     * Computes the same HMAC as hmacDigest but passes failures on to the caller instead of
     * returning null.
     */
    public static String hmacEncode(String secret, String msg) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return Hex.encodeHexString(sha256_HMAC.doFinal(msg.getBytes())); 
    }
    
    /**
     * ISO-8859-1 gives one byte per character, so text.length() matches the byte count passed to
     * update; the result is 40 hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {  
        MessageDigest md = MessageDigest.getInstance("SHA-1");  
        md.update(text.getBytes("iso-8859-1"), 0, text.length());  
        byte[] sha1hash = md.digest();  
        return convertToHex(sha1hash);  
    }

    /**
     * Writes two hex digits per byte, high nibble first; the do-while runs exactly twice because
     * two_halfs is tested before it is incremented. For example, byte 0xA3 gives 'a' and then '3'.
     */
    private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte b : data) { 
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    }
    
	/**
	 * Sorts parameters by key through a TreeMap before signing. For example, GET, path /menu,
	 * params {b=2, a=1}, nonce 1234567 and timestamp T sign "get/menu?a=1&b=21234567:t".
	 */
	public static String generateXAUTH(String request_method, String request_path, HashMap<String, String> parameters, String udid, String msisdn, String timestamp) {
		int nonce = 1000000 + NONCE_RANDOM.nextInt(9000000); // [1000000, 9999999] -- no padding
		
		// With null or empty parameters the string stays "?", so a lone question mark is still
		// signed.
		String sorted_parameters = "?";
		if(parameters != null) {
			Iterator<Map.Entry<String, String>> entries = new TreeMap<String, String>(parameters).entrySet().iterator();
			while (entries.hasNext()) {
			    Map.Entry<String, String> thisEntry = entries.next();
			    // Skips the separator only for the first entry, which is detected by the string
			    // still being exactly "?".
			    sorted_parameters += (sorted_parameters.equals("?") ? "" : "&") + thisEntry.getKey() + "=" + thisEntry.getValue();
			}
		}
		
        String concat = (request_method + request_path + sorted_parameters + nonce + ":" + timestamp).toLowerCase(); // note: all letters are lowercased before hashing with the UDID
        String hmac = "";
        try {
            hmac = hmacEncode(udid, concat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The nonce is always seven digits and a successful HMAC is 64 hex characters, so both can
        // be taken off the end to leave the MSISDN prefix.
        return msisdn + hmac + nonce;
	}
	
	/**
	 * Uses the same scheme as generateXAUTH, but keeps the list's own order instead of sorting,
	 * and includes every pair with a repeated name.
	 */
	@SuppressLint("DefaultLocale")
	public static String generateXAUTHparams(String request_method, String request_path, ArrayList<BasicNameValuePair> parameters, String udid, String msisdn, String timestamp) {
		int nonce = 1000000 + NONCE_RANDOM.nextInt(9000000); // [1000000, 9999999] -- no padding
		
		String sorted_parameters = "?";
		if(parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				sorted_parameters += (i == 0 ? "":"&") + parameters.get(i).getName() + "=" + parameters.get(i).getValue();
			}
		}
		
        String concat = (request_method + request_path + sorted_parameters + nonce + ":" + timestamp).toLowerCase(); // note: all letters are lowercased before hashing with the UDID
        String hmac = "";
        try {
            hmac = hmacEncode(udid, concat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msisdn + hmac + nonce;
	}
	
	/**
	 * Inserts poiId unescaped, so it must contain no quote characters for the text to stay valid
	 * JSON.
	 */
	public static String generateRegion(String poiId) {
		return "{\"" + poiId + "\":" + System.currentTimeMillis() + "}";
	}
}
