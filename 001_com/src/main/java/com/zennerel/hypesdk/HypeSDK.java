package com.zennerel.hypesdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zennerel.hypesdk.api.HypeAPI;
import com.zennerel.hypesdk.api.HypeAPIAsyntask;
import com.zennerel.hypesdk.api.HypeWebService;
import com.zennerel.hypesdk.app.BeaconScannerApp;
import com.zennerel.hypesdk.model.HypeBranch;
import com.zennerel.hypesdk.model.HypeItem;
import com.zennerel.hypesdk.model.HypePromo;
import com.zennerel.hypesdk.model.HypeSubscription;
import com.zennerel.hypesdk.model.HypeSurvey;
import com.zennerel.hypesdk.model.HypeSurveyQuestion;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.zennerel.beamsdk.API.WebAPI;
import ph.zennerel.beamsdk.API.WebService;
import ph.zennerel.beamsdk.BeamListener;
import ph.zennerel.beamsdk.BeamSDK;
import ph.zennerel.model.BeamLocation;

public class HypeSDK implements HypeAPIAsyntask.AsynctaskListener, BeamListener {

    private boolean isLocked;
    private boolean isPause;
    private Context context;
    private BeamSDK beamSDK;
    private JobManager jobManager;
    private static SharedPreferences sharedPref;
    private static HashMap<String, String> userProfile = new HashMap<>();
    public static String UID = "";
    private HypeAPIAsyntask webAPIAsync;
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    private boolean isSurveyCallback = false;
    private Activity activity;
    private HypePromo previousInRangePromo = new HypePromo();
    private ArrayList<HypeSubscription> subscriptions = new ArrayList<>();
    private ArrayList<String> answeredSurveys = new ArrayList<>();
    private ArrayList<HypeSurvey> surveys = new ArrayList<>();
    private ArrayList<HashMap<String, String>> regions = new ArrayList<>();
    private ArrayList<HypePromo> promos = new ArrayList<>();
    private ArrayList<HypeItem> items = new ArrayList<>();
    private List<String> lastId = new ArrayList<>();
    private ArrayList<HypeBranch> branches = new ArrayList<>();
    private boolean isReload = false;

