/*
 * Keeps a device-side copy of the promos, prize groups, items, branches, surveys, subscriptions
 * and regions fetched from the server. It uses that copy to check promo eligibility, run
 * redemptions and QR code lookups, and react to location events reported by BeamSDK. Server
 * responses arrive in onAsynctaskFinished, which routes them by request mode to parsers such as
 * saveSyncResponse and saveSubscription, usually by queuing a TaskQueueHype job whose keyword
 * picks the work. Parsed lists live in instance fields that every later lookup and check reads,
 * while raw responses are cached in shared preferences so a restart can rebuild state without a
 * request. A server timestamp is polled on timers, and a changed timestamp triggers a full resync;
 * results reach the single listener held statically in HypeAPI.mCallback.
 */
package com.zennerel.hypesdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.zennerel.hypesdk.model.HypePrizeGroup;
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
import java.util.Iterator;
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

/**
 * One instance is both the completion target of the HypeAPIAsyntask requests it starts and the
 * BeamSDK listener, so server results and location events both land on the same object and share
 * its fields.
 */
public class HypeSDK implements HypeAPIAsyntask.AsynctaskListener, BeamListener {

    /**
     * The listener goes into a static field of HypeAPI, so the last instance to call this replaces
     * the listener for every instance. Starting BeamSDK's listener needs beamSDK, which the
     * constructor creates only when the manifest meta-data bundle exists.
     */
    public void addListener(HypeListener hypeListener) {
        HypeAPI.mCallback = hypeListener;
        beamSDK.startBeamListener();
    }

    /**
     * Application context used for preferences, system services, notifications and every request;
     * TaskQueueHype also assigns it when a job is built.
     */
    private Context context;
    /**
     * Queue shared through the application singleton; most work in this class is handed to it as
     * TaskQueueHype jobs rather than run inline.
     */
    private JobManager jobManager;
    private BeamSDK beamSDK;
    /**
     * Lock state seen at the previous poll of the 7-second timer; comparing it with the current
     * state lets only a change into the locked state queue a timestamp check.
     */
    private boolean isLocked;
    /**
     * Background state seen at the previous poll, used the same way as isLocked so that only
     * moving into the background queues a timestamp check.
     */
    private boolean isPause;

    /**
     * Setup order matters: the static sharedPref must be assigned before any getSharedPref call
     * below, and beamSDK must exist before cached sync data is parsed, because saveSyncResponse
     * reads BeamSDK locations.
     */
    public HypeSDK(Context ctx, Activity activity) {
        context = ctx;
        this.activity = activity;
        sharedPref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        jobManager = BeaconScannerApp.getInstance().getJobManager();
        try {
            // The API key comes from the application's manifest meta-data; without a meta-data
            // bundle no BeamSDK is created and only a log line records it.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null)  {
                BeamSDK.API_KEY = bundle.getString("com.zennerel.hypesdk.API_KEY");
                beamSDK = new BeamSDK(ctx, activity);
                beamSDK.addListener(this);
            } else {
                Log.d("HypeSDK", "API KEY MISSING");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Restores persisted answered-survey ids, and the ids of promos whose expiry reminder was
        // already shown; the second job also starts the 10-second expiry reminder timer.
        jobManager.addJobInBackground(new TaskQueueHype(context, "getAnsweredSurveys"));
        jobManager.addJobInBackground(new TaskQueueHype(context, "getAllLastPromoIds"));

        // An empty string from getSharedPref means nothing is cached, so regions are fetched from
        // the server; otherwise the cached JSON is parsed straight away.
        String regionCache = getSharedPref(ctx, sharedPref, REGION_KEY);
        if (regionCache.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(ctx, "requestGetRegions"));
        } else {
            saveRegions(regionCache);
        }

        // A cached sync response rebuilds promos, items and surveys without a request; any
        // exception while parsing it is only printed.
        String syncCache = getSharedPref(ctx, sharedPref, SYNC_KEY);
        if (syncCache.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(ctx, "requestS3Sync"));
        } else {
            try {
                saveSyncResponse(syncCache, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // First runs after 5 seconds, then every 600000 ms, which is every 10 minutes, queuing a
        // check of the server timestamp that may lead to a full resync.
        Timer requestSync = new Timer();
        requestSync.schedule(new TimerTask() {
            @Override
            public void run() {
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestSyncTimeStamp"));
            }
        }, 5000, 600000);

        // Polls every 7 seconds after a 5-second delay. A timestamp check is queued only on the
        // change from unlocked to locked or from foreground to background, and the stored flag is
        // then updated so the next poll compares against the new state.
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
        }, 5000, 7000);

    }

    ////////////////////////////////////GLOBAL VARIABLES DECLARATION////////////////////////////


    private static HashMap<String, String> userProfile = new HashMap<>();

    /**
     * Static, so it is shared by all instances; the constructor assigns it and unlinkAccount
     * clears every key in it.
     */
    private static SharedPreferences sharedPref;
    private static final String SHARED_PREF_KEY = "hypesdk";
    /**
     * Holds the last timestamp response; initData compares each new one against it to decide
     * whether cached data is still current.
     */
    private static final String STS_KEY = "sts";
    private static final String REGION_KEY = "regions";
    /**
     * Holds the raw sync response text that saveSyncResponse can parse again on the next start.
     */
    private static final String SYNC_KEY = "sync_hype";
    /**
     * Holds the raw subscriptions response, read back by saveSyncResponse instead of requesting it
     * again.
     */
    private static final String SUBSCRIPTION_KEY = "subscription";
    /**
     * Holds answered survey ids as a comma-separated list without brackets, written by the
     * answeredSurveys job and read by getAnsweredSurveys.
     */
    private static final String ANSWERED_SURVEY_IDS_KEY = "answered_surveys_id";

    /**
     * Only the most recently started request is kept here; each request method replaces it.
     */
    private HypeAPIAsyntask webAPIAsync;

    /**
     * Parses server datetimes for promos, surveys and subscriptions; the trailing z letter takes a
     * time zone written after the seconds.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

    /**
     * Set to the uid returned by a successful registration and shared statically by all instances.
     */
    public static String UID = "";
    /**
     * Set by redemptionForPromo so that the next saveSubscription pass sends the valid surveys to
     * the listener once, then clears it.
     */
    private boolean isSurveyCallback = false;
    /**
     * Last promo reported as in range; outOfRange hands it to the listener, and until a promo is
     * reported it is an empty HypePromo.
     */
    private HypePromo previousInRangePromo = new HypePromo();
    /**
     * Each region is a map with name, id and description keys; saveRegions only appends, so
     * getRegions removes repeated entries.
     */
    private ArrayList<HashMap<String, String>> regions = new ArrayList<>();

    private ArrayList<HypeItem> items = new ArrayList<>();
    private ArrayList<HypePrizeGroup> prizeGroups = new ArrayList<>();
    /**
     * Rebuilt on every sync; most eligibility checks look promos up here by id, so a promo missing
     * from this list counts as out of range.
     */
    private ArrayList<HypePromo> promos = new ArrayList<>();
    private ArrayList<HypeBranch> branches = new ArrayList<>();
    private ArrayList<HypeSubscription> subscriptions = new ArrayList<>();
    private ArrayList<String> answeredSurveys = new ArrayList<>();
    private ArrayList<HypeSurvey> surveys = new ArrayList<>();
    private Activity activity;

    // ids of promos whose expiry reminder was already shown
    private List<String> lastId = new ArrayList<>();

    ////////////////////////////////////HYPESDK FUNCTIONS///////////////////////////////////////

