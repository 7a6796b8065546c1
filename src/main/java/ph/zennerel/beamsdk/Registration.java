/*
 * Drives phone-number registration and account activation through WebAPI, keeping the context and
 * the returned UID in static fields shared by all instances. registerUser checks the number
 * against the network's country and sends the register request, and isValidRegistration parses the
 * reply and stores the uid. activateUser then checks the form fields and email and sends
 * activation with that UID, and isValidActivation stores the username. The validators write
 * user-facing messages to WebService.ERROR_MESSAGE and return false on any failure.
 */
package ph.zennerel.beamsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ph.zennerel.beamsdk.API.WebAPI;
import ph.zennerel.beamsdk.API.WebService;

public class Registration {
	
	/**
	 * Stays empty until a successful registration reply is parsed; activation and the call request
	 * send whatever value it holds.
	 */
	public static String UID = "";
	
	private static Context context;
	
	/**
	 * Overwrites the static context shared by every instance, and marks activation as called on
	 * the SDK.
	 */
	public Registration (Context context) {
		Registration.context = context;
		BeamSDK.isActivationCalled = true;
	}
	
	/**
	 * Sends the request synchronously, so call it off the main thread.
	 */
	public String registerUser(String phoneNumber) {
		if (isValidNumber(phoneNumber)) {
			return WebAPI.doAPIRequest(context, WebService.apiRequestRegister(BeamSDK.getUDID(context), phoneNumber), WebAPI.API_MODE_REGISTER);
		} else {
			return "Error : Invalid Phone Number";
		}
	}
	
	/**
	 * Strips whitespace and parses the number against the country code; it then requires more than
	 * four characters and a valid number. A parse failure leaves NumberProto null, so the result
	 * is false.
	 */
	private boolean isValidNumber(String etNumber) {
	    Phonenumber.PhoneNumber NumberProto = null;
	    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	    try {
	    	NumberProto = phoneUtil.parse(etNumber.toString().replaceAll("\\s+", ""), getCountryCode());
	    } catch (NumberParseException e) {
	    	Log.d("NumberParseException was thrown",e.toString());
	    }
		return etNumber.toString().length() > 4 && NumberProto != null && phoneUtil.isValidNumber(NumberProto);
	}
	
	private String getCountryCode(){
		String countryId="";
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// An empty ISO code falls back to PH; if no TelephonyManager exists, the code stays
			// empty.
			if (manager.getNetworkCountryIso().equals("")) {
				countryId = "PH";
		    } else {
		    	countryId = manager.getNetworkCountryIso().toUpperCase();
			}
		}
	    return countryId;
	}
	
	/**
	 * "Error : Unknown" sets NO INTERNET CONNECTION, and other errors keep the full text. A reply
	 * with success false copies its error, except text containing "Invalid state", which gets a
	 * generic retry message. A missing success or error key gives JSON PARSING ERROR.
	 */
	public boolean isValidRegistration(String result) {
		if (result.startsWith("Error : ")) {
			String errorCode = result.replace("Error : ", "");
			if (errorCode.equals("Unknown")) {
				WebService.ERROR_MESSAGE = "NO INTERNET CONNECTION";
			} else {
				WebService.ERROR_MESSAGE = result;
			}
			return false;
		} else {
			try {
				JSONObject jResult = new JSONObject(result);
				if (jResult.getBoolean("success")) {
					UID = jResult.getString("uid");
					return true;
				}
				else {
					if (jResult.getString("error").contains("Invalid state"))
						WebService.ERROR_MESSAGE = "Something went wrong!\n Please try again later.";
					else
						WebService.ERROR_MESSAGE = jResult.getString("error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				WebService.ERROR_MESSAGE = "JSON PARSING ERROR";
			}
		}
		return false;
	}
	
	public void makePhoneCall() {
		// Fire-and-forget: the result of the call request is discarded.
		new CallUserAsync().execute((Void)null);
	}
	
	
	private class CallUserAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return WebAPI.doAPIRequest(context, WebService.apiRequestPlivoCall(getUID()), WebAPI.API_MODE_ACTIVATE);
		}
	}
	
	/**
	 * Expects the keys activationCode, name, email and birthdate; a missing key gives null, which
	 * makes isValidInput throw.
	 */
	public String activateUser(HashMap<String, String> userDetails) {
		if (isValidInput(userDetails.get("activationCode"), userDetails.get("name"), userDetails.get("email"), userDetails.get("birthdate"))) {
			if (isValidEmail(userDetails.get("email"))) {
				return WebAPI.doAPIRequest(context, WebService.apiRequestActivate(userDetails, getUID()), WebAPI.API_MODE_ACTIVATE);
			} else {
				return "Error : Invalid Email Address";
			}
		} else {
			return "Error : All Fields Required";
		}
	}
	
	/**
	 * Unlike isValidRegistration, an HTTP error stores only the text after the prefix, for example
	 * "404 Not Found".
	 */
	public boolean isValidActivation(String result) {
		if (result.startsWith("Error : ")) {
			String errorCode = result.replace("Error : ", "");
			if (errorCode.equals("Unknown")) {
				WebService.ERROR_MESSAGE = "NO INTERNET CONNECTION";
			} else {
				WebService.ERROR_MESSAGE = errorCode;
			}
			return false;
		} else {
			try {
				JSONObject jResult = new JSONObject(result);
				if (jResult.getBoolean("success")) {
					WebService.USERNAME = jResult.getString("username");
					return true;
				}
				else {
					if (jResult.getString("error").contains("Invalid state"))
						WebService.ERROR_MESSAGE = "Something went wrong!\n Please try again later.";
					else
						WebService.ERROR_MESSAGE = jResult.getString("error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				WebService.ERROR_MESSAGE = "JSON PARSING ERROR";
			}
		}
		return false;
	}
	
    /**
     * Returns true only if every argument has non-whitespace content; with no arguments it returns
     * true, and a null argument throws.
     */
    public static boolean isValidInput(String... params) { 
        for (int i = 0; i < params.length; i++) {
        	if (params[i].trim().length() == 0) return false;
        }
        return true;
    }
	
    /**
     * Null or empty input returns false; otherwise the whole text must match Android's email
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    public static String getUID() {
    	return UID;
    }
}