    public HypeSDK(Context ctx, Activity activity) {
        this.context = ctx;
        this.activity = activity;
        sharedPref = ctx.getSharedPreferences("hypesdk", Context.MODE_PRIVATE);
        jobManager = BeaconScannerApp.getInstance().getJobManager();
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                BeamSDK.API_KEY = bundle.getString("ph.enstropy.hypesdk.API_KEY");
                beamSDK = new BeamSDK(ctx, activity);
                beamSDK.addListener(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        jobManager.addJobInBackground(new TaskQueueHype(context, "getAnsweredSurveys"));
        jobManager.addJobInBackground(new TaskQueueHype(context, "getAllLastPromoIds"));
        String regionCache = getSharedPref(ctx, sharedPref, "regions");
        if (regionCache.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(ctx, "requestGetRegions"));
        } else {
            saveRegions(regionCache);
        }
        String syncCache = getSharedPref(ctx, sharedPref, "sync_hype");
        if (syncCache.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(ctx, "requestS3Sync"));
        } else {
            try {
                saveSyncResponse(syncCache, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		Timer requestSync = new Timer();
		requestSync.schedule(new TimerTask() {
			@Override
			public void run() {
				jobManager.addJobInBackground(new TaskQueueHype(context, "requestSyncTimeStamp"));
			}
		}, 600000L);
  
        // Requests a timestamp sync whenever the device gets locked or the app goes to the background
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLocked != isDeviceLocked()) {
                    if (isDeviceLocked()) {
                        jobManager.addJobInBackground(new TaskQueueHype(context, "requestSyncTimeStamp"));
                    }
                    isLocked = isDeviceLocked();
                }
                if (isPause != isApplicationSentToBackground(context)) {
                    if (isApplicationSentToBackground(context)) {
                        jobManager.addJobInBackground(new TaskQueueHype(context, "requestSyncTimeStamp"));
                    }
                    isPause = isApplicationSentToBackground(context);
                }
            }
        }, 4000, 4000);
    }

    private void checkSubscribedPromo() {
		Timer timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (promos.size() <= 0){
						return;
					}

					for (HypePromo promo : promos) {
						if (!promo.isMerchantType()) {
							for (HypeSubscription subscription : subscriptions) {

								if(subscription.isRedeemed()==false && subscription.getPromo() != null &&
								promo != null && subscription.getPromo().getId().equals(promo.getId())){

									Calendar now = Calendar.getInstance();
									Calendar dateToCheck = Calendar.getInstance();
									long difference;
									dateToCheck.setTime(promo.getEndDuration());
									long diff = dateToCheck.getTimeInMillis()-now.getTimeInMillis();
									// hours left before the promo ends
									diff = diff / 3600000L;
										difference = diff;
										if(difference > 110&&difference<120){

											if (!lastId.isEmpty() && lastId.size() > 0 ) {
												if(!lastId.contains(promo.getId())) {
													updateNotification("Subscribed promo " + promo.getName() + " is about to expire, redeem now!");
													lastId.add(promo.getId().toString());
													setSharedPref(context, sharedPref, "lastPromoIds", lastId.toString().replace("]", "").replace("[", ""));

												}

											}else{
												updateNotification("Subscribed promo " + promo.getName() + " is about to expire, redeem now!");
												lastId.add(promo.getId().toString());
												setSharedPref(context, sharedPref, "lastPromoIds", lastId.toString().replace("]", "").replace("[", ""));

											}



										}

								}

							}
						}
					}

				}catch (Exception e){
					e.printStackTrace();
				}

			}
		}, 10000, 10000);
	}

    private String getSharedPref(Context cont, SharedPreferences sharedpreferences, String key) {
        if (sharedpreferences.contains(key)) {
            return sharedpreferences.getString(key, "");
        } else {
            return "";
        }
    }

    private void setSharedPref(Context cont, SharedPreferences sharedpreferences, String key, String details) {
        sharedpreferences.edit().remove(key).commit();
        sharedpreferences.edit().putString(key, details).commit();
    }

    private void saveRegions(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONArray regionsList = jsonObj.optJSONArray("regions");

            for (int i = 0; i < regionsList.length(); i++) {
                JSONObject region = regionsList.getJSONObject(i);
                HashMap<String, String> regionHash = new HashMap<>();
                regionHash.put("name", region.getString("name"));
                regionHash.put("id", region.getString("_id"));
                regionHash.put("description", region.getString("description"));
                regions.add(regionHash);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap<String, String>> getRegions() {
        return (ArrayList<HashMap<String, String>>) removeDuplicates(regions);
    }

    public boolean isActivated() {
        return BeamSDK.SESSION.isActive();
    }

    public HashMap<String, String> getProfile() {
        if (userProfile == null || userProfile.toString().equals("{}")) {
            return BeamSDK.getUserDetails();
        } else {
            return userProfile;
        }
    }

    public String updateProfile(HashMap<String, String> userData) {
        if (isValidInput(userData.get("msisdn"), userData.get("name"), userData.get("email"),
                userData.get("location"), userData.get("gender"), userData.get("birthdate"))) {
            if (isValidEmail(userData.get("email"))) {
                userProfile = userData;
                beamSDK.updateUserDetails(userData);
                return "ok";
            } else {
                return "Invalid Email";

            }
        } else {
            return "All fields Required";
        }
    }

    private boolean isValidNumber(String etNumber) {
        Phonenumber.PhoneNumber NumberProto = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            NumberProto = phoneUtil.parse(
                    etNumber.toString().replaceAll("\\s+", ""),
                    getCountryCode()
            );
        } catch (NumberParseException e) {
            Log.d("NumberParseException was thrown", e.toString());
        }

        return etNumber.toString().length() > 4 && NumberProto != null && phoneUtil.isValidNumber(NumberProto);
    }

    private String getCountryCode() {
        String countryId = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getNetworkCountryIso().equals("")) {
                countryId = "PH";
            } else {
                countryId = manager.getNetworkCountryIso().toUpperCase();
            }
        }

        return countryId;
    }

    private boolean isValidInput(String... params) {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                return false;
            } else if (params[i].trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public void activateWithMobileNumber(final HypeListener callback, final HashMap<String, String> userDetails) {
        activateProfile(userDetails, callback, "mobile");
    }

    private boolean isRegistrationSuccess(String result) {
        if (result.startsWith("Error : ")) {
            return false;
        }

        try {
            JSONObject jResult = new JSONObject(result);
            if (jResult.getBoolean("success")) {
                UID = jResult.getString("uid");
                WebService.USERNAME = jResult.getString("username");
                BeamSDK.SESSION.authorize(WebService.getUserName(), jResult.getString("uid"));

                return true;
            } else {

                jResult.getString("error").contains("Invalid state");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void unlinkAccount() {
        userProfile = null;
        sharedPref.edit().clear().commit();
        BeamSDK.unlinkAccount();
    }

    private HypeItem getItemFromId(String id) {
        HypeItem itemFound = new HypeItem();

        for (HypeItem item : items) {
            if (id.equals(item.getId())) {
                itemFound = item;
                break;
            }
        }

        return itemFound;
    }

    public HypePromo getPromoFromId(String id) {
        HypePromo promoFound = new HypePromo();

        for (HypePromo promo : promos) {
            if (id != null) {
                if (id.equals(promo.getId())) {
                    promoFound = promo;
                    break;
                }
            }
        }

        return promoFound;
    }

    private HypeSurvey getSurveyFromId(String id) {
        HypeSurvey surveyFound = new HypeSurvey();

        for (HypeSurvey survey : surveys) {
            if (id.equals(survey.getId())) {
                surveyFound = survey;
                break;
            }
        }
        return surveyFound;
    }

    private HypeBranch getBranchFromId(String id) {
        HypeBranch branchFound = new HypeBranch();

        for (HypeBranch branch : branches) {
            if (id.equals(branch.getId())) {
                branchFound = branch;
                break;
            }
        }
        return branchFound;
    }

    public String registerAPNSToken(String deviceToken) {
        return HypeAPI.doAPIRequest(context, HypeWebService.apiRequestPushToken(context, deviceToken), 2000);
    }

    /// gets all promos in the location, this does not mean that the promo is valid
    private ArrayList<HypePromo> getPromosFromLocation(BeamLocation location) {
        try {
            ArrayList<HypePromo> promosInRange = new ArrayList<>();

            if (location.getType().equals("outdoor")) {
                HypeBranch branch = getBranchFromId(location.getId());
                if (branch != null) {
                    for (HypePromo promo : promos) {
                        if (promo.getBranches().contains(branch)) {
                            promosInRange.add(promo);
                        }
                    }
                }

                for (HypePromo promo : promos) {
                    if (promo.getOutdoors().contains(location.getId())) {
                        promosInRange.add(promo);
                    }
                }

            } else if (location.getType().equals("indoor")) {

                JSONObject extObj = location.getDict().optJSONObject("ext");
                String branchId = extObj.optString("branch_id");
                if (!branchId.toString().equals("")) {
                    HypeBranch branch = getBranchFromId(branchId);
                    if (branch != null) {
                        for (HypePromo promo : promos) {
                            if (promo.getBranches().contains(branch)) {
                                promosInRange.add(promo);
                            }
                        }
                    }


                }


                for (HypePromo promo : promos) {
                    if (promo.getIndoors().contains(location.getId())) {
                        promosInRange.add(promo);
                    }
                }

            }else {
                return promosInRange;
            }
            return promosInRange;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onAsynctaskStarted(int mode) {

    }

    @Override
    public void onAsynctaskFinished(String result, int mode) {
        if (result.startsWith("Error : ")) {
            if (result.startsWith("Error : java.net.UnknownHostException:")) {
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
            } else if (result.startsWith("Error : java.net.SocketException:") ||
                    result.startsWith("Error : org.apache.http.conn.HttpHostConnectException:")) {
                Toast.makeText(context, "Connection timed out", Toast.LENGTH_SHORT).show();
            } else if (result.startsWith("Error : 429 TOO MANY REQUESTS")) {
            }
        } else {
            try {
                switch (mode) {
                    case 2001: // sync
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveSyncToSharedPref", result));
                        break;
                    case 2002: // timestamp
                        initData(result);
                        break;
                    case 2003: // promos availed
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveSubscriptionsToSharedPref", result));
                        if (isReload) {
                            saveSubscription(result);
                            isReload = false;
                        } else {
                            jobManager.addJobInBackground(new TaskQueueHype(context, "saveSubscription", result));
                        }
                        break;
                    case 2004: // subscribe to promo
                        isReload = false;
                        jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed", result));
                        break;
                    case 2007: // regions
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveRegions", result));
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveRegionsToSharedPref", result));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveSubscription(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONArray subscriptionArray = jsonObj.optJSONArray("subscriptions");

            subscriptions.clear();
            if (subscriptionArray != null) {
                for (int i = 0; i < subscriptionArray.length(); i++) {
                    JSONObject subscriptionObj = subscriptionArray.getJSONObject(i);
                    HypeSubscription subscription = new HypeSubscription();
                    subscription.setId(subscriptionObj.getString("_id"));
                    subscription.setCode(subscriptionObj.optString("code"));
                    subscription.setRedemptionBranch(getBranchFromId(subscriptionObj.optString("branch_id")));
                    subscription.setItem(getItemFromId(subscriptionObj.optString("item_id")));
                    subscription.setPromo(getPromoFromId(subscriptionObj.optString("promo_id")));
                    subscription.setRedeemed(subscriptionObj.getBoolean("redeemed"));
                    subscription.setSubscriptionDate(df.parse(subscriptionObj.optString("subscription_datetime")));
                    if (!subscriptionObj.optString("redemption_datetime").equals("")) {
                        subscription.setRedemptionDate(df.parse(subscriptionObj.optString("redemption_datetime")));
                    }
                    subscriptions.add(subscription);
                }
            }

            JSONArray answeredSurveysArray = jsonObj.optJSONArray("answered_surveys");
            answeredSurveys.clear();
            for (int j = 0; j < answeredSurveysArray.length(); j++) {
                String answered = answeredSurveysArray.getString(j);
                answeredSurveys.add(answered);
            }
            jobManager.addJobInBackground(new TaskQueueHype(context, "answeredSurveys",
                    answeredSurveys.toString().replace("]", "").replace("[", "")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("BeamSDK", e.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("BeamSDK", e.toString());
        }

        getSubscriptions();

        if (isSurveyCallback) {
            if (HypeAPI.mCallback != null) {
                HypeAPI.mCallback.triggerSurveys(getSurveys());
            }
            isSurveyCallback = false;
        }
    }


    private boolean inHours(HypePromo promo) {
        Calendar cal = Calendar.getInstance();
        if (promo.getHours() == null || promo.getHours().size() == 0) {
        } else {
            if (!promo.getHours().contains(cal.get(Calendar.HOUR_OF_DAY) + "")) {
                return false;
            }
        }
        return true;
    }

    private boolean inDays(HypePromo promo) {
        Calendar cal = Calendar.getInstance();
        if (promo.getDays() == null || promo.getDays().size() == 0) {
        } else {
            if (!promo.getDays().contains(cal.get(Calendar.DATE) + "")) {
                return false;
            }
        }
        return true;
    }

    private boolean inWeekDays(HypePromo promo) {
        Calendar cal = Calendar.getInstance();
        if (promo.getWeekdays() == null || promo.getWeekdays().size() == 0) {
        } else {
            if (!promo.getWeekdays().contains(cal.get(Calendar.DAY_OF_WEEK) + "")) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllowedToSubscribe(HypePromo promo) {
        if (!inDateRange(promo.getId())) {
            return false;
        } else {
            if (inLimit(promo)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean inDateRange(String promoId) {
        if (getPromoFromId(promoId).getStartDuration() != null) {
            if (new Date().after(getPromoFromId(promoId).getStartDuration()) && new Date().before(getPromoFromId(promoId).getEndDuration())) {
                if (inDays(getPromoFromId(promoId)))
                    if (inWeekDays(getPromoFromId(promoId)))
                        if (inHours(getPromoFromId(promoId))) {
                            return true;
                        } else {
                            return false;
                        }
                else {
                    return false;
                }
                else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isIncludedBranch(String promoId, String branchId) {
        ArrayList<HypeBranch> branchesList = new ArrayList<>();
        HypePromo promo = getPromoFromId(promoId);
        branchesList = promo.getBranches();
        for (HypeBranch branch : branchesList) {
            if (branchId.equals(branch.getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean inLimit(HypePromo promo) {
        if (getAllSubscriptionByPromoId(promo.getId()).size() >= getPromoFromId(promo.getId()).getConcurrency()) {
            return true;
        } else {
            if (getUnredeemedSubscriptionByPromoId(promo.getId()).getPromo() != null) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<HypeSubscription> getAllSubscriptionByPromoId(String promoId) {
        ArrayList<HypeSubscription> subs = new ArrayList<>();
        for (HypeSubscription sub : subscriptions) {
            if (inDateRange(sub.getPromo().getId())) {
                if (!sub.isRedeemed()) {
                    sub.setCanBeRedeemed(true);
                } else {
                    sub.setCanBeRedeemed(false);
                }
            } else {
                sub.setCanBeRedeemed(false);
            }
            if (sub.getPromo().getId().equals(promoId)) {
                subs.add(sub);
            }
        }

        return subs;
    }

    private HypeSubscription getUnredeemedSubscriptionByPromoId(String promoId) {
        HypeSubscription subFound = new HypeSubscription();
        for (HypeSubscription sub : subscriptions) {
            if (sub.getPromo().getId().equals(promoId)) {
                if (!sub.isRedeemed()) {
                    subFound = sub;
                    break;
                }
            }
        }

        return subFound;
    }

    private ArrayList<HypeSubscription> getRedeemedSubscriptionsByPromoId(String promoId) {
        ArrayList<HypeSubscription> subFound = new ArrayList<>();
        for (HypeSubscription sub : subscriptions) {
            if (sub.getPromo().getId().equals(promoId)) {
                if (sub.isRedeemed()) {
                    subFound.add(sub);
                }
            }
        }

        return subFound;
    }


    private void activateProfile(final HashMap<String, String> userDetails, final HypeListener callback, String key) {
        if (isValidInput(userDetails.get("msisdn"), userDetails.get("name"), userDetails.get("email"),
                userDetails.get("location"), userDetails.get("gender"), userDetails.get("birthdate"))) {
            if (isValidNumber(userDetails.get("msisdn"))) {
                if (isValidEmail(userDetails.get("email"))) {
                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(userDetails.get("msisdn").replaceAll("\\s+", ""),
                                getCountryCode());
                        String number = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                        userDetails.put("msisdn", number);
                        if (key.equals("mobile")) {
                            userDetails.put("username", userDetails.get("msisdn"));
                        } else {
                            userDetails.put("username", userDetails.get("email"));
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = new ApiRequestRegister(userDetails).execute((Void) null).get();

                                    if (isRegistrationSuccess(result)) {
                                        userProfile = userDetails;
                                        BeamSDK.isActivationCalled = true;
                                        callback.completion("success");
                                    } else {
                                        if (result.startsWith("Error : java.net.UnknownHostException:")) {
                                            callback.failure("No Internet Connection");
                                        } else if (result.startsWith("Error : java.net.SocketException:")) {
                                            callback.failure("Connection timed out");
                                        } else {
                                            callback.failure(result);
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        callback.failure("Please try again later.");
                    }
                } else {
                    callback.failure("Invalid Email Address");
                }
            } else {
                callback.failure("Invalid Mobile Number");
            }
        } else {
            callback.failure("All Fields Required");
        }
    }

    public void activateWithEmailAddress(final HypeListener callback, final HashMap<String, String> userDetails) {
        activateProfile(userDetails, callback, "email");
    }

    private class TaskQueueHype extends Job {

        private static final long serialVersionUID = 7785313591038456190L;
        private static final int PRIORITY = 1;
        private String keyword;
        private String result;
        private String promoId;
        private String throttle;

        public TaskQueueHype(Context ctx, String keyword, String... params) {
            super(new Params(PRIORITY));
            context = ctx;
            this.keyword = keyword;
            if (keyword.equals("saveSyncToSharedPref") || keyword.equals("saveSubscriptionsToSharedPref") ||
                    keyword.equals("subscribeToPromo") || keyword.equals("saveRegionsToSharedPref") || keyword.equals("saveSyncResponse") ||
                    keyword.equals("saveSubscription") || keyword.equals("saveRegions") || keyword.equals("triggerSMSNotif") ||
                    keyword.equals("answeredSurveys")) {
                this.result = params[0];
            } else if (keyword.equals("saveThrottle")) {
                this.promoId = params[0];
                this.throttle = params[1];
            }
        }

        @Override
        public void onAdded() {

        }

        @Override
        public void onRun() throws Throwable {

            try {
                if (keyword.equals("requestSyncTimeStamp")) {
                    requestSyncTimeStamp();
                } else if (keyword.equals("requestS3Sync")) {
                    requestS3Sync();
                } else if (keyword.equals("requestPromosAvailed")) {
                    requestPromosAvailed();
                } else if (keyword.equals("saveSyncToSharedPref")) {
                    setSharedPref(context, sharedPref, "sync_hype", result);
                } else if (keyword.equals("saveSubscriptionsToSharedPref")) {
                    setSharedPref(context, sharedPref, "subscription", result);
                } else if (keyword.equals("requestGetRegions")) {
                    requestGetRegions();
                } else if (keyword.equals("subscribeToPromo")) {
                    requestSubscribeToPromo(result);
                } else if (keyword.equals("saveSyncResponse")) {
                    saveSyncResponse(result, true);
                } else if (keyword.equals("saveSubscription")) {
                    saveSubscription(result);
                } else if (keyword.equals("saveRegionsToSharedPref")) {
                    setSharedPref(context, sharedPref, "regions", result);
                } else if (keyword.equals("saveRegions")) {
                    saveRegions(result);
                } else if (keyword.equals("getAllLastPromoIds")) {
                    lastId = new ArrayList<>();
                    String ids = getSharedPref(context, sharedPref, "lastPromoIds");
                    lastId = new ArrayList<>(Arrays.asList(ids.split("[\\s,]+")));
                        checkSubscribedPromo();
                } else if (keyword.equals("deleteLastPromoIds")) {
                        lastId.clear();
                        setSharedPref(context, sharedPref, "lastPromoIds", "");
                } else if (keyword.equals("triggerSMSNotif")) {
                    requestTriggerSMSNotification(result);
                } else if (keyword.equals("saveThrottle")) {
                    setSharedPref(context, sharedPref, "throttle" + "/" + promoId, throttle);
                } else if (keyword.equals("answeredSurveys")) {
                    setSharedPref(context, sharedPref, "answered_surveys_id", result);
                } else if(keyword.equals("getAnsweredSurveys")) {
                    answeredSurveys.clear();
                    String ids = getSharedPref(context, sharedPref, "answered_surveys_id");
                    answeredSurveys = new ArrayList<>(Arrays.asList(ids.split("[\\s,]+")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            return true;
        }

        @Override
        protected void onCancel() {

        }
    }

    private String base64String(String input) {
        try {
            return input.replace("\r\n", "").replace("\\r\\n", "").replace("data:image/jpeg;base64,", "").
                    replace("data:image/png;base64,", "").
                    replace("data:image/gif;base64,", "").replace("data:image/jpg;base64,", "");

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private ArrayList<?> removeDuplicates(ArrayList<?> list) {
        // Store unique items in result.
        ArrayList<Object> result = new ArrayList<>();

        // Record encountered items in HashSet.
        HashSet<Object> set = new HashSet<>();

        // Loop over argument list.
        for (Object item : list) {
            if (!set.contains(item)) {
                result.add(item);
                set.add(item);
            }
        }
        return result;
    }


    private void updateNotification(String msg) {
        try {
            if (!msg.equals("")) {
                String packageName = context.getPackageName();
                Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context,(int) System.currentTimeMillis(),resultIntent,0);


                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                contentView.setTextViewText(R.id.text, msg);
                contentView.setTextViewText(R.id.title, "Hype");
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context).
                                setContent(contentView)
                                .setSmallIcon(R.drawable.app_logo).setAutoCancel(true)
                                .setContentText(msg)
                                .setContentTitle("Hype")
                                .setContentIntent(resultPendingIntent);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(alarmSound);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.
                                getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(msg, 0, mBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performNotification(HypePromo promo) {
        DateFormat df = new SimpleDateFormat("E MMM dd hh:mm:ss Z yyyy");
        promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
        promo.setSubscriptions(getAllSubscriptionByPromoId(promo.getId()));
        promo.setUnredeemedSubscription(getUnredeemedSubscriptionByPromoId(promo.getId()));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, promo.getNotificationThrottle());
        String throttle = getSharedPref(context, sharedPref, "throttle" + "/" + promo.getId());
        if (throttle.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(context, "saveThrottle", promo.getId(),
                    new Date(calendar.getTimeInMillis()).toString()));
        } else {
            try {
                Date throttleSave = df.parse(throttle);
                if (new Date().after(throttleSave)) {
                    if (promo.isAllowedToSubscribe() || promo.getUnredeemedSubscription() != null) {
                        if (promo.isNotificationEnabled() && !promo.getNotificationMessage().equals("")) {
                            if (promo.getNotificationType().equals("local")) {
                                updateNotification(promo.getNotificationMessage());
                            } else {
                                jobManager.addJobInBackground(new TaskQueueHype(context, "triggerSMSNotif", promo.getId()));
                            }
                        }
                    }
                    jobManager.addJobInBackground(new TaskQueueHype(context, "saveThrottle", promo.getId(),
                            new Date(calendar.getTimeInMillis()).toString()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void getSubscriptions() {
        if (HypeAPI.mCallback != null) {
            if (subscriptions.size() == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSubscriptions();
                    }
                }, 10000L);
            } else {
                HypeAPI.mCallback.subscriptionUpdate((ArrayList<HypeSubscription>) removeDuplicates(subscriptions));
            }

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSubscriptions();
                }
            }, 4000L);
        }
    }

    private void triggerSurveysByPromo(String promoId, String branchId) {
        ArrayList<HypeSurvey> surveysByPromo = new ArrayList<>();
        for (int i = 0; i < surveys.size(); i++) {
            if (surveys.get(i).getPromoId() != null && surveys.get(i).getPromoId().equals(promoId)) {
                if (isValid(surveys.get(i))) {
                    if (hasLocationTriggers(surveys.get(i)) == false) {
                        surveysByPromo.add(surveys.get(i));
                    } else {
                        if (surveys.get(i).getIndoors().contains(branchId) || surveys.get(i).getOutdoors().contains(branchId)) {
                            surveysByPromo.add(surveys.get(i));
                        }
                    }
                }
            }
        }

        if (HypeAPI.mCallback != null) {
            HypeAPI.mCallback.triggerSurveys((ArrayList<HypeSurvey>) removeDuplicates(surveysByPromo));
        }
    }

    private void callbackInRanges(ArrayList<HypePromo> uniquePromosInRange) {
        if (uniquePromosInRange.size() > 0) {
            ArrayList<HypePromo> filteredPromos = new ArrayList<>();
            for (HypePromo promo : uniquePromosInRange) {
                if (!promo.getContent().equals("")) {
                    promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                    filteredPromos.add(promo);
                }
            }
            if (!HypeAPI.lastLocationDisplayedId.equals("")) {
                if (!HypeAPI.lastLocationDisplayedId.equals(filteredPromos.get(0).getId())) {
                    previousInRangePromo = filteredPromos.get(0);
                    HypeAPI.lastLocationDisplayedId = filteredPromos.get(0).getId();

                    if (HypeAPI.mCallback != null) {
                        HypeAPI.mCallback.inRangePromo(filteredPromos.get(0));
                    }
                    performNotification(filteredPromos.get(0));
                }
            } else {
                previousInRangePromo = filteredPromos.get(0);
                HypeAPI.lastLocationDisplayedId = filteredPromos.get(0).getId();
                if (HypeAPI.mCallback != null) {
                    HypeAPI.mCallback.inRangePromo(filteredPromos.get(0));
                }

                performNotification(filteredPromos.get(0));
            }
        }
    }

    @Override
    public void inRange(BeamLocation location) {
    }

    @Override
    public void inRanges(ArrayList<BeamLocation> locations) {
        try {
            ArrayList<HypePromo> uniquePromosInRange = new ArrayList<>();
            ArrayList<HypeSurvey> uniqueSurveysInRange = new ArrayList<>();
            uniquePromosInRange.clear();
            uniqueSurveysInRange.clear();
            for (BeamLocation loc : locations) {
                ArrayList<HypePromo> promosFromLocation = getPromosFromLocation(loc);
                for (HypePromo promo : promosFromLocation) {
                    promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                    uniquePromosInRange.add(promo);
                }

                ArrayList<HypeSurvey> surveysFromLocation = getSurveysFromLocation(loc);
                for (HypeSurvey survey : surveysFromLocation) {
                    uniqueSurveysInRange.add(survey);
                }
            }

            for (HypePromo promo : uniquePromosInRange) {
                promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                if (promo.isCustomerType() && promo.isAllowedToSubscribe()) {
                    jobManager.addJobInBackground(new TaskQueueHype(context, "subscribeToPromo", promo.getId()));
                }
            }
            uniqueSurveysInRange.addAll(getSurveys());
            if (HypeAPI.mCallback != null) {
                HypeAPI.mCallback.inRangePromosUpdate((ArrayList<HypePromo>) removeDuplicates(uniquePromosInRange));
                HypeAPI.mCallback.triggerSurveys((ArrayList<HypeSurvey>) removeDuplicates(uniqueSurveysInRange));
            }
            callbackInRanges(uniquePromosInRange);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BeamSDK", e.toString());
        }
    }

    @Override
    public void InRangeContentLoaded(BeamLocation location, String html) {
    }

    @Override
    public void outOfRange(BeamLocation location) {
        if (HypeAPI.mCallback != null && previousInRangePromo != null) {
            HypeAPI.mCallback.outOfRange(previousInRangePromo);
        }
    }

    private ArrayList<HypeSurvey> getSurveysFromLocation(BeamLocation location) {
        ArrayList<HypeSurvey> surveysInRange = new ArrayList<>();
        for (int i = 0; i < surveys.size(); i++) {
            if (isValid(surveys.get(i))) {
                if (location.getType().equals("outdoor")) {
                    if (surveys.get(i).getOutdoors().contains(location.getId())) {
                        surveysInRange.add(surveys.get(i));
                    }
                } else if (location.getType().equals("indoor")) {
                    if (surveys.get(i).getIndoors().contains(location.getId())) {
                        surveysInRange.add(surveys.get(i));
                    }
                }
            } else {
                if (surveys.get(i).getPromoId() != null && !surveys.get(i).getPromoId().equals("")) {
                } else {
                    // surveys without a promo only need the profile/date checks
                    if (isValidWithOutPromo(surveys.get(i))) {
                        if (location.getType().equals("outdoor")) {
                            if (surveys.get(i).getOutdoors().contains(location.getId())) {
                                surveysInRange.add(surveys.get(i));
                            }
                        } else if (location.getType().equals("indoor")) {
                            if (surveys.get(i).getIndoors().contains(location.getId())) {
                                surveysInRange.add(surveys.get(i));
                            }
                        }
                    }
                }
            }
        }
        return surveysInRange;
    }

    private boolean hasLocationTriggers(HypeSurvey survey) {
        if (survey.getIndoors().size() > 0 || survey.getOutdoors().size() > 0) {
            return true;
        }
        return false;
    }

    public ArrayList<HypeSurvey> getSurveys() {
        ArrayList<HypeSurvey> outSurveys = new ArrayList<>();
        for (HypeSurvey survey : surveys) {
            if (survey.getPromoId().toString().equals("None")) {
                if (isValidWithOutPromo(survey) && hasLocationTriggers(survey) == false) {
                    outSurveys.add(survey);
                }
            } else {
                if (isValid(survey) && hasLocationTriggers(survey) == false) {
                    outSurveys.add(survey);
                }
            }
        }
        return outSurveys;
    }

    private boolean isAgeValid(HypeSurvey survey) {
        try {
            if (getProfile().get("birthdate") == null) {
                return false;
            }
            Date bDate = df.parse(getProfile().get("birthdate").toString());
            int age = getAge(bDate);
            if (age >= survey.getMinAge() && age <= survey.getMaxAge()) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean hasJoinedPromo(HypeSurvey survey) {
        int count = getRedeemedSubscriptionsByPromoId(survey.getPromoId()).size();
        if (count > 0) {
            return true;
        }
        return false;
    }

    private boolean inDateRange(HypeSurvey survey) {
        if (new Date().after(survey.getStartDuration())) {
            if (new Date().before(survey.getEndDuration())) {
                return true;
            }
        }
        return false;
    }

    private boolean isGenderValid(HypeSurvey survey) {
        String gender = getProfile().get("gender");
        if (survey.getGender().equals("both")) {
            return true;
        } else if (survey.getGender().equals(gender)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasAnswered(HypeSurvey survey) {
        if (answeredSurveys.contains(survey.getId())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValid(HypeSurvey survey) {
        if (isAgeValid(survey)) {
            if (hasJoinedPromo(survey)) {
                if (inDateRange(survey)) {
                    if (isGenderValid(survey)) {
                        if (!hasAnswered(survey)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isValidWithOutPromo(HypeSurvey survey) {
        if (isAgeValid(survey)) {
            if (inDateRange(survey)) {
                if (isGenderValid(survey)) {
                    if (!hasAnswered(survey)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private int getAge(Date dateOfBirth) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        int age = 0;
        int todayYear = today.get(Calendar.YEAR);
        birthDate.setTime(dateOfBirth);
        if (birthDate.after(today)) {
            age = 0;
        }

        age = todayYear - birthDate.get(Calendar.YEAR);

        if ((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) ||
                (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
            age--;
        } else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) &&
                (birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public void redeemPromo(final HypeListener callback, final HypePromo promo, final String branchId, final HypeItem item) {
        if (promo == null) {
            callback.failure("promo not found");
            return;
        } else {
            promo.setInDateRange(inDateRange(promo.getId()));
            promo.setInLimit(inLimit(promo));
            promo.setIncludedBranch(isIncludedBranch(promo.getId(), branchId));
            if (!promo.isInDateRange()) {
                callback.failure("promo not within duration");
                return;
            } else if (promo.isInLimit()) {
                callback.failure("promo concurrency limit");
                return;
            } else if (!promo.isMerchantType()) {
                callback.failure("promo type is customer");
                return;
            } else if (branchId.equals("")) {
                callback.failure("branch not found");
                return;
            } else if (item == null) {
                callback.failure("item not found");
                return;
            } else if (!promo.isIncludedBranch()) {
                callback.failure("branch not included to promo");
                return;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = new ApiRequestRedeemPromo(promo, branchId, item).execute((Void) null).get();
                            JSONObject obj = new JSONObject(result);
                            if (obj.optBoolean("success")) {
                                isReload = true;
                                jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
                                callback.redeemPromoCompletion(promo, item, branchId);
                                triggerSurveysByPromo(promo.getId(), branchId);

                            } else {
                                callback.failure(obj.optString("error"));
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void redemptionForPromo(Bundle data, HypeListener callback) {
        if (data.containsKey("task")) {
            if (data.getString("task").equals("redeemedItem")) {
                HypePromo promo = getPromoFromId(data.getString("promo_id"));
                HypeItem item = getItemFromId(data.getString("item_id"));
                if (callback != null) {
                    callback.redemptionForPromo(promo, item);
                }
            }
        }
        isSurveyCallback = true;
        isReload = true;
        jobManager.addJobInBackground(new TaskQueueHype(context, "requestS3Sync"));
        jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
    }

    public void getPromoFromQRCode(String qrCode, final HypeListener callback) {

        // The QR payload is AES256-encrypted with a password derived from fixed salts and the API key
        final String md5Entropy = new String(Hex.encodeHex(DigestUtils.md5("QR_SALT_PART_1")));
        final String sha1ApiKey = new String(Hex.encodeHex(DigestUtils.sha1(BeamSDK.API_KEY)));
        final String md5Hype = new String(Hex.encodeHex(DigestUtils.md5("QR_SALT_PART_2")));
        String password = new String(Hex.encodeHex(DigestUtils.sha256(md5Entropy + sha1ApiKey + md5Hype)));

        try {
            JNCryptor hRNDecryptor = new AES256JNCryptor();

            byte[] DataEntityDecodeBase64 = Base64.decode(qrCode.getBytes(), 1024);

            byte[] decryptedData = hRNDecryptor.decryptData(DataEntityDecodeBase64, password.toCharArray());
            qrCode = new String(decryptedData);

        } catch (Exception e) {
            e.printStackTrace();
        }
        final ArrayList<HypeItem> items = new ArrayList<>();
        items.clear();
        String promoId = "";
        String branchIdRedemption = "";
        try {
            String value[] = qrCode.split(";");
            promoId = value[0];
            branchIdRedemption = value[1];
        } catch (Exception e) {
            e.printStackTrace();
            callback.failure("invalid qrcode");
        }
        final String promoId2 = promoId;
        final String branchIdRedemption2 = branchIdRedemption;
        final HypePromo redemptionForPromo = getPromoFromId(promoId);
        if (redemptionForPromo.getId() == null) {
            callback.failure("promo not found");
            return;
        } else {
            redemptionForPromo.setSubscriptions(getAllSubscriptionByPromoId(promoId));
            redemptionForPromo.setUnredeemedSubscription(getUnredeemedSubscriptionByPromoId(promoId));
            redemptionForPromo.setInDateRange(inDateRange(promoId));
            redemptionForPromo.setInLimit(inLimit(redemptionForPromo));
            redemptionForPromo.setAllowedToSubscribe(isAllowedToSubscribe(redemptionForPromo));
            redemptionForPromo.setIncludedBranch(isIncludedBranch(promoId, branchIdRedemption));
            if (!redemptionForPromo.isInDateRange()) {
                callback.failure("promo not within duration");
                return;
            } else if (redemptionForPromo.isInLimit()) {
                callback.failure("promo concurrency limit");
                return;
            } else if (!redemptionForPromo.isMerchantType()) {
                callback.failure("promo type is customer");
                return;
            } else if (!redemptionForPromo.isIncludedBranch()) {
                callback.failure("branch not in promo");
                return;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = new ApiRequestGetPromoInfoByQRCode(promoId2,
                                    branchIdRedemption2).execute((Void) null).get();
                            JSONObject obj = new JSONObject(result);
                            JSONObject promo = obj.getJSONObject("promo");
                            if (obj.optBoolean("success")) {
                                if (promo.optBoolean("valid")) {
                                    JSONArray prizes = promo.getJSONArray("prizes");
                                    for (int i = 0; i < prizes.length(); i++) {
                                        JSONObject item = prizes.getJSONObject(i);
                                        HypeItem hypeItem = getItemFromId(item.getString("id"));
                                        items.add(hypeItem);
                                    }

                                    callback.getPromoFromQRCodeCompletion(items, redemptionForPromo,
                                            getBranchFromId(branchIdRedemption2));
                                } else {
                                    callback.failure(promo.getString("error"));
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private class ApiRequestGetPromoInfoByQRCode extends AsyncTask<Void, Void, String> {
        String promoId;
        String branchId;

        public ApiRequestGetPromoInfoByQRCode(String promoId, String branchId) {
            this.promoId = promoId;
            this.branchId = branchId;
        }

        @Override
        protected String doInBackground(Void... params) {
            return HypeAPI.doAPIRequest(context,
                    HypeWebService.apiRequestGetPromoInfoByQRCode(context, promoId,
                            branchId), 2006);
        }
    }

    private class ApiRequestRedeemPromo extends AsyncTask<Void, Void, String> {
        HypePromo promo = new HypePromo();
        String branchId;
        HypeItem item = new HypeItem();

        public ApiRequestRedeemPromo(HypePromo promo, String branchId, HypeItem item) {
            this.promo = promo;
            this.branchId = branchId;
            this.item = item;
        }

        @Override
        protected String doInBackground(Void... params) {
            return HypeAPI.doAPIRequest(context,
                    HypeWebService.apiRequestRedeemPromo(context, promo.getId(), item.getId(),
                            branchId), 2005);
        }
    }

    private class ApiRequestRegister extends AsyncTask<Void, Void, String> {
        HashMap<String, String> userData = new HashMap<>();

        public ApiRequestRegister(HashMap<String, String> userData) {
            this.userData = userData;
        }

        @Override
        protected String doInBackground(Void... params) {
            return WebAPI.doAPIRequest(context,
                    WebService.apiRequestForceRegister(userData, BeamSDK.getUDID(context)), 1016);
        }
    }


    private void saveSyncResponse(String result, boolean isForCache) throws JSONException {
       
        ArrayList<BeamLocation> beamLocations = beamSDK.getAllBeamLocations();
        branches.clear();
        for (int i = 0; i < beamLocations.size(); i++) {
            HypeBranch branch = new HypeBranch();
            branch.setId(beamLocations.get(i).getId());
            branch.setName(beamLocations.get(i).getName());
            branch.setRadius(Float.valueOf(beamLocations.get(i).getDict().optString("accuracy")));
            if (beamLocations.get(i).getDict().has("lat")) {
                Location location = new Location("dummy");
                location.setLatitude(Double.valueOf(beamLocations.get(i).getDict().optString("lat")));
                location.setLongitude(Double.valueOf(beamLocations.get(i).getDict().optString("long")));
                branch.setLocation(location);
            }

            if (beamLocations.get(i).getDict().has("polygon")) {
                branch.setPolygon(beamLocations.get(i).getDict().getJSONArray("polygon"));
            }
            branches.add(branch);
        }


        JSONObject jsonObj = new JSONObject(result);
        JSONArray itemsArray = jsonObj.optJSONArray("items");
        JSONArray promosArray = jsonObj.optJSONArray("promos");
        JSONArray surveysArray = jsonObj.optJSONArray("surveys");

        items.clear();
        if (itemsArray != null) {
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.getJSONObject(i);
                HypeItem item = new HypeItem();
                item.setId(itemObject.getString("id"));
                item.setName(itemObject.getString("name"));
                item.setImage(base64String(itemObject.optString("image")));
                items.add(item);
            }
        }

        promos.clear();
        if (promosArray != null) {
            for (int i = 0; i < promosArray.length(); i++) {
                try {
                    JSONObject promoObject = promosArray.getJSONObject(i);
                    JSONArray branchesId = promoObject.getJSONArray("branches");
                    ArrayList<HypeBranch> branches = new ArrayList<>();
                    for (int j = 0; j < branchesId.length(); j++) {
                        HypeBranch branch = getBranchFromId(branchesId.getString(j));
                        branches.add(branch);
                    }
                    JSONArray itemsId = promoObject.getJSONArray("prizes");
                    ArrayList<HypeItem> items = new ArrayList<>();
                    for (int j = 0; j < itemsId.length(); j++) {
                        HypeItem item = getItemFromId(itemsId.getString(j));
                        items.add(item);
                    }
                    HypePromo promo = new HypePromo();
                    promo.setDays(convertJsonArrayToArrayList(promoObject.getJSONArray("days")));
                    promo.setHours(convertJsonArrayToArrayList(promoObject.getJSONArray("hours")));
                    promo.setWeekdays(convertJsonArrayToArrayList(promoObject.getJSONArray("weekdays")));
                    promo.setBranches(branches);
                    promo.setName(promoObject.getString("name")); //promo name
                    promo.setPrizes(items);
                    promo.setStartDuration(df.parse(promoObject.getJSONObject("duration").getString("start")));
                    promo.setEndDuration(df.parse(promoObject.getJSONObject("duration").getString("end")));
                    promo.setType(promoObject.getString("type"));
                    promo.setId(promoObject.getString("id"));
                    promo.setConcurrency(promoObject.getInt("concurrency"));
                    promo.setNotificationThrottle(promoObject.optJSONObject("notification").optInt("throttle"));
                    promo.setNotificationMessage(promoObject.optJSONObject("notification").optString("message"));
                    promo.setNotificationEnabled(promoObject.optJSONObject("notification").optBoolean("enabled"));
                    promo.setNotificationType(promoObject.optJSONObject("notification").optString("type"));
                    promo.setIndoors(convertJsonArrayToArrayList(promoObject.getJSONArray("indoors")));
                    promo.setOutdoors(convertJsonArrayToArrayList(promoObject.getJSONArray("outdoors")));
                    promo.setContent(HypeSDK.this.base64String(promoObject.optString("content")));
                    if (promoObject.getString("type").equals("customer")) {
                        promo.setMerchantType(false);
                        promo.setCustomerType(true);
                    } else if (promoObject.getString("type").equals("merchant")) {
                        promo.setMerchantType(true);
                        promo.setCustomerType(false);
                    }
                    promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                    promos.add(promo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("BeamSDK", e.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.d("BeamSDK", e.toString());
                }
            }
        }

        surveys.clear();
        if (surveysArray != null) {
            for (int i = 0; i < surveysArray.length(); i++) {
                try {
                    JSONObject surveyObject = surveysArray.getJSONObject(i);
                    HypeSurvey survey = new HypeSurvey();
                    survey.setId(surveyObject.optString("id"));
                    survey.setName(surveyObject.optString("name"));
                    survey.setStartDuration(df.parse(surveyObject.optJSONObject("duration").optString("start")));
                    survey.setEndDuration(df.parse(surveyObject.optJSONObject("duration").optString("end")));
                    survey.setGender(surveyObject.optString("gender"));
                    survey.setMinAge(surveyObject.optInt("min_age"));
                    survey.setMaxAge(surveyObject.optInt("max_age"));
                    survey.setPromoId(surveyObject.optString("promo_id"));
                    survey.setOutdoors(convertJsonArrayToArrayList(surveyObject.getJSONArray("outdoors")));
                    survey.setIndoors(convertJsonArrayToArrayList(surveyObject.getJSONArray("indoors")));
                    ArrayList<HypeSurveyQuestion> surveyQuestionsList = new ArrayList<>();
                    JSONArray questionsArray = surveyObject.optJSONArray("questions");
                    if (questionsArray != null) {
                        for (int j = 0; j < questionsArray.length(); j++) {
                            JSONObject questionsObject = questionsArray.getJSONObject(j);
                            HypeSurveyQuestion surveyQuestion = new HypeSurveyQuestion();
                            surveyQuestion.setId(questionsObject.optString("_id"));
                            surveyQuestion.setQuestion(questionsObject.optString("question"));
                            surveyQuestion.setOptions(convertJsonArrayToArrayList(questionsObject.getJSONArray("choices")));
                            surveyQuestionsList.add(surveyQuestion);
                        }
                    }
                    survey.setQuestions(surveyQuestionsList);
                    surveys.add(survey);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.d("BeamSDK", e.toString());
                }
            }
        }

        String promosAvailed = getSharedPref(context, sharedPref, "subscription");
        if (promosAvailed.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
        } else {
            saveSubscription(promosAvailed);
        }

        if (HypeAPI.mCallback != null) {
            HypeAPI.mCallback.syncFinished(isForCache);
        }


        beamSDK.startBeamListener();
    }

    public String submitAnswers(ArrayList<Integer> answers, String surveyId) {
        if (answers.size() == getSurveyFromId(surveyId).getQuestions().size()) {
            isReload = true;
            answeredSurveys.add(surveyId);
            jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
            return HypeAPI.doAPIRequest(context,
                    HypeWebService.apiRequestPostSurveyAnswers(context, answers, surveyId),
                    2009);
        } else {
            return "answers incomplete";
        }
    }

    @Override
    public void onAsynctaskCancelled(int mode) {
    }

    @Override
    public void availPromoSuccess(String promoId) {
    }

    @Override
    public void failure(String error) {
    }

    private ArrayList<String> convertJsonArrayToArrayList(JSONArray jsonArray) {
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                String item = jsonArray.getString(j);
                arrayList.add(item);
            }
            return arrayList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initData(String result) {
        String stsCache = getSharedPref(context, sharedPref, "sts");
        if (!stsCache.equals("")) {
            if (!stsCache.equals(result)) {
                jobManager.addJobInBackground(new TaskQueueHype(context, "deleteLastPromoIds"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestS3Sync"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestGetRegions"));
            } else {
                String regionCache = getSharedPref(context, sharedPref, "regions");
                if (regionCache.equals("")) {
                    jobManager.addJobInBackground(new TaskQueueHype(context, "requestGetRegions"));
                } else {
                    saveRegions(regionCache);
                }
                String sync = getSharedPref(context, sharedPref, "sync_hype");
                if (sync.equals("")) {
                    jobManager.addJobInBackground(new TaskQueueHype(context, "requestS3Sync"));
                } else {
                    try {
                        saveSyncResponse(sync, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            requestSyncTimeStamp();
        }
        setSharedPref(context, sharedPref, "sts", result);
    }

    private void requestS3Sync() {
        webAPIAsync = new HypeAPIAsyntask(2001, context, this, HypeWebService.apiRequestSync(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestSubscribeToPromo(String promoId) {
        webAPIAsync = new HypeAPIAsyntask(2004, context, this, HypeWebService.
                apiRequestSubscribeToPromo(context, promoId));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestSyncTimeStamp() {
        webAPIAsync = new HypeAPIAsyntask(2002, context, this, HypeWebService.
                apiRequestGetTimeStamp(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestPromosAvailed() {
        webAPIAsync = new HypeAPIAsyntask(2003, context, this, HypeWebService.
                apiRequestGetPromoAvailed(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestGetRegions() {
        webAPIAsync = new HypeAPIAsyntask(2007, context, this, HypeWebService.
                apiRequestGetRegions(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestTriggerSMSNotification(String promoId) {
        webAPIAsync = new HypeAPIAsyntask(2008, context, this,
                HypeWebService.apiRequestTriggerSMSNotification(context, promoId));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks.isEmpty()) {
                return false;
            }
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private boolean isDeviceLocked() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }
	
    public void addListener(HypeListener hypeListener){
        HypeAPI.mCallback = hypeListener;
        beamSDK.startBeamListener();

    }
}