    private void checkSubscribedPromo() {
        // Every 10 seconds after a 10-second delay, scans customer-type promos that have an
        // unredeemed subscription and posts one reminder per promo as it nears its end, with
        // lastId recording which promos were already reminded.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (promos.size() > 0) {
                        for (HypePromo promo : promos) {
                            if (!promo.isMerchantType()) {
                                for (HypeSubscription subscription : subscriptions) {
                                    if (!subscription.isRedeemed() && subscription.getPromo() != null && promo != null
                                            && TextUtils.equals(subscription.getPromo().getId(), promo.getId())) {
                                        Calendar now = Calendar.getInstance();
                                        Calendar dateToCheck = Calendar.getInstance();
                                        dateToCheck.setTime(promo.getEndDuration());
                                        long diff = dateToCheck.getTimeInMillis() - now.getTimeInMillis();
                                        // Integer division drops the remainder: 115 hours 40
                                        // minutes before the end gives 115, and 119 hours 59
                                        // minutes gives 119.
                                        long hoursBeforeExpiration = diff / (60 * 60 * 1000);

                                        // Both bounds are strict, so only whole-hour values 111
                                        // through 119 qualify, which is from 111 hours up to just
                                        // under 120 hours before the promo ends. The timer fires
                                        // many times inside that window, so lastId keeps the
                                        // reminder to one per promo.
                                        if (hoursBeforeExpiration > 110 && hoursBeforeExpiration < 120) {
                                            if (lastId.isEmpty() || lastId.size() <= 0) {
                                                updateNotification("Subscribed promo " + promo.getName() + " is about to expire, redeem now!");

                                                lastId.add(promo.getId().toString());
                                                // The list's text form is stored with its brackets
                                                // removed, so two ids are written as "a, b", which
                                                // the getAllLastPromoIds job later splits on commas
                                                // and spaces.
                                                setSharedPref(context, sharedPref, "lastPromoIds", lastId.toString()
                                                        .replace("]", "").replace("[", ""));
                                            } else if (!lastId.contains(promo.getId())) {
                                                updateNotification("Subscribed promo " + promo.getName() + " is about to expire, redeem now!");

                                                lastId.add(promo.getId().toString());
                                                setSharedPref(context, sharedPref, "lastPromoIds", lastId.toString()
                                                        .replace("]", "").replace("[", ""));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10000, 10000);
    }

    /**
     * Returns the stored string, or an empty string when the key is absent; callers throughout
     * treat the empty string as nothing being cached. The context argument is not read.
     */
    private String getSharedPref(Context cont, SharedPreferences sharedpreferences, String key) {
        String details = "";
        if (sharedpreferences.contains(key)) {
            details = sharedpreferences.getString(key, "");
        }

        return details;
    }

    private void setSharedPref(Context cont, SharedPreferences sharedpreferences, String key, String details) {
        // Both edits are committed synchronously, the removal first, so the value is fully written
        // when this returns.
        sharedpreferences.edit().remove(key).commit();
        sharedpreferences.edit().putString(key, details).commit();
    }

    /**
     * Appends one name/id/description map per entry of the "regions" array without clearing
     * earlier entries. A missing name, _id or description key throws JSONException, which is
     * printed and stops the loop, keeping regions already added.
     */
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

    public ArrayList<HashMap<String, String>> getRegions(){
        // Maps compare by content, so a region added once from the cache and again from a fresh
        // response appears only once; the first occurrence keeps its place.
        return (ArrayList<HashMap<String, String>>) removeDuplicates(regions);
    }

    public boolean isActivated() {
        // Reports whether BeamSDK's session is active, which isRegistrationSuccess turns on by
        // authorizing it.
        if (BeamSDK.SESSION.isActive()) {
            return true;
        } else {
            return false;
        }
    }

    public HashMap<String, String> getProfile() {
        // An empty map prints as "{}", so until a profile is set in this process the details held
        // by BeamSDK are returned instead.
        if (userProfile.toString().equals("{}")) {
            return BeamSDK.getUserDetails();
        } else {
            return userProfile;
        }
    }

    /**
     * All six fields must be non-null and non-blank, and the email must match Android's address
     * pattern. On success the static profile is replaced and BeamSDK is told to update; the
     * returned string is "ok" or a message for the user.
     */
    public String updateProfile(HashMap<String, String> userData) {
        if (isValidInput(userData.get("msisdn"), userData.get("name"), userData.get("email"), userData.get("location"),
                userData.get("gender"), userData.get("birthdate"))) {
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

    /**
     * Whitespace is stripped before parsing against the network's country. A parse failure leaves
     * NumberProto null, so the method returns false; the length test counts the original string,
     * spaces included, so it must be longer than 4 characters.
     */
    private boolean isValidNumber(String etNumber) {
        Phonenumber.PhoneNumber NumberProto = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            NumberProto = phoneUtil.parse(etNumber.toString().replaceAll("\\s+", ""),
                    getCountryCode());
        } catch (NumberParseException e) {
            Log.d("NumberParseException was thrown", e.toString());
        }
        return etNumber.toString().length() > 4 && NumberProto != null && phoneUtil.isValidNumber(NumberProto);
    }

    /**
     * Uses the network's ISO country, upper-cased, and falls back to "PH" when the network reports
     * an empty one; with no telephony service it returns an empty string.
     */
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

    /**
     * False as soon as any argument is null or contains only whitespace; with no arguments at all
     * it returns true.
     */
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
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Same checks and request as email activation; only the username differs, taken from the
     * formatted mobile number instead of the email.
     */
    public void activateWithMobileNumber(final HypeListener callback, final HashMap<String, String> userDetails) {
        activateProfile(userDetails, callback, "mobile");
    }

    /**
     * Responses starting with "Error : " are failure text produced by the request helper, not
     * JSON. On success the uid and username are stored, the BeamSDK session is authorized and a
     * full sync is queued; a missing key or a success value of false returns false.
     */
    private boolean isRegistrationSuccess(String result) {
        if(result.startsWith("Error : ")){
            return false;
        }
        try {
            JSONObject jResult = new JSONObject(result);
            Log.d("HypeSDK", jResult.toString());
            if (jResult.getBoolean("success")) {
                UID = jResult.getString("uid");
                WebService.USERNAME = jResult.getString("username");
                BeamSDK.SESSION.authorize(WebService.getUserName(), jResult.getString("uid"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestS3Sync"));
                return true;
            } else {
                jResult.getString("error").contains("Invalid state");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clearing every preference also drops the cached sync, subscriptions, regions, timestamp,
     * throttle times and reminder ids, so the next start fetches everything again.
     */
    public void unlinkAccount(){
        userProfile = new HashMap<>();
        sharedPref.edit().clear().commit();
        Log.d("HypeSDK", "Account Unlink");
        BeamSDK.unlinkAccount();
    }

    /**
     * Never returns null: when no item matches, a new empty HypeItem is returned, and callers such
     * as redeemPromo test its null id to detect that. A null id throws from equals.
     */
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

    /**
     * Like the other lookups it returns a new empty object when nothing matches, but a null id is
     * tolerated here and also yields the empty promo.
     */
    public HypePromo getPromoFromId(String id) {
        HypePromo promoFound = new HypePromo();

        for (HypePromo promo : promos) {
            if (id != null && id.equals(promo.getId())) {
                promoFound = promo;
                break;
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

    /**
     * Ids are compared with the prize group id's text form; with no prize groups loaded the empty
     * placeholder comes back, and redemption code rejects it because its id is null.
     */
    private HypePrizeGroup getPrizeGroupFromId(String id) {
        HypePrizeGroup prizeGroupFound = new HypePrizeGroup();

        if (prizeGroups.size() > 0) {
            for (HypePrizeGroup prizeGroup : prizeGroups) {
                if (id.equals(prizeGroup.getId().toString())) {
                    prizeGroupFound = prizeGroup;
                    break;
                }
            }
        }

        return prizeGroupFound;
    }

    private HypeSubscription getSubscriptionFromId(String id) {
        HypeSubscription subsFound = new HypeSubscription();

        for (HypeSubscription sub : subscriptions) {
            if (id.equals(sub.getId())) {
                subsFound = sub;
                break;
            }
        }

        return subsFound;
    }

    /**
     * Sends the device push token and returns the raw response string to the caller.
     */
    public String registerAPNSToken(String deviceToken) {
        return HypeAPI.doAPIRequest(context, HypeWebService.apiRequestPushToken(context, deviceToken), HypeAPI.API_MODE_PUSH_TOKEN);
    }

    /**
     * Collects promos tied to a location, either through the branch matching the location or
     * through the promo's own indoor or outdoor id lists. A promo matching both ways is added
     * twice, which inRanges later collapses. Any exception yields an empty list.
     */
    private ArrayList<HypePromo> getPromosFromLocation(BeamLocation location) {
        try {
            ArrayList<HypePromo> promosInRange = new ArrayList<>();

            if (location.getType().equals("outdoor")) {
                // getBranchFromId never returns null, so the null test always passes; when no
                // branch matches, the placeholder branch is looked for in each promo's branch
                // list.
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
                // Indoor locations name their branch through ext.branch_id in the location's JSON;
                // an empty value skips the branch match and leaves only the indoor id match.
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
            }

            return promosInRange;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    @Override
    public void onAsynctaskStarted(int mode) {

    }

    @Override
    public void onAsynctaskFinished(String result, int mode) {
        // Failure text starts with "Error : ". Timestamp and sync requests run on timers, so their
        // failures stay silent; other modes show a short toast chosen by the exception name that
        // follows the prefix.
        if (result.startsWith("Error : ")) {

            if (mode != HypeAPI.API_MODE_STS && mode != HypeAPI.API_MODE_SYNC) {
                if (result.startsWith("Error : java.net.UnknownHostException:")) {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else if (result.startsWith("Error : java.net.SocketException:") ||
                        result.startsWith("Error : org.apache.http.conn.HttpHostConnectException:")) {
                    Toast.makeText(context, "Connection timed out", Toast.LENGTH_SHORT).show();
                } else if (result.startsWith("Error : 429 TOO MANY REQUESTS")) {

                }
            }
        } else {
            try {
                switch (mode) {
                    case HypeAPI.API_MODE_STS:
                        initData(result);
                        break;
                    case HypeAPI.API_MODE_SYNC:
                        // The raw text is cached first and then parsed by a separate job, so the
                        // next start can rebuild from the cache even if this parse fails.
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveSyncToSharedPref", result));
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveSyncResponse", result));
                        break;
                    case HypeAPI.API_MODE_PROMO_AVAILED:
                        jobManager.addJobInBackground(new TaskQueueHype(context, "saveSubscriptionsToSharedPref", result));
                        // isReload is set by redemption and survey flows, so the subscriptions
                        // they just changed are parsed at once on this thread instead of waiting
                        // in the job queue.
                        if (isReload) {
                            saveSubscription(result);
                            isReload = false;
                        } else {
                            jobManager.addJobInBackground(new TaskQueueHype(context, "saveSubscription", result));
                        }

                        break;
                    case HypeAPI.API_MODE_SUBSCRIBE_PROMO:
                        // A successful subscription changes the subscription list, so it is
                        // fetched again, and the next response is parsed through the job queue.
                        isReload = false;
                        jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed", result));
                        break;
                    case HypeAPI.API_MODE_GET_REGIONS:
                        // The cache write runs as its own job, so the parsed regions and the
                        // stored regions can be updated at different moments.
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

    /**
     * Replaces all subscriptions and answered survey ids with what the response lists, then hands
     * the subscriptions to the listener. A JSON or date parse failure is swallowed and stops the
     * rebuild part way, leaving the subscriptions parsed so far.
     */
    private void saveSubscription(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONArray subscriptionArray = jsonObj.optJSONArray("subscriptions");

            subscriptions.clear();
            if (subscriptionArray != null) {
                for (int i = 0; i < subscriptionArray.length(); i++) {
                    JSONObject subscriptionObj = subscriptionArray.getJSONObject(i);
                    ArrayList<HypeItem> items = new ArrayList<>();
                    if (subscriptionObj.optJSONObject("items") != null) {
                        // The keys of the "items" object are item ids; unknown ids become empty
                        // placeholder items, and the same object is kept as the item dictionary
                        // read by getRedeemedQuantityForItem.
                        Iterator itemKeys = subscriptionObj.optJSONObject("items").keys();

                        while (itemKeys.hasNext()) {
                            HypeItem item = getItemFromId(itemKeys.next().toString());
                            items.add(item);
                        }
                    }

                    HypeSubscription subscription = new HypeSubscription();
                    subscription.setId(subscriptionObj.getString("_id"));
                    subscription.setData(subscriptionObj.optJSONObject("data"));
                    subscription.setCode(subscriptionObj.optString("code"));
                    // Branch, item and promo are resolved against the lists loaded by the last
                    // sync, so parsing subscriptions before a sync leaves them pointing at empty
                    // placeholders.
                    subscription.setRedemptionBranch(getBranchFromId(subscriptionObj.optString("branch_id")));
                    subscription.setItem(getItemFromId(subscriptionObj.optString("item_id")));
                    subscription.setItems(items);
                    subscription.setItemDict(subscriptionObj.optJSONObject("items"));
                    subscription.setPromo(getPromoFromId(subscriptionObj.optString("promo_id")));
                    subscription.setRedeemed(subscriptionObj.getBoolean("redeemed"));
                    // A missing subscription time parses an empty string and throws
                    // ParseException, ending the rebuild; a redemption time is parsed only when
                    // present.
                    subscription.setSubscriptionDate(df.parse(subscriptionObj.optString("subscription_datetime")));
                    if (!subscriptionObj.optString("redemption_datetime").equals("")) {
                        subscription.setRedemptionDate(df.parse(subscriptionObj.optString("redemption_datetime")));
                    }

                    subscriptions.add(subscription);
                }
            }

            // If the response has no "answered_surveys" array the null array throws outside the
            // JSON catch, so this part expects the key to be present.
            JSONArray answeredSurveysArray = jsonObj.optJSONArray("answered_surveys");
            answeredSurveys.clear();
            for (int j = 0; j < answeredSurveysArray.length(); j++) {
                String answered = answeredSurveysArray.getString(j);
                answeredSurveys.add(answered);
            }
            // The ids are persisted in the same bracket-free comma-separated form that the
            // getAnsweredSurveys job splits again.
            jobManager.addJobInBackground(new TaskQueueHype(context, "answeredSurveys", answeredSurveys.toString().replace("]", "").replace("[", "")));
        } catch (JSONException e) {
        } catch (ParseException e) {
        }

        // Called even when parsing failed, so the listener still receives whatever the
        // subscription list holds.
        getSubscriptions();

        if (isSurveyCallback) {
            if (HypeAPI.mCallback != null) {
                HypeAPI.mCallback.triggerSurveys(getSurveys());
            }
            isSurveyCallback = false;
        }
    }

    /**
     * A null or empty hours list means no restriction. Otherwise the current hour of the day is
     * compared as text: at 14:30 the list must contain "14".
     */
    private boolean inHours(HypePromo promo) {
        Calendar cal = Calendar.getInstance();

        if (promo.getHours() != null) {
            if (promo.getHours().size() == 0) {
                return true;
            } else {
                if (promo.getHours().contains(cal.get(Calendar.HOUR_OF_DAY) + "")) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Uses Calendar.DATE, the day of the month, so on the 5th the list must contain "5"; a null or
     * empty list allows every day.
     */
    private boolean inDays(HypePromo promo) {
        Calendar cal = Calendar.getInstance();

        if (promo.getDays() != null) {
            if (promo.getDays().size() == 0) {
                return true;
            } else {
                if (promo.getDays().contains(cal.get(Calendar.DATE) + "")) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Monday the list must
     * contain "2"; a null or empty list allows every day.
     */
    private boolean inWeekDays(HypePromo promo) {
        Calendar cal = Calendar.getInstance();

        if (promo.getWeekdays() != null) {
            if (promo.getWeekdays().size() == 0) {
                return true;
            } else {
                if (promo.getWeekdays().contains(cal.get(Calendar.DAY_OF_WEEK) + "")) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * A promo can be subscribed to only while it is inside its schedule and the user has not
     * reached its subscription limit.
     */
    private boolean isAllowedToSubscribe(HypePromo promo) {
        if (!inDateRange(promo.getId())) {
            return false;
        } else if (inLimit(promo)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks the promo up by id in promos, so an unknown id, or a promo without a start time, is
     * out of range. Otherwise the current moment must lie strictly between start and end and pass
     * the day-of-month, weekday and hour filters.
     */
    private boolean inDateRange(String promoId) {
        if (getPromoFromId(promoId).getStartDuration() != null) {
            if ((new Date().after(getPromoFromId(promoId).getStartDuration())
                    && new Date().before(getPromoFromId(promoId).getEndDuration())) && inDays(getPromoFromId(promoId))
                    && inWeekDays(getPromoFromId(promoId)) && inHours(getPromoFromId(promoId))) {

                return true;

            } else {

                return false;

            }
        } else {
            return false;
        }
    }

    /**
     * Compares branch ids rather than branch objects; a promo whose branch list is null allows no
     * branch.
     */
    private boolean isIncludedBranch(String promoId, String branchId) {
        ArrayList<HypeBranch> branchesList = getPromoFromId(promoId).getBranches();
        if (branchesList == null) {
            return false;
        }

        for (HypeBranch branch : branchesList) {
            if (branchId.equals(branch.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any unredeemed subscription reaches the limit at once, since saveSubscription always gives a
     * real subscription a non-null promo. Otherwise every subscription to the promo counts: with a
     * concurrency of 3 and 3 redeemed subscriptions the limit is reached, with 2 it is not, and a
     * concurrency of 0 is always at the limit.
     */
    private boolean inLimit(HypePromo promo) {
        if (getUnredeemedSubscriptionByPromoId(promo.getId()).getPromo() != null) {
            return true;
        }

        if (getAllSubscriptionByPromoId(promo.getId()).size() >= getPromoFromId(promo.getId()).getConcurrency()) {
            return true;
        }

        return false;
    }

    /**
     * Besides filtering by promo, this sets canBeRedeemed on every subscription in the list: true
     * only when its promo is in range and it is not yet redeemed. Each subscription needs a
     * non-null promo.
     */
    public ArrayList<HypeSubscription> getAllSubscriptionByPromoId(String promoId) {
        ArrayList<HypeSubscription> subs = new ArrayList<>();

        for (HypeSubscription sub : subscriptions) {
            if (inDateRange(sub.getPromo().getId()) && !sub.isRedeemed()) {
                sub.setCanBeRedeemed(true);
            } else {
                sub.setCanBeRedeemed(false);
            }

            if (TextUtils.equals(sub.getPromo().getId(), promoId)) {
                subs.add(sub);
            }
        }

        return subs;
    }

    /**
     * Returns the first unredeemed subscription to the promo, or a new empty subscription when
     * there is none.
     */
    private HypeSubscription getUnredeemedSubscriptionByPromoId(String promoId) {
        HypeSubscription subFound = new HypeSubscription();

        for (HypeSubscription sub : subscriptions) {
            if (TextUtils.equals(sub.getPromo().getId(), promoId) && !sub.isRedeemed()) {
                subFound = sub;
                break;
            }
        }

        return subFound;
    }

    private ArrayList<HypeSubscription> getRedeemedSubscriptionsByPromoId(String promoId) {
        ArrayList<HypeSubscription> subFound = new ArrayList<>();

        for (HypeSubscription sub : subscriptions) {
            if (TextUtils.equals(sub.getPromo().getId(), promoId) && sub.isRedeemed()) {
                subFound.add(sub);
            }
        }

        return subFound;
    }

    /**
     * Validates all six fields, the phone number and the email, each failure reporting its own
     * message. Registration then runs on a new thread that blocks on the AsyncTask, so the
     * completion and failure callbacks arrive off the main thread.
     */
    private void activateProfile(final HashMap<String, String> userDetails, final HypeListener callback, String key) {

        if (isValidInput(userDetails.get("msisdn"), userDetails.get("name"), userDetails.get("email"), userDetails.get("location"),
                userDetails.get("gender"), userDetails.get("birthdate"))) {
            if (isValidNumber(userDetails.get("msisdn"))) {
                if (isValidEmail(userDetails.get("email"))) {
                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(userDetails.get("msisdn").replaceAll("\\s+", ""),
                                getCountryCode());
                        // E.164 form is a plus sign, the country code and the national number with
                        // no spaces, so a national-format number typed with spaces becomes one
                        // compact international string.
                        String number = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                        userDetails.put("msisdn", number);

                        // The key chooses the login identity: "mobile" uses the formatted number,
                        // and any other key uses the email.
                        if (key.equals("mobile")) {
                            userDetails.put("username", userDetails.get("msisdn"));
                        } else {
                            userDetails.put("username", userDetails.get("email"));
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // get() waits for the request's result on this worker thread,
                                    // which is why the request cannot be awaited on the caller's
                                    // thread.
                                    String result = new ApiRequestRegister(userDetails).execute(
                                            new Void[]{null}).get();
                                    if(isRegistrationSuccess(result)){
                                        HypeSDK.userProfile = userDetails;
                                        // Both the profile and the activation flag are set only
                                        // after a success response has authorized the BeamSDK
                                        // session.
                                        BeamSDK.isActivationCalled = true;
                                        Log.d("HypeSDK","Registration Success");
                                        callback.completion("success");
                                    }else{
                                        Log.d("HypeSDK","Registration Failed");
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
                                    callback.failure("Try again Later.");
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    callback.failure("Try again Later.");
                                }
                            }
                        }).start();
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

    /**
     * A survey with any indoor or outdoor id is shown only through location events or redemption,
     * not in the general list.
     */
    private boolean hasLocationTriggers(HypeSurvey survey) {
        if (survey.getIndoors().size() > 0 || survey.getOutdoors().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Surveys whose promo id is the text "None" need only the age, date, gender and not-answered
     * checks; every other survey also needs a redeemed subscription to its promo.
     * Location-triggered surveys are left out either way.
     */
    public ArrayList<HypeSurvey> getSurveys() {
        ArrayList<HypeSurvey> outSurveys = new ArrayList<>();
        for (HypeSurvey survey : surveys) {
            if (survey.getPromoId().toString().equals("None")) {
                if (isValidWithOutPromo(survey) && !hasLocationTriggers(survey)) {
                    outSurveys.add(survey);
                }
            } else {
                if (isValid(survey) && !hasLocationTriggers(survey)) {
                    outSurveys.add(survey);
                }
            }
        }
        return outSurveys;
    }

    /**
     * The birthdate comes from getProfile, so BeamSDK's stored details are used until a profile is
     * set here. Both age bounds are inclusive, and a missing or unparsable birthdate fails the
     * check.
     */
    private boolean isAgeValid(HypeSurvey survey) {
        try {
            if (getProfile().get("birthdate") == null) {
                return false;
            } else {
                // the birthdate is stored as Utils.formatBirthDate writes it: the date, then a fixed time
                Date bDate = new SimpleDateFormat("yyyy-MM-dd").parse(getProfile().get("birthdate").toString());
                int age = getAge(bDate);
                if (age >= survey.getMinAge() && age <= survey.getMaxAge()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only redeemed subscriptions count as having joined; an unredeemed subscription to the
     * survey's promo does not.
     */
    private boolean hasJoinedPromo(HypeSurvey survey) {
        int count = getRedeemedSubscriptionsByPromoId(survey.getPromoId()).size();

        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both bounds are strict, so a survey is out of range at exactly its start or end moment; null
     * dates from a failed parse throw here.
     */
    private boolean inDateRange(HypeSurvey survey) {
        if (new Date().after(survey.getStartDuration())
                && new Date().before(survey.getEndDuration())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "both" accepts any profile; otherwise the survey's gender must equal the profile's gender
     * text exactly.
     */
    private boolean isGenderValid(HypeSurvey survey) {
        String gender = getProfile().get("gender");

        if (survey.getGender().equals("both")) {
            return true;
        } else {
            if (survey.getGender().equals(gender)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean hasAnswered(HypeSurvey survey) {
        if (answeredSurveys.contains(survey.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies to surveys tied to a promo, adding the redeemed-subscription check to the checks in
     * isValidWithOutPromo.
     */
    private boolean isValid(HypeSurvey survey) {
        if (isAgeValid(survey) && hasJoinedPromo(survey) && inDateRange(survey)
                && isGenderValid(survey) && !hasAnswered(survey)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidWithOutPromo(HypeSurvey survey) {
        if (isAgeValid(survey) && inDateRange(survey) && isGenderValid(survey) && !hasAnswered(survey)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts from the difference in years and subtracts one when this year's birthday is still
     * ahead. With the birthday in the same month on day 20 and today day 18, the day-of-year gap
     * is 2, so the first test fails but the same-month day test subtracts one.
     */
    private int getAge(Date dateOfBirth) {

        int age = 0;
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        birthDate.setTime(dateOfBirth);
        if (birthDate.after(today)) {
            age = 0;
        }
        // get age from year
        age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // A birthday more than three days later in the year, or in a later month, also lowers the
        // count: a birthday on day-of-year 200 with today on day 150 gives a gap of 50, so age
        // drops by one.
        if (birthDate.get(Calendar.DAY_OF_YEAR)
                - today.get(Calendar.DAY_OF_YEAR) > 3
                || birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
            age--;
        } else if (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && birthDate.get(Calendar.DAY_OF_MONTH) > today
                .get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * Redeems a merchant-type promo for several items of one prize group; the keys of the items
     * JSON are item ids. Local checks run in a fixed order and the first failure is reported
     * before any request is made.
     */
    public void redeemPromo(final HypeListener callback, final HypePromo promo,
                            final String branchId, final String prizeGroupId, final JSONObject items) {

        if (promo != null) {
            final ArrayList<HypeItem> hypeItems = new ArrayList<>();
            // Each key is resolved to a known item; an unknown key gives the placeholder item with
            // a null id, which aborts with "invalid item" before any further check.
            Iterator iterator = items.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                HypeItem item = getItemFromId(key);
                hypeItems.add(item);

                if (item.getId() == null) {
                    callback.failure("invalid item");
                    return;
                }
            }

            // The results are written onto the promo object itself, and that object is usually the
            // shared instance from promos, so its flags change for every holder.
            promo.setInDateRange(inDateRange(promo.getId()));
            promo.setIncludedBranch(isIncludedBranch(promo.getId(), branchId));
            promo.setInLimit(inLimit(promo));

            HypePrizeGroup prizeGroup = getPrizeGroupFromId(prizeGroupId);

            if (prizeGroup.getId() == null) {
                callback.failure("invalid prize group");
                return;
            }

            if (!promo.isInDateRange()) {
                callback.failure("promo not within duration");
                return;
            }

            if (promo.isInLimit()) {
                callback.failure("promo concurrency limit");
                return;
            }

            // Only merchant-type promos can be redeemed this way; customer-type promos are
            // reported as not applicable.
            if (!promo.isMerchantType()) {
                callback.failure("promo qr not applicable");
                return;
            }

            if (branchId.equals("")) {
                callback.failure("invalid branch");
                return;
            }

            if (!promo.isIncludedBranch()) {
                callback.failure("promo branch not allowed");
                return;
            }

            // The request is awaited on a new thread, so every callback below runs off the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = "";
                    try {
                        result = new ApiRequestRedeemPromo(promo, branchId, prizeGroupId, items).execute(
                                new Void[]{null}).get();

                        JSONObject obj = new JSONObject(result);

                        if (obj.optBoolean("success")) {
                            // isReload makes the next subscriptions response parse immediately, so
                            // the listener sees the redemption without waiting in the job queue.
                            isReload = true;
                            jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));

                            callback.redeemPromoCompletion(promo, hypeItems, branchId);
                            // Surveys tied to this promo become eligible once it is redeemed, so
                            // they are offered straight after the completion callback.
                            triggerSurveysByPromo(promo.getId(), branchId);
                        } else {
                            callback.failure(obj.optString("error"));
                        }
                    } catch (InterruptedException e) {
                        callback.failure("Try again Later.");
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        callback.failure("Try again Later.");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        callback.failure("Try again Later.");
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            callback.failure("promo not found");
        }

    }

    /**
     * Single-item form of redemption with the same kind of local checks in a slightly different
     * order, and with its own failure messages.
     */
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
                new Thread(new Runnable() {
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
                            callback.failure("Try again Later.");
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            callback.failure("Try again Later.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.failure("Try again Later.");
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * When the bundle's task is "redeemedItem", the promo and item it names are resolved and
     * passed to the callback. Either way both flags are set so the coming subscriptions response
     * is parsed immediately and then sends the eligible surveys to the listener.
     */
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

    public void getPromoFromQRCode(final String qrCode, final HypeListener callback) {
        // the QR payload is AES-encrypted with a password derived from the API key
        String md5Entropy = new String(Hex.encodeHex(DigestUtils.md5("entropy")));
        String sha1ApiKey = new String(Hex.encodeHex(DigestUtils.sha1(BeamSDK.API_KEY)));
        String md5Hype = new String(Hex.encodeHex(DigestUtils.md5("hype")));
        String password = new String(Hex.encodeHex(DigestUtils.sha256(md5Entropy + sha1ApiKey + md5Hype)));
        String data;
        try {
            JNCryptor cryptor = new AES256JNCryptor();
            byte[] encryptedData = Base64.decode(qrCode.getBytes(), 1024);
            // The decrypted text is expected as promo id, branch id and prize group id separated
            // by semicolons; any decode or decrypt failure is reported as an invalid QR code.
            data = new String(cryptor.decryptData(encryptedData, password.toCharArray()));
        } catch (Exception e) {
            e.printStackTrace();
            callback.failure("invalid qrcode");
            return;
        }
        final String promoId, branchIdRedemption, prizeGroupId;

        try {
            // Fewer than three parts makes the index throw, which is also reported as an invalid
            // QR code.
            promoId = data.split(";")[0];
            branchIdRedemption = data.split(";")[1];
            prizeGroupId = data.split(";")[2];
        } catch (Exception e) {
            e.printStackTrace();
            callback.failure("invalid qrcode");
            return;
        }

        // The promo's subscription data and eligibility flags are filled in here so the listener
        // receives a fully set promo; the prize group is checked first, then the promo.
        final HypePromo redemptionForPromo = getPromoFromId(promoId);
        final HypePrizeGroup prizeGroup = getPrizeGroupFromId(prizeGroupId);
        redemptionForPromo.setSubscriptions(getAllSubscriptionByPromoId(promoId));
        redemptionForPromo.setUnredeemedSubscription(getUnredeemedSubscriptionByPromoId(promoId));
        redemptionForPromo.setInDateRange(inDateRange(promoId));
        redemptionForPromo.setAllowedToSubscribe(isAllowedToSubscribe(redemptionForPromo));
        redemptionForPromo.setInLimit(inLimit(redemptionForPromo));
        redemptionForPromo.setIncludedBranch(isIncludedBranch(promoId, branchIdRedemption));

        if (prizeGroup.getId() == null) {
            callback.failure("invalid prize group");
            return;
        }

        if (redemptionForPromo.getId() == null) {
            callback.failure("promo not found");
        } else if (!redemptionForPromo.isInDateRange()) {
            callback.failure("promo not within duration");
        } else if (redemptionForPromo.isInLimit()) {
            callback.failure("promo concurrency limit");
        } else if (!redemptionForPromo.isMerchantType()) {
            callback.failure("promo qr not applicable");
        } else if (!redemptionForPromo.isIncludedBranch()) {
            callback.failure("promo branch not allowed");
        } else {
            // All local checks passed, so the server is asked whether this promo, branch and prize
            // group can be redeemed, and the prize group's items are replaced with the prizes it
            // returns.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String result = new ApiRequestGetPromoInfoByQRCode(promoId, branchIdRedemption, prizeGroupId).execute(
                                new Void[]{null}).get();

                        JSONObject obj = new JSONObject(result);
                        // The promo object is read before the success flag, so a response without
                        // "promo" ends in the JSON catch and "Try again Later." rather than the
                        // server's error text.
                        JSONObject promo = obj.getJSONObject("promo");

                        if (obj.optBoolean("success")) {
                            if (promo.optBoolean("valid")) {
                                JSONArray prizes = promo.getJSONArray("prizes");
                                ArrayList<HypeItem> items = new ArrayList<>();

                                for (int i = 0; i < prizes.length(); i++) {
                                    HypeItem item = getItemFromId(prizes.getJSONObject(i).getString("id"));
                                    items.add(item);
                                }
                                prizeGroup.setItems(items);

                                callback.getPromoFromQRCodeCompletion(prizeGroup, redemptionForPromo,
                                        getBranchFromId(branchIdRedemption));
                            } else {
                                callback.failure(promo.getString("error"));
                            }
                        } else {
                            callback.failure(obj.optString("error"));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        callback.failure("Try again Later.");
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        callback.failure("Try again Later.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.failure("Try again Later.");
                    }
                }
            }).start();
        }

    }

    /**
     * Rebuilds branches, items, promos, prize groups and surveys from scratch. The order matters:
     * promos look up branches and items by id, so those must be rebuilt first or promos would
     * point at empty placeholders.
     */
    private void saveSyncResponse(String result, boolean isForCache) throws JSONException {
        // Branches come from the locations BeamSDK holds, not from the sync response itself.
        ArrayList<BeamLocation> beamLocations = beamSDK.getAllBeamLocations();
        branches.clear();
        for (int i = 0; i < beamLocations.size(); i++) {
            HypeBranch branch = new HypeBranch();
            branch.setId(beamLocations.get(i).getId());
            branch.setName(beamLocations.get(i).getName());
            // A missing or non-numeric accuracy value throws NumberFormatException, which leaves
            // this method and is caught only by its caller.
            branch.setRadius(Float.valueOf(beamLocations.get(i).getDict().optString("accuracy")));

            if (beamLocations.get(i).getDict().has("lat")) {
                // Only latitude and longitude are set on this Location; the provider name given to
                // it is not read here.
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

        // Prize groups are collected across all promos into one list so getPrizeGroupFromId can
        // find a group by its key alone.
        promos.clear();
        prizeGroups.clear();
        if (promosArray != null) {
            for (int i = 0; i < promosArray.length(); i++) {

                // Each promo is parsed in its own try, so one promo with a missing field or a bad
                // date is skipped while the rest still load.
                try {

                    JSONObject promoObject = promosArray.getJSONObject(i);
                    JSONObject prizeGroup = promoObject.optJSONObject("prizes");
                    ArrayList<HypePrizeGroup> hypePrizeGroups = new ArrayList<>();

                    if (prizeGroup != null) {
                        Iterator keyIterator = prizeGroup.keys();

                        while (keyIterator.hasNext()) {
                            HypePrizeGroup hypePrizeGroup = new HypePrizeGroup();
                            ArrayList<HypeItem> groupItems = new ArrayList<>();
                            String key = (String) keyIterator.next();
                            JSONObject value = (JSONObject) prizeGroup.get(key);
                            // Each prize group must have an "items" object; its keys are item ids,
                            // and the object itself is kept as the item dictionary read by
                            // getMaxRedemptionForItem.
                            Iterator valueKeys = value.optJSONObject("items").keys();

                            while (valueKeys.hasNext()) {
                                HypeItem item = getItemFromId(valueKeys.next().toString());
                                groupItems.add(item);
                            }

                            hypePrizeGroup.setId(key);
                            hypePrizeGroup.setRedemptionCount(value.optInt("redemption_count"));
                            hypePrizeGroup.setName(value.optString("name"));
                            hypePrizeGroup.setItems(groupItems);
                            hypePrizeGroup.setItemDict(value.optJSONObject("items"));
                            hypePrizeGroups.add(hypePrizeGroup);

                            prizeGroups.add(hypePrizeGroup);
                        }
                    }

                    JSONArray branchesId = promoObject.getJSONArray("branches");
                    ArrayList<HypeBranch> branches = new ArrayList<>();

                    for (int j = 0; j < branchesId.length(); j++) {
                        HypeBranch branch = getBranchFromId(branchesId.getString(j));
                        branches.add(branch);
                    }

                    HypePromo promo = new HypePromo();
                    promo.setDays(convertJsonArrayToArrayList(promoObject.getJSONArray("days")));
                    promo.setHours(convertJsonArrayToArrayList(promoObject.getJSONArray("hours")));
                    promo.setWeekdays(convertJsonArrayToArrayList(promoObject.getJSONArray("weekdays")));
                    promo.setBranches(branches);
                    promo.setName(promoObject.getString("name"));
                    promo.setPrizegroups(hypePrizeGroups);
                    promo.setStartDuration(df.parse(promoObject.getJSONObject("duration").getString("start")));
                    promo.setEndDuration(df.parse(promoObject.getJSONObject("duration").getString("end")));
                    promo.setType(promoObject.getString("type"));
                    promo.setId(promoObject.getString("id"));
                    promo.setConcurrency(promoObject.getInt("concurrency"));
                    // A promo without a "notification" object throws from the null result, which
                    // is not a JSON or parse exception, so it leaves the loop and the rest of this
                    // method does not run.
                    promo.setNotificationThrottle(promoObject.optJSONObject("notification").optInt("throttle"));
                    promo.setNotificationMessage(promoObject.optJSONObject("notification").optString("message"));
                    promo.setNotificationEnabled(promoObject.optJSONObject("notification").optBoolean("enabled"));
                    promo.setNotificationType(promoObject.optJSONObject("notification").optString("type"));
                    promo.setIndoors(convertJsonArrayToArrayList(promoObject.getJSONArray("indoors")));
                    promo.setOutdoors(convertJsonArrayToArrayList(promoObject.getJSONArray("outdoors")));
                    promo.setContent(base64String(promoObject.optString("content")));

                    // Only the exact types "customer" and "merchant" set the flags; any other
                    // value leaves both at their defaults.
                    if (promoObject.getString("type").equals("customer")) {
                        promo.setMerchantType(false);
                        promo.setCustomerType(true);
                    } else if (promoObject.getString("type").equals("merchant")) {
                        promo.setMerchantType(true);
                        promo.setCustomerType(false);
                    }

                    // The promo is added before its eligibility is computed because inDateRange
                    // finds it by id in promos; reversing these lines would make every new promo
                    // look out of range.
                    promos.add(promo);
                    promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only date parse failures are caught per survey; a missing "outdoors", "indoors" or
        // "choices" array throws JSONException out of this method, skipping the remaining surveys
        // and the steps below.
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
                }
            }
        }

        // Subscriptions are resolved against the lists just rebuilt, so they are parsed from the
        // cache, or fetched, only after promos, items and branches are ready.
        String promosAvailed = getSharedPref(context, sharedPref, SUBSCRIPTION_KEY);
        if (promosAvailed.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
        } else {
            saveSubscription(promosAvailed);
        }
        // The flag is true when the queued saveSyncResponse job parses a fresh response and false
        // when the constructor or initData parses the cache.
        if (HypeAPI.mCallback != null) {
            HypeAPI.mCallback.syncFinished(isForCache);
        }
        // Location listening starts only after promos and surveys exist, so inRanges has data to
        // match against.
        beamSDK.startBeamListener();
    }

    @Override
    public void onAsynctaskCancelled(int mode) {

    }

    /**
     * Returns null instead of a list when an element cannot be read as a string; inHours, inDays
     * and inWeekDays treat null as no restriction.
     */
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

    /**
     * Compares the server timestamp response with the cached one. A different value means server
     * data changed, so reminders are reset and sync, subscriptions and regions are fetched again;
     * an equal value loads from the caches, fetching only what is missing.
     */
    private void initData(String result) {
        String stsCache = getSharedPref(context, sharedPref, STS_KEY);
        if (!stsCache.equals("")) {
            if (!stsCache.equals(result)) {
                jobManager.addJobInBackground(new TaskQueueHype(context, "deleteLastPromoIds"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestS3Sync"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
                jobManager.addJobInBackground(new TaskQueueHype(context, "requestGetRegions"));
            } else {
                String regionCache = getSharedPref(context, sharedPref, REGION_KEY);
                if (regionCache.equals("")) {
                    jobManager.addJobInBackground(new TaskQueueHype(context, "requestGetRegions"));
                } else {
                    saveRegions(regionCache);
                }

                String sync = getSharedPref(context, sharedPref, SYNC_KEY);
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
            // With no timestamp cached yet, another timestamp request is started directly; the
            // value stored below then matches the next response unless the server changes.
            requestSyncTimeStamp();
        }

        // Stored after the comparison above, so the next response is compared against this one.
        setSharedPref(context, sharedPref, STS_KEY, result);
    }

    ////////////////////////////////////PRIVATE ASYNTASK FUNCTIONS//////////////////////////////

    private void requestS3Sync() {
        // Each request method starts a HypeAPIAsyntask on the shared thread pool with its own
        // mode; the result returns through onAsynctaskFinished with that mode.
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_SYNC, context, HypeSDK.this,
                HypeWebService.apiRequestSync(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void requestSubscribeToPromo(String promoId) {
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_SUBSCRIBE_PROMO, context, HypeSDK.this,
                HypeWebService.apiRequestSubscribeToPromo(context, promoId));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void requestSyncTimeStamp() {
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_STS, context, HypeSDK.this,
                HypeWebService.apiRequestGetTimeStamp(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void requestPromosAvailed() {
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_PROMO_AVAILED, context, HypeSDK.this,
                HypeWebService.apiRequestGetPromoAvailed(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void requestGetRegions() {
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_GET_REGIONS, context, HypeSDK.this,
                HypeWebService.apiRequestGetRegions(context));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void requestTriggerSMSNotification(String promoId) {
        webAPIAsync = new HypeAPIAsyntask(HypeAPI.API_MODE_TRIGGER_SMS_NOTIFICATION, context, HypeSDK.this,
                HypeWebService.apiRequestTriggerSMSNotification(context, promoId));
        webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * The answer count must equal the survey's question count; an unknown survey id gives a
     * placeholder survey whose questions list is read here.
     */
    public String submitAnswers(ArrayList<Integer> answers, String surveyId) {

        if (answers.size() == getSurveyFromId(surveyId).getQuestions().size()) {
            isReload = true;
            // The id is added locally before the request so the survey drops out of the
            // eligibility checks at once; the post itself runs on the calling thread and its raw
            // response is returned.
            answeredSurveys.add(surveyId);
            String result = HypeAPI.doAPIRequest(context, HypeWebService.apiRequestPostSurveyAnswers(context,
                            answers, surveyId),
                    HypeAPI.API_MODE_POST_SURVEY_ANSWER);
            // the answered surveys are fetched again once the server holds this answer
            jobManager.addJobInBackground(new TaskQueueHype(context, "requestPromosAvailed"));
            return result;
        } else {
            return "answers incomplete";
        }
    }

    ////////////////////////////////////JOBMANAGER TASK/////////////////////////////////////////

    private class TaskQueueHype extends Job {

        /**
         * Every job uses the same priority, so the job manager does not rank one keyword over
         * another.
         */
        private static final long serialVersionUID = 7785313591038456190L;
        private static final int PRIORITY = 1;


        /**
         * result carries the payload for most keywords, including the promo id for
         * "subscribeToPromo" and "triggerSMSNotif"; promoId and throttle are used only by
         * "saveThrottle".
         */
        private String keyword, result, promoId, throttle;

        /**
         * The keyword selects the work in onRun. Keywords listed below need one parameter and
         * "saveThrottle" needs two; passing fewer throws when the job is built, while other
         * keywords ignore parameters.
         */
        public TaskQueueHype(Context ctx, String keyword, String... params) {
            super(new Params(PRIORITY));
            context = ctx;
            this.keyword = keyword;
            if (keyword.equals("saveSyncToSharedPref")
                    || keyword.equals("saveSubscriptionsToSharedPref")
                    || keyword.equals("subscribeToPromo")
                    || keyword.equals("saveRegionsToSharedPref")
                    || keyword.equals("saveSyncResponse")
                    || keyword.equals("saveSubscription")
                    || keyword.equals("saveRegions")
                    || keyword.equals("triggerSMSNotif")
                    || keyword.equals("answeredSurveys")) {
                result = params[0];
            } else if (keyword.equals("saveThrottle")) {
                promoId = params[0];
                throttle = params[1];
            }
        }

        @Override
        public void onAdded() {
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // Asks the job manager to retry after any throwable, though onRun catches every
            // Exception itself.
            return true;
        }

        @Override
        public void onRun() throws Throwable {
            try {
                // All keywords, including those that only write preferences, do nothing while no
                // network is connected, and the job still finishes.
                if (isNetworkAvailable()) {
                    if (keyword.equals("requestSyncTimeStamp")) {
                        HypeSDK.this.requestSyncTimeStamp();
                    } else if (keyword.equals("requestS3Sync")) {
                        HypeSDK.this.requestS3Sync();
                    } else if (keyword.equals("requestPromosAvailed")) {
                        HypeSDK.this.requestPromosAvailed();
                    } else if (keyword.equals("saveSyncToSharedPref")) {
                        setSharedPref(context, sharedPref, SYNC_KEY, result);
                    } else if (keyword.equals("saveSubscriptionsToSharedPref")) {
                        setSharedPref(context, sharedPref, SUBSCRIPTION_KEY, result);
                    } else if (keyword.equals("requestGetRegions")) {
                        HypeSDK.this.requestGetRegions();
                    } else if (keyword.equals("subscribeToPromo")) {
                        HypeSDK.this.requestSubscribeToPromo(result);
                    } else if (keyword.equals("saveSyncResponse")) {
                        HypeSDK.this.saveSyncResponse(result, true);
                    } else if (keyword.equals("saveSubscription")) {
                        HypeSDK.this.saveSubscription(result);
                    } else if (keyword.equals("saveRegionsToSharedPref")) {
                        setSharedPref(context, sharedPref, REGION_KEY, result);
                    } else if (keyword.equals("saveRegions")) {
                        HypeSDK.this.saveRegions(result);
                    } else if (keyword.equals("getAllLastPromoIds")) {
                        // The stored ids are split on commas and whitespace, so "a, b" gives ["a",
                        // "b"], while an empty stored value gives a list holding one empty string.
                        // Each run of this keyword starts another expiry reminder timer.
                        lastId = new ArrayList<>();
                        String ids = getSharedPref(context, sharedPref, "lastPromoIds");
                        lastId = new ArrayList<>(Arrays.asList(ids.split("[\\s,]+")));
                        checkSubscribedPromo();
                    } else if (keyword.equals("deleteLastPromoIds")) {
                        lastId.clear();
                        setSharedPref(context, sharedPref, "lastPromoIds", "");
                    } else if (keyword.equals("triggerSMSNotif")) {
                        HypeSDK.this.requestTriggerSMSNotification(result);
                    } else if (keyword.equals("saveThrottle")) {
                        setSharedPref(context, sharedPref, "throttle/" + promoId, throttle);
                    } else if (keyword.equals("answeredSurveys")) {
                        setSharedPref(context, sharedPref, ANSWERED_SURVEY_IDS_KEY, result);
                    } else if (keyword.equals("getAnsweredSurveys")) {
                        // Parsed the same way as the reminder ids, so an empty stored value leaves
                        // one empty string in the list.
                        answeredSurveys.clear();
                        String ids = getSharedPref(context, sharedPref, ANSWERED_SURVEY_IDS_KEY);
                        answeredSurveys = new ArrayList<>(Arrays.asList(ids.split("[\\s,]+")));
                    }

                }
            } catch (Exception e) {
            }
        }
    }

    ////////////////////////////////////BASE64 IMAGE CLEANUP////////////////////////////////////

    private String base64String(String input) {
        // Removes real CRLF pairs, the literal backslash-r-backslash-n text, and data URI prefixes
        // for JPEG, PNG and GIF, leaving bare base64; running out of memory during the
        // replacements returns an empty string.
        String output = "";
        try {
            output = input.replace("\r\n", "")
                    .replace("\\r\\n", "").replace("data:image/jpeg;base64,", "")
                    .replace("data:image/png;base64,", "").replace("data:image/gif;base64,", "")
                    .replace("data:image/jpg;base64,", "");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return output;
    }

    ////////////////////////////////////REMOVE DUPLICATES///////////////////////////////////////

    private ArrayList<?> removeDuplicates(ArrayList<?> list) {
        // Store unique items in result.
        ArrayList<Object> result = new ArrayList<>();

        // Record encountered items in HashSet.
        HashSet<Object> set = new HashSet<>();

        // Loop over argument list.
        for (Object item : list) {
            // If item is not in set, add it to the list and the set.
            if (!set.contains(item)) {
                result.add(item);
                set.add(item);
            }
        }
        // Keeps the first occurrence of each element in its original order; equality is decided by
        // the elements' equals and hashCode.
        return result;
    }

    ////////////////////////////////////NOTIFICATION////////////////////////////////////////////

    private void updateNotification(String msg) {

        try {
            // Nothing is shown for an empty message or while the BeamSDK session is inactive. The
            // notification uses the message as its tag with id 0, so the same text replaces its
            // earlier notification while different texts appear side by side.
            if (!msg.equals("") && BeamSDK.SESSION.isActive()) {
                PendingIntent resultPendingIntent;
                String packageName = context.getPackageName();
                NotificationManager mNotifyMgr;
                Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using the current time as the request code gives each notification its own
                // pending intent; CANCEL_CURRENT drops any earlier one that matches.
                resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                contentView.setTextViewText(R.id.text, msg);
                contentView.setTextViewText(R.id.title, "Hype");


                android.app.Notification.Builder mBuilder = new Notification.Builder(context)
                        .setContent(contentView)
                        .setSmallIcon(R.drawable.app_logo)
                        .setAutoCancel(true)
                        .setContentText(msg)
                        .setContentTitle("Hype")
                        .setContentIntent(resultPendingIntent)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msg));

                // The default notification sound is set explicitly on the builder.
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(alarmSound);

                // Gets an instance of the NotificationManager service
                mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(msg, 0, mBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits how often a promo's notification fires: the first time it fires and stores now plus
     * the promo's throttle in seconds as the next allowed time. With a throttle of 3600, another
     * notification can fire only once that stored time, an hour later, has passed.
     */
    private void performNotification(HypePromo promo) {
        // Parses the stored time, which is written with Date.toString; a value this pattern cannot
        // read ends in the ParseException catch, and no notification fires.
        DateFormat df = new SimpleDateFormat("E MMM dd hh:mm:ss Z yyyy");
        // The eligibility and subscription fields are refreshed first because callNotification
        // reads them.
        promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
        promo.setSubscriptions(getAllSubscriptionByPromoId(promo.getId()));
        promo.setUnredeemedSubscription(getUnredeemedSubscriptionByPromoId(promo.getId()));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, promo.getNotificationThrottle());

        String throttle = getSharedPref(context, sharedPref, "throttle/" + promo.getId());

        if (throttle.equals("")) {
            jobManager.addJobInBackground(new TaskQueueHype(context,
                    "saveThrottle", promo.getId(),
                    new Date(calendar.getTimeInMillis()).toString()));
            callNotification(promo);
        } else {
            try {
                Date throttleSave = df.parse(throttle);

                if (new Date().after(throttleSave)) {
                    callNotification(promo);
                    jobManager.addJobInBackground(new TaskQueueHype(context,
                            "saveThrottle", promo.getId(),
                            new Date(calendar.getTimeInMillis()).toString()));
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires when the promo can be subscribed to, or when its unredeemed-subscription field is set,
     * and only if notifications are enabled with a message. Type "local" shows an on-device
     * notification; any other type asks the server to send one through the queued triggerSMSNotif
     * job.
     */
    private void callNotification(HypePromo promo) {
        if (promo.isAllowedToSubscribe() || promo.getUnredeemedSubscription() != null) {
            if (promo.isNotificationEnabled()) {
                if (!promo.getNotificationMessage().equals("")) {

                    if (promo.getNotificationType().equals("local")) {
                        updateNotification(promo.getNotificationMessage());
                    } else {
                        jobManager.addJobInBackground(new TaskQueueHype(context, "triggerSMSNotif",promo.getId()));
                    }

                }
            }
        }
    }

    ////////////////////////////////////BEAMSDK CALLBACK METHODS////////////////////////////////
    private boolean isReload = false;

    @Override
    public void inRange(BeamLocation location) {

    }

    // hands the subscriptions to the listener, retrying until a listener and subscriptions exist
    private void getSubscriptions() {
        // Retries on the main looper every 4 seconds until a listener is registered, then every 10
        // seconds until at least one subscription exists, and finally sends the list without
        // duplicates.
        if (HypeAPI.mCallback != null) {
            if (subscriptions.size() == 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        getSubscriptions();
                    }
                }, 10000);
            } else {
                HypeAPI.mCallback.subscriptionUpdate(
                        (ArrayList) removeDuplicates(subscriptions));
            }
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    getSubscriptions();
                }
            }, 4000);
        }
    }

    /**
     * Offers surveys tied to the redeemed promo that pass every check; a location-triggered survey
     * is included only when the redemption branch id appears in its indoor or outdoor ids.
     */
    private void triggerSurveysByPromo(String promoId, String branchId) {
        ArrayList<HypeSurvey> surveysByPromo = new ArrayList<>();
        for (int i = 0; i < surveys.size(); i++) {
            if (surveys.get(i).getPromoId() != null) {
                if (surveys.get(i).getPromoId().equals(promoId) && isValid(surveys.get(i))) {
                    if (!hasLocationTriggers(surveys.get(i))) {
                        surveysByPromo.add(surveys.get(i));
                    } else {
                        if (surveys.get(i).getIndoors().contains(branchId) ||
                                surveys.get(i).getOutdoors().contains(branchId)) {
                            surveysByPromo.add(surveys.get(i));
                        }
                    }
                }
            }

        }

        if (HypeAPI.mCallback != null) {
            HypeAPI.mCallback.triggerSurveys((ArrayList) removeDuplicates(surveysByPromo));
        }
    }

    /**
     * Only the first promo is reported. The listener call and notification happen only when its id
     * differs from the last one displayed, kept statically in HypeAPI, so staying near the same
     * place does not repeat them.
     */
    private void callbackInRanges(ArrayList<HypePromo> uniquePromosInRange) {
        if (uniquePromosInRange.size() > 0) {
            ArrayList<HypePromo> filteredPromos = new ArrayList<>();
            for (HypePromo promo : uniquePromosInRange) {
                promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                filteredPromos.add(promo);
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

    private boolean isNetworkAvailable() {
        // A connected active network counts as available; no active network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the top task belongs to another package. An empty task list or any exception gives
     * false.
     */
    private boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the topmost running task is requested, which is all the package comparison
            // needs.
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

    /**
     * The keyguard being in restricted input mode counts as locked.
     */
    private boolean isDeviceLocked() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        }
        return false;
    }

    /**
     * Gathers promos and surveys for every reported location, refreshes each promo's eligibility,
     * and subscribes automatically to customer-type promos that allow it. The listener then gets
     * deduplicated promo and survey lists, and callbackInRanges handles the first promo. Any
     * exception is swallowed.
     */
    @Override
    public void inRanges(ArrayList<BeamLocation> locations) {
        try {
            ArrayList<HypePromo> promosInRange = new ArrayList<>();
            ArrayList<HypePromo> uniquePromosInRange = new ArrayList<>();
            ArrayList<HypeSurvey> uniqueSurveysInRange = new ArrayList<>();

            for (BeamLocation loc : locations) {

                for (HypePromo promo : getPromosFromLocation(loc)) {
                    promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                    promosInRange.add(promo);
                }

                for (HypeSurvey survey : getSurveysFromLocation(loc)) {
                    uniqueSurveysInRange.add(survey);
                }
            }

            for (HypePromo promo : promosInRange) {
                promo.setAllowedToSubscribe(isAllowedToSubscribe(promo));
                uniquePromosInRange.add(promo);

                if (promo.isCustomerType()) {
                    if (promo.isAllowedToSubscribe()) {
                        // Each eligible customer promo queues a subscription job on every location
                        // update until inLimit turns true after the subscription list is
                        // refreshed.
                        jobManager.addJobInBackground(new TaskQueueHype(context, "subscribeToPromo", promo.getId()));
                    }
                }
            }

            // The general surveys from getSurveys are sent together with the location-triggered
            // ones, so the listener receives the full set each time.
            uniqueSurveysInRange.addAll(getSurveys());

            if (HypeAPI.mCallback != null) {
                HypeAPI.mCallback.inRangePromosUpdate((ArrayList) removeDuplicates(uniquePromosInRange));

                HypeAPI.mCallback.triggerSurveys((ArrayList) removeDuplicates(uniqueSurveysInRange));
            }
            callbackInRanges(uniquePromosInRange);
        } catch (Exception e) {

        }
    }

    /**
     * Reports the last promo given to the listener, whichever location left range; before any
     * promo was in range this is an empty HypePromo.
     */
    @Override
    public void outOfRange(BeamLocation location) {
        if (HypeAPI.mCallback != null) {
            if (previousInRangePromo != null)
                HypeAPI.mCallback.outOfRange(previousInRangePromo);
        }
    }

    @Override
    public void InRangeContentLoaded(BeamLocation location, String html) {

    }

    /**
     * Surveys passing the full check match on the location's outdoor or indoor id list. Otherwise
     * only surveys whose promo id is null or empty may match, and then they need only the checks
     * without a promo.
     */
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
                if (surveys.get(i).getPromoId() == null || surveys.get(i).getPromoId().equals("")) {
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

    @Override
    public void failure(String error) {

    }

    @Override
    public void availPromoSuccess(String promoId) {

    }

////////////////////////////////////ASYNC TASKS AND FUNCTIONS///////////////////////////////

    // registers the user
    private class ApiRequestRegister extends AsyncTask<Void, Void, String> {
        HashMap<String, String> userData = new HashMap<>();

        public ApiRequestRegister(HashMap<String, String> userData) {
            this.userData = userData;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Forces registration with the user's details and BeamSDK's device identifier; the raw
            // response, or "Error : " text, is read by isRegistrationSuccess.
            return WebAPI.doAPIRequest(context,
                    WebService.apiRequestForceRegister(userData,
                            BeamSDK.getUDID(context)), WebAPI.API_MODE_FORCE_REGISTER);
        }
    }



    // redeems a promo for the user
    private class ApiRequestRedeemPromo extends AsyncTask<Void, Void, String> {
        HypePromo promo = new HypePromo();
        String branchId;
        String prizeGroupId;
        JSONObject items = new JSONObject();
        HypeItem item;

        public ApiRequestRedeemPromo(HypePromo promo, String branchId, HypeItem item) {
            this.promo = promo;
            this.branchId = branchId;
            this.item = item;
        }

        public ApiRequestRedeemPromo(HypePromo promo, String branchId, String prizeGroupId, JSONObject items) {
            this.promo = promo;
            this.branchId = branchId;
            this.items = items;
            this.prizeGroupId = prizeGroupId;
        }

        /**
         * The single-item constructor sets item, so a non-null item chooses the single-item
         * request; otherwise the items JSON and prize group id are sent.
         */
        protected String doInBackground(Void... arg0) {
            if (item != null) {
                return HypeAPI.doAPIRequest(context,
                        HypeWebService.apiRequestRedeemPromo(context, promo.getId(), item.getId(),
                                branchId), HypeAPI.API_MODE_REDEEM_PROMO);
            }
            return HypeAPI.doAPIRequest(context, HypeWebService.apiRequestRedeemPromo(context,
                    promo.getId(), items.toString(), branchId, prizeGroupId), HypeAPI.API_MODE_REDEEM_PROMO);
        }
    }

    // asks the server for the promo info behind a scanned QR code
    private class ApiRequestGetPromoInfoByQRCode extends AsyncTask<Void, Void, String> {

        String promoId;
        String branchId;
        String prizeGroupId;

        /**
         * Leaves prizeGroupId null, which makes doInBackground send the request without a prize
         * group.
         */
        public ApiRequestGetPromoInfoByQRCode(String promoId, String branchId) {
            this.promoId = promoId;
            this.branchId = branchId;
        }

        public ApiRequestGetPromoInfoByQRCode(String promoId, String branchId, String prizeGroupId) {
            this.promoId = promoId;
            this.branchId = branchId;
            this.prizeGroupId = prizeGroupId;
        }

        protected String doInBackground(Void... arg0) {
            if (prizeGroupId == null) {
                return HypeAPI.doAPIRequest(context,
                        HypeWebService.apiRequestGetPromoInfoByQRCode(context, promoId,
                                branchId), HypeAPI.API_MODE_PROMO_QR_CODE);
            }
            return HypeAPI.doAPIRequest(context,
                    HypeWebService.apiRequestGetPromoInfoByQRCode(context, promoId, branchId, prizeGroupId),
                    HypeAPI.API_MODE_PROMO_QR_CODE);
        }
    }

    /**
     * The prize group's item dictionary maps item ids to numbers; an unknown group, unknown item
     * or non-numeric value all return 0.
     */
    public int getMaxRedemptionForItem(String prizeGroupId, String itemId){
        try{
            JSONObject itemObj = getPrizeGroupFromId(prizeGroupId).getItemDict();
            return Integer.parseInt(itemObj.get(itemId).toString());
        }catch (Exception e){
            return 0;
        }

    }

    /**
     * Reads the subscription's item dictionary in the same way, returning 0 whenever the
     * subscription, item or number cannot be found.
     */
    public int getRedeemedQuantityForItem(String subscriptionId, String itemId){
        try{
            JSONObject itemObj = getSubscriptionFromId(subscriptionId).getItemDict();
            return Integer.parseInt(itemObj.get(itemId).toString());
        }catch (Exception e){
            return 0;
        }
    }
}
