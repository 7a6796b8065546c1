/*
 * Keeps login state in a private SharedPreferences file. authorize stores the username, uid and a
 * logged-in flag, deAuthorize blanks them, and isActive reads them back.
 */
package ph.zennerel.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Session {
	private static final String PREF_NAME = "beam_session";
	/**
	 * 0 is the value of Context.MODE_PRIVATE.
	 */
	private static final int PRIVATE_MODE = 0;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	public static final String  USERNAME = "username", ISLOGGEDIN = "is_logged_in", UID = "uid";
	
	
	public Session(Context context){
		prefs = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = prefs.edit();
	}

	/**
	 * Needs both the flag and a non-empty username, so a true flag with a blank username counts as
	 * logged out.
	 */
	public Boolean isActive() {
		if(prefs.getBoolean(ISLOGGEDIN, false)){
			if(!prefs.getString(USERNAME, "").equals("")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Missing values come back as empty strings, never null.
	 */
	public HashMap<String, String> getSession() {	
		HashMap<String, String> session = new HashMap<String, String>();
		session.put(USERNAME, prefs.getString(USERNAME, ""));
		session.put(UID, prefs.getString(UID,"")); 
		return session; 
	}

	public void authorize(String username, String uid) {
		editor.putString(USERNAME, username);
		// This commit saves the username and uid, and the flag is saved by the later commit.
		editor.putString(UID, uid).commit();
		editor.putBoolean(ISLOGGEDIN, true);
		editor.commit();
	}

	public void deAuthorize() {
		editor.putString(USERNAME, "");
		editor.putString(UID,"");
		editor.putBoolean(ISLOGGEDIN, false);
		editor.commit();
	}

}
