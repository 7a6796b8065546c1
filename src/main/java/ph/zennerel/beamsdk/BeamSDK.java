/*
 * Runs a proximity-content SDK around one central object. The constructor sets up location
 * updates, a GoogleApiClient for geofences, beacon ranging and three repeating timers that queue
 * jobs. Work goes through TaskQueueBeam jobs on the shared JobManager, whose onRun dispatches by
 * keyword to methods that start WebAPIAsyntask requests. Each response returns through
 * onAsynctaskFinished, which switches on the request mode to cache results in SharedPreferences or
 * queue more jobs. Sync data parsed in saveSyncResponse fills the static locations list and
 * Constants.LANDMARKS, which drive both beacon matching and geofence creation. A beacon or GPS hit
 * then passes through checkMerchantIfSelected, validateLocation and getContentFound, which load
 * content, call the BeamListener held in WebAPI.beamListener and start the dwell timer.
 */
package ph.zennerel.beamsdk;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zennerel.hypesdk.R;
import com.zennerel.hypesdk.app.BeaconScannerApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.sample.geofencing.Constants;
import com.google.android.gms.maps.model.LatLng;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.zennerel.beamsdk.API.Utils;
import ph.zennerel.beamsdk.API.WebAPI;
import ph.zennerel.beamsdk.API.WebAPIAsyntask;
import ph.zennerel.beamsdk.API.WebService;
import ph.zennerel.helper.DatabaseHandler;
import ph.zennerel.helper.GeofenceTrigger;
import ph.zennerel.model.BeamLocation;
import ph.zennerel.model.Coupon;
import ph.zennerel.model.Session;

/**
 * The instance is its own callback target for web request results, the beacon service binding,
 * Android location updates and the GoogleApiClient connection, so all of those callbacks land on
 * the same object whose fields they read and change.
 */
public class BeamSDK implements WebAPIAsyntask.AsynctaskListener, Serializable, BeaconConsumer, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty and is replaced in the two-argument constructor from manifest metadata;
	 * Bundle.getString gives null when the first key is absent, which is what makes the
	 * constructor try the second key.
	 */
	public static String API_KEY = "";
	/**
	 * When true at construction, the constructor reconnects the geofence client and queues a
	 * timestamp check plus a full sync; getAllSelectedMerchant sets it back to false after it
	 * rebuilds merchantMenu.
	 */
	public static boolean isActivationCalled;
	public static String USER_AGENT;
	public static String USER_DATA;
	public static Session SESSION;
	private static final String TAG = "HypeSDK";
	/**
	 * One shared formatter with a numeric zone offset, used to parse coupon end dates in
	 * GetAllCoupons and schedule start and end times in isScheduled.
	 */
	private static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * Replaced wholesale by updateUserDetails and saveUserDetails and set to null by
	 * unlinkAccount; saveSyncResponse treats null or an empty map ("{}") as a reason to fetch the
	 * profile again.
	 */
	private static HashMap<String, String> userData = new HashMap<String, String>();
	private WebAPIAsyntask webAPIAsync;
	private static Context context;
	public static JobManager jobManager;
	/** Constants **/
	public static SharedPreferences sharedPref;
		private static final String SHARED_PREF_KEY = "intelle";
		private static final String LAST_CONTENT_IDS_KEY = "lastContentIds";
		private static final String SYNC_KEY = "sync";
		public static final String ADS_KEY = "ads";
		private static final String LAST_CONTENT_KEY = "lastContent";
		private static final String USER_DETAILS2_KEY = "userDetails2";
		private static final String LAST_STS_KEY = "lastSTS";
		private static final String ALL_CATEGORIES_KEY = "allCategories";
		private static final String SELECTED_MERCHANT_KEY = "selectedMerchant";
		private static final String SELECTED_CATEGORIES_KEY = "selectedCategories";
		private static final String LAST_CONTENT_ID_KEY = "lastContentId";
		private static final String LAST_KNOWN_LATITUDE="lastKnownLatitude";
		private static final String LAST_KNOWN_LONGITUDE="lastKnownLongitude";
	/** Beam List Containers **/
		private ArrayList<BeamLocation> beaconTriggered = new ArrayList<BeamLocation>();
		/**
		 * Filled by checkGeofenceType, which adds circle locations as they come and polygon
		 * locations only when the last fix lies inside them; sendDwellTime removes exited ones and
		 * onProviderDisabled clears the whole list.
		 */
		public static ArrayList<BeamLocation> gpsTriggered = new ArrayList<BeamLocation>();
		/**
		 * Rebuilt from each parsed sync response; the ranging callback matches beacons against it
		 * and findLocationById searches it.
		 */
		private static ArrayList<BeamLocation> locations = new ArrayList<BeamLocation>();
		/**
		 * Maps a category id to that category's merchant maps, each carrying an "isSelected" flag;
		 * rebuilt from scratch in updateSelectedMerchant.
		 */
		public static HashMap<String, ArrayList<HashMap<String, String>>> merchantsByCategory = new HashMap<String, ArrayList<HashMap<String, String>>>();
		public static ArrayList<HashMap<String, String>> merchantCategories = new ArrayList<HashMap<String, String>>();
		public static ArrayList<HashMap<String, String>> merchants = new ArrayList<HashMap<String, String>>();
		/**
		 * The merchants the user picked, by category or by merchant id, with duplicates removed;
		 * checkMerchantIfSelected lets a location trigger only when its "mid" is among these ids.
		 */
		public static ArrayList<HashMap<String, String>> merchantMenu = new ArrayList<HashMap<String, String>>();
		/**
		 * Merchants from the latest sync response that have an icon, sorted by name; used to
		 * resolve selections and to tag locations with their category id.
		 */
		private ArrayList<HashMap<String, String>> merchantList = new ArrayList<HashMap<String, String>>();
	/** Merchant Menu **/
		private String merchantMenuId = "";
	/** Services **/
		private boolean isReload;
		/**
		 * Ids in the current merchantList that were missing from the cached "merchantList" string;
		 * a non-empty list makes updateSelectedMerchant queue a profile update.
		 */
		private static List<String> merchantIdsNew = new ArrayList<String>();
		/**
		 * Beacon count from the last scan, refreshed only while isBeaconSizeNull is true; zero
		 * means no beacons are counted, which is the condition for checking GPS locations.
		 */
		private static int beaconSize = 0;
		private BluetoothAdapter mBluetoothAdapter;
		/**
		 * Bluetooth state seen by the previous 3-second poll; a change between polls starts
		 * scanning or resets beacon state.
		 */
		private boolean bleLastState;
		/**
		 * Keyguard state seen by the previous 7-second poll; a change into the locked state queues
		 * a timestamp check.
		 */
		private boolean isLocked;
		private BeaconManager beaconManager;
		private Region region;
		private static DatabaseHandler dbHandler;
		/**
		 * Promotion ids that already got an expiry notification; loaded from prefs by the
		 * "lastIdPromotion" job and saved back as a comma-separated string.
		 */
		private List<String> lastId = new ArrayList<String>();
		/**
		 * Starts true on every instance, so the cached-sync branch of the constructor is always
		 * reached when the session is active; it is set false right after.
		 */
		private boolean isSaveNewSync = true;
	/** Registration and Location Content **/
		private LocationManager locationManager;
		private String contentId = "";
		public static String locationContentId = "";
		/**
		 * The location last handed to getContentFound; passed to InRangeContentLoaded when a
		 * content response for it arrives later.
		 */
		private BeamLocation foundNearestDetail = new BeamLocation();
		/**
		 * Raw result of the last trigger-location request, returned by getResponseTriggerLocation;
		 * error results do not overwrite it.
		 */
		private String triggerLocationResponse;
	/** Gets dwell time and latest location id that triggers new location **/
		private long startTime = 0L; 
		private Handler customHandler = new Handler();
		private long timeInMilliseconds = 0L; 
		/**
		 * Seconds spent in the current location as text, such as "83.456", rebuilt by
		 * startDwellTime and sent with the DWELL_TIME job.
		 */
		private String dwellTime = "";
		/**
		 * Position in the distance-ranked beacon list that the ranging callback treats as nearest;
		 * checkNextLocation moves it forward to try the next beacon after a rejection.
		 */
		private int triggeredBeaconIndex = 0;
		private String currentLocationId;
		/**
		 * Id of the location whose content was last loaded; it is the id sent to the trigger
		 * request, the one whose exit sends dwell time, and a beacon hit on it is not processed
		 * again.
		 */
		private String lastLoadedLocation = "";
		private String contentDisplayedId;
		/**
		 * Counts consecutive detections of newLocationDetected; reaching 4 switches the displayed
		 * content to that location.
		 */
		private int counter = 0;
		/**
		 * Empty until the first content load and reset to empty when Bluetooth goes off; while
		 * empty, getContentFound loads content at once instead of waiting for four detections.
		 */
		private String lastLocationId = "";
		private String newLocationDetected = "";
    /**
     * Path of the S3 content being fetched; deleteOldS3Path stores the response under it and then
     * empties it.
     */
    private String s3Path = "";
		/**
		 * True until checkNextLocation handles a beacon rejection; after that the ranging callback
		 * stops refreshing beaconSize from scan counts.
		 */
		private boolean isBeaconSizeNull = true;
	/**
	 * Index into gpsTriggered of the next GPS location to check; advanced by checkNextLocation and
	 * reset by getAllSelectedMerchant.
	 */
	public static int triggeredLocationIndex = 0;
	
	/**
	 * Its class becomes the target of notification taps; when null the context's class is used.
	 */
	private static Activity activity;
	// the running SDK, whose shown location and dwell time GeofenceTriggeredListener works on
	static BeamSDK current;
	
	/**
	 * Does no setup: only field initializers run, and every static field stays as the last
	 * two-argument construction left it.
	 */
	public BeamSDK() {
		// Empty Constructor
	}
	
	public BeamSDK(Context ctx, Activity act) {
		current = this;
		SESSION = new Session(ctx);
		context = ctx;
		activity = act;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Asks for every update from both providers, with zero time and distance thresholds;
		// onLocationChanged filters them by a 30 metre move.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		// The prefs file must be open before the last fix is restored just below and before any
		// cache lookup.
		sharedPref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // The last fix is restored from prefs only once per process, since lastGeoLocation is
        // static. With no stored latitude it stays null, so the first fix is stored.
        if (lastGeoLocation == null) {
			// Latitude and longitude are stored as decimal strings by onLocationChanged and parsed
			// back here with Double.valueOf.
			String lat = getSharedPref(context, sharedPref, LAST_KNOWN_LATITUDE);
			String longi = getSharedPref(context, sharedPref, LAST_KNOWN_LONGITUDE);
			if (!lat.equals("")) {
				lastGeoLocation = new Location("NewLocation");
				lastGeoLocation.setLatitude(Double.valueOf(lat));
				lastGeoLocation.setLongitude(Double.valueOf(longi));
			}
		}
		// Static coupon store shared with the static CheckIfExist and AddCoupon tasks.
		dbHandler = new DatabaseHandler(ctx);
		
		// Requires the application object to be a BeaconScannerApp; its JobManager runs every
		// TaskQueueBeam job.
		jobManager = BeaconScannerApp.getInstance().getJobManager();
		try {
			ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			
			if (bundle != null) {
				// The API key comes from the application's manifest metadata.
				BeamSDK.API_KEY = bundle.getString("ph.zennerel.API_KEY");
			} else {
				Log.d(TAG, "API KEY MISSING");
			}
			
			// Falls back to the alternative metadata key
			if (API_KEY == null) {
				API_KEY = bundle.getString("com.zennerel.hypesdk.API_KEY");
			}
			
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Example: versionName "2.1" on release "9" gives "Beam/2.1; Android 9; " followed by
			// the brand and model.
			USER_AGENT = "Beam/" + pInfo.versionName + "; Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + " " + Build.MODEL;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Cleared so the next geofence call builds its PendingIntent afresh.
		mGeofencePendingIntent = null;
		buildGoogleApiClient();
		if (isActivationCalled) {
			// Reconnecting fires onConnected, which rebuilds geofences; the two queued jobs then
			// check the timestamp and run a full sync.
			disconnectConnect();
			jobManager.addJobInBackground(new TaskQueueBeam(context, "requestSyncTimeStamp", null));	
			jobManager.addJobInBackground(new TaskQueueBeam(context, "requestS3Sync", null));	
		} else {
			
			// An active session with no cached sync gets a full sync; with a cached sync it is
			// parsed again only when the static locations list is still empty, so a later instance
			// in the same process skips re-parsing.
			if (SESSION.isActive() && isSaveNewSync) {
				String syncCache = getSharedPref(context, sharedPref, SYNC_KEY);

				if (syncCache.equals("")) {
					jobManager.addJobInBackground(new TaskQueueBeam(context, "requestS3Sync", null));	
				} else {
					try {
						if (locations.size() == 0) {
							jobManager.addJobInBackground(new TaskQueueBeam(context, "saveHTTPResponse", null, syncCache));
						}	
					} catch (Exception e) {
					}
				}
				isSaveNewSync = false;
			}
		}

		// Loads the ids of promotions already notified, so GetAllCoupons does not notify them
		// again.
		jobManager.addJobInBackground(new TaskQueueBeam(context, "lastIdPromotion", null));
		
		Application app = (Application) BeaconScannerApp.getContext();
		// The beacon manager belongs to the application, so settings and parsers made here persist
		// across instances.
		beaconManager = ((BeaconScannerApp) app).getBeaconManager();
		// Scans for 3 seconds and waits 3 seconds between scans while in the foreground.
		beaconManager.setForegroundScanPeriod(3000);
		beaconManager.setForegroundBetweenScanPeriod(3000);
		// Adds the extra layout only while exactly one parser is registered, so repeated
		// construction does not stack parsers.
		if (beaconManager.getBeaconParsers().size() == 1) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}

		// All three identifiers are null, so the region matches any beacon.
		region = new Region("myRangingUniqueId", null, null, null);
		
		Timer requestSync = new Timer();
		// Starts after 5 seconds and repeats every 600000 ms; each constructed instance schedules
		// its own timer.
		requestSync.schedule(new TimerTask() {
			@Override
			public void run() {
				jobManager.addJobInBackground(new TaskQueueBeam(context, "requestSyncTimeStamp", null));
			}
		}, 5000, 600000); // 10 minute timer
		
		Timer couponTimer = new Timer();
		// Every 7 seconds after a 5 second delay: queues the coupon-expiry check and watches the
		// lock state.
		couponTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				jobManager.addJobInBackground(new TaskQueueBeam(context, "GetAllCoupons", null));
				// isDeviceLocked is read up to three times here; the stored state ends as the
				// latest reading.
				if (isLocked != isDeviceLocked()) {
					if (isDeviceLocked()) {
						jobManager.addJobInBackground(new TaskQueueBeam(getApplicationContext(), "requestSyncTimeStamp", null));	
					}
					isLocked = isDeviceLocked();
				}
			}
		}, 5000, 7000);
		
		Timer timer = new Timer();
		// Polls Bluetooth every 3 seconds and reacts only to a change from the previous poll.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				try {
					// Exceptions here, such as a device with no adapter, are caught and ignored
					// below, so the poll just does nothing.
					if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						
						final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
								Context.BLUETOOTH_SERVICE);
		
						mBluetoothAdapter = bluetoothManager.getAdapter();
						if (bleLastState != mBluetoothAdapter.isEnabled()) {
							if (mBluetoothAdapter.isEnabled()) {
								startScanning();
							} else {
								// On Bluetooth off: beacon hits and counts are dropped,
								// lastLocationId is emptied so the next hit loads content at once,
								// geofences are rebuilt, and the listener gets the GPS-only list.
								beaconSize = 0;
				                beaconTriggered.clear();
				                lastLocationId = "";
				                disconnectConnect();
				                startBeamListener();
							}
							bleLastState = mBluetoothAdapter.isEnabled();
						}
						
						// Keeps the count at zero on every poll while Bluetooth stays off, so GPS
						// locations remain eligible for checks.
						if (!mBluetoothAdapter.isEnabled()) {
			                beaconSize = 0;
			            }
					}

				} catch (Exception e) {
					
				}
			}
		}, 3000, 3000);
		
		// First scan attempt; later attempts come from the Bluetooth poll when the adapter turns
		// on.
		startScanning();
	}
		
		/**
		 * Sets the BeamListener that receives triggered locations
		 */
			public void addListener(BeamListener beamListener) {
				// Stored in a static field of WebAPI, so one listener is shared by every instance
				// and is replaced by availPromo.
				WebAPI.beamListener = beamListener;
			}
			
		/**
		 * Returns list of merchant categories
		 */
			public ArrayList<HashMap<String, String>> getMerchantCategories() {
				return merchantCategories;
			}
		
		/**
		 * Returns list of merchant list
		 */
			public ArrayList<HashMap<String, String>> getMerchantList() {
				return merchants;
			}
			
		/**
		 * Returns merchants by category by ID
		 */
			public HashMap<String, ArrayList<HashMap<String, String>>> getMerchantsbyCategory() {
				return merchantsByCategory;
			}

		/**
		 * Sends the triggered beacon and GPS locations to BeamListener
		 */
			public void startBeamListener() {
				// With no listener set nothing is computed.
				if (WebAPI.beamListener != null) {
					ArrayList<BeamLocation> beamLocations = new ArrayList<BeamLocation>();
					// Beacon hits come before GPS hits, each deduplicated.
					beamLocations.addAll(removeDuplicateLocation(beaconTriggered));
					beamLocations.addAll(removeDuplicateLocation(gpsTriggered));
					if (beaconTriggered.size() > 0) {
						// Sorted by type only when beacon hits exist; Collections.sort is stable,
						// so locations of equal type keep their beacon-then-GPS order.
						Collections.sort(beamLocations, new Comparator<BeamLocation>() {
							@Override
							public int compare(BeamLocation o1, BeamLocation o2) {
								return o1.getType().compareTo(o2.getType());
							}
						});
					}
					WebAPI.beamListener.inRanges(beamLocations);
				}
			}
		
		/**
		 * Unlinks the Hype App by deleting cache and clearing Locations list and userData.
		 */
		public static void unlinkAccount() {
			// Clears in-memory lists and wipes every SharedPreferences key, including the sync
			// cache and the stored last location.
			locations.clear();
			merchantCategories.clear();
			merchantsByCategory.clear();
			sharedPref.edit().clear().commit();
			// Later readers of getUserDetails receive null until user data is parsed again.
			userData = null;
			SESSION.deAuthorize();
		}
		
		/**
		 * Re-link the Hype App
		 */
		public static void linkAccount() {
			// Authorizes the session again with the stored user name and registration UID.
			SESSION.authorize(WebService.getUserName(), Registration.getUID());
		}
		
		/**
		 * Utility method to retrieve the device ID
		 * 
		 * @param context
		 * @return device ID as string
		 */
		public static String getUDID(Context context) {
			// Reads the ANDROID_ID setting through the content resolver.
			return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		/**
		 * Utility method for sending short toast message
		 * 
		 * @param context
		 * @param params
		 */
		public static void toast(Context context, String params) {
			Toast.makeText(context, params, Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Updates User Details
		 * 
		 * @param userDetails
		 *            <em>HashMap</em> of UserDetails
		 * */
		public void updateUserDetails(HashMap<String, String> userDetails) {
			
			// The map passed in becomes the shared userData itself, so later changes by the caller
			// are seen here.
			userData = userDetails;
			if (userDetails.containsKey("selectedCategories")) {
				// When "selectedCategories" is present, "selectedMerchants" has to be present too,
				// since it is split right after.
				String[] categories = userDetails.get("selectedCategories").split(",");
				String[] merchant = userDetails.get("selectedMerchants").split(",");
				
				ArrayList<HashMap<String, String>> allSelectedMerchant = new ArrayList<HashMap<String, String>>();
				for (int listIndex = 0; listIndex < merchantList.size(); listIndex++) {
					
					// Compare arrays
					for (int catIndex = 0; catIndex < categories.length; catIndex++) {
						// A merchant is picked when its category or its own id is selected.
						// Example: a merchant with categoryId C1 and id M5, with categories "C1"
						// and merchants "M5", is added twice and removeDuplicates keeps one copy.
						if (merchantList.get(listIndex).get("categoryId").equals(categories[catIndex])) {
							allSelectedMerchant.add(merchantList.get(listIndex));
						}
					}
					
					for (int merchantIndex = 0; merchantIndex < merchant.length; merchantIndex++) {
						if (merchantList.get(listIndex).get("id").equals(merchant[merchantIndex])) {
							allSelectedMerchant.add(merchantList.get(listIndex));
						}
					}
				}
				merchantMenu = removeDuplicates(allSelectedMerchant);
			}
			try {
				// Selections are saved to prefs in the background, then a profile post is queued;
				// a failure to start either shows a toast.
				new SaveUpdatedInfo(userDetails.get("selectedCategories"), userDetails.get("selectedMerchants")).execute(null, null, null);
				jobManager.addJobInBackground(new TaskQueueBeam(context, "UPDATE_PROFILE", userDetails));
			} catch (Exception e) {
				e.printStackTrace();
				toast(context, "Something went wrong!\n Please try again later.");
			}
		}
		
		/**
		 * Gets the cached data by key
		 * 
		 * @param key
		 *            <em>String</em> key
		 * */
		private String getSharedPref(Context cont, SharedPreferences sharedpreferences, String key) {
			// Returns "" both for a missing key and for a stored empty value; callers treat "" as
			// no cache.
			if (sharedpreferences.contains(key)) {
				return sharedpreferences.getString(key, "");
			} else {
				return "";
			}
		}
		
		/**
		 * Saves response to SharedPreferences for caching
		 * 
		 * @param key
		 *            <em>String</em> key
		 * @param details
		 *            <em>String</em> response
		 * */
		public static void setSharedPref(Context cont, SharedPreferences sharedpreferences, String key, String details) {

			// Two synchronous commits; between them the key is absent.
			sharedpreferences.edit().remove(key).commit();
			sharedpreferences.edit().putString(key, details).commit();
		}
		
		private class ApiRequestMenuByMerchant extends AsyncTask<Void, Integer, String> {
			String merchantId = "";
			public ApiRequestMenuByMerchant(String merchantId) {
				this.merchantId = merchantId;
			}
			
			@Override
			protected String doInBackground(Void... param) {
				// Blocking request run on the pool thread, so getMenuByMerchant can wait on it.
				return WebAPI.doAPIRequest(context, WebService.apiRequestGetMerchantMenu(context, merchantId, "sdcard/assets/"), WebAPI.API_MODE_MENU);
			}
		}
		
		/**
		 * Gets menu based on the merchant ID. If the sharedpreference has a
		 * cached response, it is returned and a request for the menu by
		 * merchant ID is queued in background. If there's no cached response
		 * the menu is requested and cached.
		 * 
		 * @param merchantId
		 *            <em>String</em> merchant ID
		 * */
		public String getMenuByMerchant(String merchantId) {

			try {
				// Menus are cached under "merchantId/" plus the id; getCacheCount and clearCache
				// count and remove these keys.
				String cache = getSharedPref(context, sharedPref, "merchantId/" + merchantId);

				if (!cache.equals("")) {
					// Refreshes the cached menu in background
					jobManager.addJobInBackground(new TaskQueueBeam(context, "requestMerchantMenu", null, merchantId));
					return cache;
				} else {
					// With no cache, get() blocks the caller until the request finishes, then the
					// result is cached.
					String result = new ApiRequestMenuByMerchant(merchantId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null).get();
					setSharedPref(context, sharedPref, "merchantId/" + merchantId, result);
					return result;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Failures come back as a string starting with "Error : " instead of an exception.
				return "Error : " + e.toString();
			}
		}
		
		public void availPromo(BeamListener callback, String contentId) {
			try {
				WebAPI.beamListener = callback;
				// Kept so the API_MODE_AVAIL_PROMO handler can reload this content and report this
				// id.
				this.contentId = contentId;
				requesAvailPromo(contentId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void requesAvailPromo(String contentId) {
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_AVAIL_PROMO, context, this, WebService.apiRequestAvailPromo(context, contentId), contentId);
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		private void requestMerchantMenu(String merchantId) {
			// webAPIAsync holds the most recently started request of any kind, so this cancels
			// whichever one that is, if still running.
			if (webAPIAsync != null && (webAPIAsync.getStatus() == AsyncTask.Status.RUNNING)) {
				webAPIAsync.cancel(true);
			}
			
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_MENU, context, this, WebService.apiRequestGetMerchantMenu(context, merchantId, "sdcard/assets/"), merchantId);
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			// The id is stored for the API_MODE_MENU result handler, which uses it as the cache key. A
			// later call before the response arrives changes which key is written.
			merchantMenuId = merchantId;
		}
		
		/**
		 * Class for caching the sync timestamp, user details and merchant list to sharedpreference
		 */
		private class CacheDataAsync extends AsyncTask<Void, Integer, String> {
			String value;
			String keyword;
			public CacheDataAsync(String value, String keyword) {
				this.value = value;
				this.keyword = keyword;
			}
			
			@Override
			protected String doInBackground(Void... param) {
				
				// Only these three keywords write anything; any other keyword does nothing.
				if (keyword.equals(LAST_STS_KEY)) {
					setSharedPref(context, sharedPref, LAST_STS_KEY, value);
				} else if (keyword.equals(USER_DETAILS2_KEY)) {
					setSharedPref(context, sharedPref, USER_DETAILS2_KEY, value);
				} else if (keyword.equals("merchantList")) {
					setSharedPref(context, sharedPref, "merchantList", value);
				}
				
				return null;
			}
		}
		
		/**
		 * Class for caching information to sharedpreference
		 */
		private class SaveUpdatedInfo extends AsyncTask<Void, Integer, String> {
			String selectedCategories;
			String selectedMerchants;
			public SaveUpdatedInfo(String selectedCategories, String selectedMerchants) {
				this.selectedCategories = selectedCategories;
				this.selectedMerchants = selectedMerchants;
			}
			
			@Override
			protected String doInBackground(Void... param) {
				// Both values are saved even when null; saveUserDetails later reads them as the
				// user's local selections.
				setSharedPref(context, sharedPref, SELECTED_CATEGORIES_KEY, selectedCategories);
				setSharedPref(context, sharedPref, SELECTED_MERCHANT_KEY, selectedMerchants);
				return null;
			}
		}
		
		/**
		 * Returns the cached advertisements, or requests them from the server
		 * */
		public String getAdvertisement() {
			// Returns cached ads if present; otherwise the caller blocks on a direct request and
			// gets its result.
			String cacheAds = getSharedPref(context, sharedPref, ADS_KEY);

			if (!cacheAds.equals("")) {
				return cacheAds;
			} else {
				return WebAPI.doAPIRequest(context, WebService.apiRequestGetAds(context), WebAPI.API_MODE_GET_ADS);
			}
		}
		
		/**
		 * Requests the advertisements in background
		 * */
		private void getAdsinBackground() {
			// As in requestMerchantMenu, cancels the most recently started request if it is still
			// running.
			if (webAPIAsync != null && (webAPIAsync.getStatus() == AsyncTask.Status.RUNNING)) {
				webAPIAsync.cancel(true);
			}
			
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_ADS, context, this, WebService.apiRequestGetAds(context));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

		private void requestS3Sync() {
			// A full sync reconnects geofences, wipes stored coupons and, through DeleteAllCoupon,
			// refetches them, queues the profile and ads requests, then starts the sync request
			// itself.
			disconnectConnect();
			new DeleteAllCoupon().execute(null, null, null);
			jobManager.addJobInBackground(new TaskQueueBeam(context, "GET", null));
			jobManager.addJobInBackground(new TaskQueueBeam(context, ADS_KEY, null));	
			// The response is cached under SYNC_KEY and parsed by a "saveHTTPResponse" job in
			// onAsynctaskFinished.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_SYNC, context, this, WebService.apiRequestSync(context));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		private void requestSyncTimeStamp() {
			// The returned timestamp is handled by initData, which decides whether a full sync is
			// needed.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_STS, context, this, WebService.apiRequestGetTimeStamp(context));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		private void sendAdsHit(String adsId) {
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_ADS_HIT, context, this, WebService.apiRequestAdsHit(context, adsId));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		/**
		 * Save user information
		 */
		private void saveUserInfo(HashMap<String, String> parameters) {
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_POST_USER_DATA, context, this, WebService.apiRequestPostProfile(context, parameters));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

	/**
	 * Get user information
	 */
        private void getUserInfo() {
        	webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_USER_DATA, context, this, WebService.apiRequestGetProfile(context));
    		webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    	}

		private void getRegionContent(String contentId) {
			if (webAPIAsync != null && (webAPIAsync.getStatus() == AsyncTask.Status.RUNNING)) {
				webAPIAsync.cancel(true);
			}
			// Content fetched by content id; the response is delivered through the
			// API_MODE_GET_CONTENT_REGION case.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_CONTENT_REGION, context, this, WebService.apiRequestGetBeaconContentAppServer(context, contentId));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		private void getS3Content(String s3Path) {
			// Content fetched by S3 path; the response is delivered, then stored under s3Path by
			// deleteOldS3Path.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_CONTENT, context, this, WebService.apirequestGetBeaconContentS3Path(context, s3Path));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		private void requestTriggerLocation(String locationDisplayedId) {
			// The response is kept in triggerLocationResponse; errors are ignored.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_TRIGGER_LOCATION, context, this, WebService.apiRequestTriggerBeacon(context, locationDisplayedId),
					locationDisplayedId);
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		/**
		 * Request coupons by merchant id
		 * 
		 * @param merchantId
		 *            Merchant ID
		 */
		private void requestCouponsByMerchant(String merchantId) {
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_COUPON_BY_MERCHANT, context, this, WebService.apiRequestGetCouponsByMerchant(context, merchantId));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

		/**
		 * Request All coupons
		 */
		private void requestCoupons() {
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_GET_COUPON, context, this, WebService.apiRequestGetCoupons(context));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
		
		/**
		 * Get a single content based on the id
		 * 
		 * @param contentId
		 *             <em>String</em> content ID
		 */
		public String getPromoContent(String contentId) {
			// Setting lastLoadedLocation makes a later trigger request and dwell report refer to
			// this content id.
			lastLoadedLocation = contentId;
			// Blocking request on the calling thread.
			return WebAPI.doAPIRequest(context, WebService.apiRequestGetBeaconContentAppServer(context, contentId), WebAPI.API_MODE_GET_CONTENT_REGION);
		}
		
		/**
		 * Returns all coupons
		 */
		public String getCoupons() {
			String cache = getSharedPref(context, sharedPref, "coupons");
			try {
				// Without a cache, a background request is queued to fill it and a blocking
				// request also answers this call.
				if (!cache.equals("")) {
					return cache;
				} else {
					jobManager.addJobInBackground(new TaskQueueBeam(context, "requestCoupons", null));
					return WebAPI.doAPIRequest(context, WebService.apiRequestGetCoupons(context), WebAPI.API_MODE_GET_COUPON);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "Error : " + e.toString();
			}
		}
		
		/**
		 * Returns coupons by merchant id
		 * 
		 * @param merchantId
		 *            Merchant ID
		 */
		public String getCouponsWithMerchantId(String merchantId) {
			// Sets the suffix the API_MODE_GET_COUPON_BY_MERCHANT handler uses, so the queued
			// response is cached as "coupons/" plus this id.
			merchantMenuId = merchantId;
			String cache = getSharedPref(context, sharedPref, "coupons/" + merchantId);
			try {
				if (!cache.equals("")) {
					return cache;
				} else {
					jobManager.addJobInBackground(new TaskQueueBeam(context, "requestCouponsByMerchant", null, merchantId));
					return WebAPI.doAPIRequest(context, WebService.apiRequestGetCouponsByMerchant(context, merchantId), WebAPI.API_MODE_GET_COUPON_BY_MERCHANT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "Error : " + e.toString();
			}
		}
		
		private String getCouponsForSDK(Context context) {
			// Blocking request, run from GetCouponsAsync's background thread.
			return WebAPI.doAPIRequest(context, WebService.apiRequestGetCoupons(context), WebAPI.API_MODE_GET_COUPON);
		}
		
		public static HashMap<String, String> getUserDetails() {
			return userData;
		}
		
		public String getResponseTriggerLocation() {
			return triggerLocationResponse;
		}
		
		private String getLastContent() {
			return getSharedPref(context, sharedPref, LAST_CONTENT_KEY);
		}
		
		private void reloadContent(String contentId) {
			getRegionContent(contentId);
		}
		
		public void tapAdvertisementId(String adId) {
			// The ad hit is sent by a queued job, so it waits for network availability at run
			// time.
			jobManager.addJobInBackground(new TaskQueueBeam(context, "AD_HIT", null, adId));
		}
		
		public void getData() {			
			// Queues a full sync.
			jobManager.addJobInBackground(new TaskQueueBeam(context, "requestS3Sync", null));	
		}

	/**
	 * Inner, non-static job, so it reaches the enclosing instance's fields and request methods;
	 * its keyword chooses the action in onRun.
	 */
	public class TaskQueueBeam extends Job {

		private static final long serialVersionUID = 7785313591038456190L;

		public static final int PRIORITY = 1;
		private String keyword;
		private String param;
		private String locationId;
		private String dwellTime;
		private String contentId;
		private HashMap<String, String> userData;

		/**
		 * The keywords listed first need at least one extra param and DWELL_TIME needs three, or
		 * the array access throws here; other keywords ignore params.
		 */
		public TaskQueueBeam(Context ctx, String keyword, HashMap<String, String> userData, String... params) {
			super(new Params(PRIORITY));
			this.keyword = keyword;
			
			if (keyword.equals("saveUserDetails") || keyword.equals("loadImageFromStorage") || keyword.equals("saveHTTPResponse")
					|| keyword.equals("saveMerchantMenu")|| keyword.equals("download") || keyword.equals("AD_HIT") || keyword.equals("requestMerchantMenu") 
					|| keyword.equals("requestCouponsByMerchant")) {
				this.param = params[0];
			} else if (keyword.equals("UPDATE_PROFILE")) {
				this.userData = userData;
			} else if (keyword.equals("DWELL_TIME")) {
				this.locationId = params[0];
				this.contentId = params[1];
				this.dwellTime = params[2];
			}
		}

		@Override
		public void onAdded() {
		}

		@Override
		public void onRun() throws Throwable {
			try {
				// Without an active network the job completes without doing anything and is not
				// retried.
				if (isNetworkAvailable()) {
					if (keyword.equals("AD_HIT")) {
						sendAdsHit(param);
					} else if (keyword.equals("GET")) {
                        getUserInfo();
					} else if (keyword.equals("requestSyncTimeStamp")) {
						requestSyncTimeStamp();
					} else if (keyword.equals("requestS3Sync")) {
						requestS3Sync();
					} else if (keyword.equals("saveUserDetails")) {
						saveUserDetails(param, true);
					} else if (keyword.equals("saveHTTPResponse")) {
						saveSyncResponse(param, true);
					} else if (keyword.equals(ADS_KEY)) {
						getAdsinBackground();
					} else if (keyword.equals("GetCouponsAsync")) {
						new GetCouponsAsync().execute(null, null, null);
					} else if (keyword.equals("GetAllCoupons")) {
						new GetAllCoupons().execute(null, null, null);
					} else if (keyword.equals("loadImageFromStorage")) {
						loadImageFromStorage(param);
					} else if (keyword.equals("UPDATE_PROFILE")) {
						// Saving a profile clears the stored last content ids.
						setSharedPref(context, sharedPref, LAST_CONTENT_IDS_KEY, "");
						// An app's birthdate is in a "MMMM/dd/yyyy" form such as a full month name followed
						// by day and year, and is rewritten in place before posting. The server's copy is
						// already in Utils.formatBirthDate's form and is posted as it stands.
						if (!userData.get("birthdate").matches("\\d{4}-\\d{2}-\\d{2}T16:00:00\\+00:00")) {
							SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM/dd/yyyy");
							Date bDate = dateFormat.parse(userData.get("birthdate"));
							userData.put("birthdate", Utils.formatBirthDate(bDate));
						}

						saveUserInfo(userData);
					} else if (keyword.equals("download")) {
						new DownloadBitmap(param).execute(null, null, null);
					} else if (keyword.equals("lastIdPromotion")) {
						// Splits on commas and whitespace. Example: stored "a, b" gives [a, b];
						// stored "" gives a list holding one empty string, so lastId is not empty
						// afterwards.
						lastId = new ArrayList<String>();
						String ids = getSharedPref(context, sharedPref, "lastIdPromotion");
						lastId = new ArrayList<String>(Arrays.asList(ids.split("[\\s,]+")));
					} else if (keyword.equals("lastIdPromotionDelete")) {
						// Saves the ids as text by stripping brackets, for example [a, b] becomes
						// "a, b", then empties the in-memory list.
						setSharedPref(getApplicationContext(), sharedPref, "lastIdPromotion", lastId.toString().replace("[", "").replace("]", ""));
						lastId.clear();
					} else if (keyword.equals("DWELL_TIME")) {
						// Sends the dwell captured when the job was built, then resets the running
						// total; dwellTime on the next line is the job's own field, which shadows
						// BeamSDK.dwellTime.
						sendDwellTime(dwellTime, locationId, contentId);
						timeInMilliseconds = 0L;
						dwellTime = "0";
					} else if (keyword.equals("requestMerchantMenu")) {
						requestMerchantMenu(param);
					} else if (keyword.equals("requestCouponsByMerchant")) {
						requestCouponsByMerchant(param);
					} else if (keyword.equals("requestCoupons")) {
						requestCoupons();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected boolean shouldReRunOnThrowable(Throwable throwable) {
			// The "GET" job is not rerun after a throwable; every other keyword is.
			if (keyword.equals("GET")) {
				return false;
			} else
				return true;
		}

		@Override
		protected void onCancel() {

		}
	}
	
	/**
	 * Downloads an image by id from a fixed base URL, scales it to 400x400 and stores it as PNG in
	 * the image folder.
	 */
	public static class DownloadBitmap extends AsyncTask<Void, Void, Bitmap> {
		private String urlByahero = "http://images.cdn.example/images/";
		private String id;

		public DownloadBitmap(String id) {
			this.id = id;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			try {

				InputStream in = new URL(urlByahero + id).openStream();
				// decodeStream gives null for data it cannot decode; createScaledBitmap then
				// throws, which lands in the catch and returns null.
				bitmap = BitmapFactory.decodeStream(in);
				bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Only a successful download is written to disk.
				storeImage(result, id, "byahero");
			}
		}
	}
	
		/**
		 * Class for fetching coupons and adding new ones to the database
		 */
		private class GetCouponsAsync extends AsyncTask<Void, Integer, String> {
			@Override
			protected String doInBackground(Void... param) {
				// Runs the blocking coupons request on the background thread.
				return getCouponsForSDK(context);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A result starting with "Error" is ignored, leaving stored coupons untouched.
				if (!result.startsWith("Error")) {
					try {
						JSONObject jsonResult = new JSONObject(result);
						// The response has a "merchants" object keyed by merchant; each value has
						// a "coupons" array.
						JSONObject jsonMerchant = new JSONObject(jsonResult.getJSONObject("merchants").toString());
						JSONObject jsonObjMerchants = null;
						JSONArray jsonArrayCoupons = null;
						JSONArray jsonArrayMerchant = jsonMerchant.names();
						if (jsonArrayMerchant != null) {
							for (int index1 = 0; index1 < jsonArrayMerchant.length(); index1++) {

								jsonObjMerchants = jsonMerchant.getJSONObject(jsonArrayMerchant.get(index1).toString());

								// getJSONArray throws when "coupons" is missing, which ends the
								// whole loop through the catch below.
								if (jsonObjMerchants.getJSONArray("coupons") != null) {
									jsonArrayCoupons = new JSONArray(jsonObjMerchants.getJSONArray("coupons").toString());

									for (int index2 = 0; index2 < jsonArrayCoupons.length(); index2++) {
										JSONObject jsonObjCoupon = new JSONObject(jsonArrayCoupons.get(index2).toString());
										
										// Checking if coupon exist
										new CheckIfExist(jsonObjCoupon).execute(null, null, null);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		private class GetAllCoupons extends AsyncTask<Void, List<Coupon>, List<Coupon>> {
			@Override
			protected List<Coupon> doInBackground(Void... param) {
				// Reads every stored coupon on the background thread.
				return dbHandler.getAllCoupon();
			}
			
			@Override
			protected void onPostExecute(List<Coupon> result) {
				super.onPostExecute(result);
				if (result.size() > 0) {
					for (int index = 0; index < result.size(); index++) {
						try {
							// A coupon whose end date does not parse is skipped.
							Date couponEndDate = dateFormatter.parse(result.get(index).getEndDate());
							Calendar now = Calendar.getInstance();
							Calendar couponDate = Calendar.getInstance();
							couponDate.setTime(couponEndDate);
							long diff = couponDate.getTimeInMillis() - now.getTimeInMillis();
							// Integer division truncates to whole hours, so the test below accepts
							// 111 to 119 hours. Example: an end 115.5 hours away gives 115 and
							// notifies; exactly 120 hours does not.
							long diffHours = diff / (60 * 60 * 1000);
							if (diffHours > 110 && diffHours < 120) {
								// With recorded ids, only promotions not yet notified get a
								// notification; the list is saved after each addition so the next
								// 7-second poll skips them.
								if (!lastId.isEmpty() && lastId.size() > 0) {
									if (!lastId.contains(result.get(index).getPromotionId())) {
										createNotification("3 Days Left", result.get(index).getPromotionName());
										lastId.add(result.get(index).getPromotionId());
										setSharedPref(context, sharedPref, "lastIdPromotion", lastId.toString().replace("]", "").replace("[", ""));
									}
								} else {
									createNotification("3 Days Left", result.get(index).getPromotionName());
									lastId.add(result.get(index).getPromotionId());
									setSharedPref(getApplicationContext(), sharedPref, "lastIdPromotion", lastId.toString().replace("[", "").replace("]", ""));
								}
							}
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}	
				}
			}
		}
		
		/**
		 * Class for deleting all coupon
		 */
		private class DeleteAllCoupon extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... param) {
				// Deletes every stored coupon before new ones are fetched.
				dbHandler.deleteAllCoupon();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Queued only after deletion finishes, so the refetch cannot be wiped by it; the
				// stored notified ids are saved and then cleared from memory.
				jobManager.addJobInBackground(new TaskQueueBeam(context, "GetCouponsAsync", null));
				jobManager.addJobInBackground(new TaskQueueBeam(context, "lastIdPromotionDelete", null));
			}
		}
		
		/**
		 * Checks if coupon exist in database
		 */
		private static class CheckIfExist extends AsyncTask<Void, Coupon, Coupon> {
			JSONObject jsonObjCoupon;
			private CheckIfExist(JSONObject coupon) {
				jsonObjCoupon = coupon;
			}
			
			@Override
			protected Coupon doInBackground(Void... param) {
				try {
					// A coupon is looked up by its "code"; a missing code gives null, which leads
					// to an insert attempt.
					return dbHandler.findCouponByCode(jsonObjCoupon.getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Coupon result) {
				super.onPostExecute(result);
				
				// Inserts when no coupon was found or when the found one has a null code.
				if (result == null) {
					new AddCoupon(jsonObjCoupon).execute(null, null, null);
				} else {
					if (result.getCode() == null) {
						new AddCoupon(jsonObjCoupon).execute(null, null, null);
					}
				}
			}
		}
		
		/**
		 * Class for adding coupon
		 */
		private static class AddCoupon extends AsyncTask<Void, Void, Void> {
			JSONObject jsonObjCoupon;
			private AddCoupon(JSONObject coupon) {
				jsonObjCoupon = coupon;
			}
			
			@Override
			protected Void doInBackground(Void... param) {
				
				try {
					Coupon coupon = new Coupon();
					// Every field is required; one missing key throws and the coupon is not added.
					coupon.setPromotionId(jsonObjCoupon.getString("promotion_id"));
					coupon.setPromotionName(jsonObjCoupon.getJSONObject("promotion").getString("name"));
					coupon.setCode(jsonObjCoupon.getString("code"));
					coupon.setEndDate(jsonObjCoupon.getString("end"));
                    coupon.setStartDate(jsonObjCoupon.getString("start"));
					dbHandler.addCoupon(coupon);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
			
			@Override
			public void onAsynctaskStarted(int mode) {
				
			}
			
			@Override
			public void onAsynctaskCancelled(int mode) {
			}
			
			public void onAsynctaskFinished(String result, int mode) {
				
				// Error results start with "Error : " followed by the exception text or a status
				// line.
				if (result.startsWith("Error : ")) {
					// Sets a shared error flag in WebService for any failed mode.
					WebService.ERROR_MESSAGE = "error";
					
					switch (mode) {
					case WebAPI.API_MODE_TRIGGER_LOCATION:
						break;
					case WebAPI.API_MODE_STS:
						// A timestamp failure is retried unless it is an unknown host, socket or
						// connection error.
						if (!result.startsWith("Error : java.net.UnknownHostException:") && !result.startsWith("Error : java.net.SocketException:") && !result.startsWith("Error : org.apache.http.conn.HttpHostConnectException:")) {
							jobManager.addJobInBackground(new TaskQueueBeam(context, "requestSyncTimeStamp", null));
						}
						break;
	 				case WebAPI.API_MODE_GET_USER_DATA:
						break;
					case WebAPI.API_MODE_SYNC:	
						break;
					default:
						// For other modes, connection errors show a toast; a 429 response and
						// other errors stay silent.
						if (result.startsWith("Error : java.net.UnknownHostException:")) {
							toast(context, "No Internet Connection");
        					break;
						} else if (result.startsWith("Error : java.net.SocketException:") || result.startsWith("Error : org.apache.http.conn.HttpHostConnectException:")) {
        					toast(context, "Connection timed out");
        					break;
        				}else if (result.startsWith("Error : 429 TOO MANY REQUESTS")){
        					
        				} else {
        					break;
        				}
					}
					
				} else {
					
					try {
						switch (mode) {
						case WebAPI.API_MODE_TRIGGER_LOCATION:
							// Stored for getResponseTriggerLocation.
							triggerLocationResponse = result;
							break;
						case WebAPI.API_MODE_SYNC:	
							// The raw sync is cached before parsing, so a restart can rebuild from
							// it without a network call.
							setSharedPref(context, sharedPref, SYNC_KEY, result);
							jobManager.addJobInBackground(new TaskQueueBeam(context, "saveHTTPResponse", null, result));
							break;
						case WebAPI.API_MODE_MENU:
							// Cached under the merchant id of the latest requestMerchantMenu or
							// getCouponsWithMerchantId call.
							setSharedPref(context, sharedPref, "merchantId/" + merchantMenuId, result);
							break;
						case WebAPI.API_MODE_STS:
							initData(result);
							break;
						case WebAPI.API_MODE_GET_USER_DATA:
							// Cached in the background; parsed into user data only when isReload
							// is set, and the flag is then cleared.
							new CacheDataAsync(result, USER_DETAILS2_KEY).execute(null, null, null);
							if (isReload) {
								jobManager.addJobInBackground(new TaskQueueBeam(context, "saveUserDetails", null, result));
								isReload = false;
							}
							break;
						case WebAPI.API_MODE_POST_USER_DATA:
							// After a successful post the profile is fetched again, and isReload
							// makes that response get parsed.
							isReload = true;
							jobManager.addJobInBackground(new TaskQueueBeam(context, "GET", null));
							break;
						case WebAPI.API_MODE_GET_ADS:
							setSharedPref(context, sharedPref, ADS_KEY, result);
							break;
						case WebAPI.API_MODE_GET_CONTENT_REGION:
							// Content equal to the last delivered content is not delivered again;
							// the trigger request is sent only for new content.
							if (!getLastContent().equals(result)) {
								requestTriggerLocation(lastLoadedLocation);
								if (WebAPI.beamListener != null) {
									WebAPI.beamListener.InRangeContentLoaded(foundNearestDetail, result);
								} 
							}
							// LAST_CONTENT_KEY is updated 2 seconds later, not at once.
							setLastContent(result);
							
							break;
						case WebAPI.API_MODE_GET_CONTENT:
							if (!getLastContent().equals(result)) {
								requestTriggerLocation(lastLoadedLocation);
								if (WebAPI.beamListener != null) {
									WebAPI.beamListener.InRangeContentLoaded(foundNearestDetail, result);
								} 
							}
							setLastContent(result);
							// Also removes older cached versions of this S3 content and stores the
							// new one.
							deleteOldS3Path(result);
							
							break;
						case WebAPI.API_MODE_AVAIL_PROMO:
							// called when either successful or failed
							if (WebAPI.beamListener != null) {
								try {
									JSONObject jsonTrigger = new JSONObject(result);
									// A response with success true reloads the content and reports
									// success; false or an unparsable response reports a failure
									// message.
									if (jsonTrigger.getBoolean("success")) {
										reloadContent(contentId);
										WebAPI.beamListener.availPromoSuccess(contentId);
									} else {
										WebAPI.beamListener.failure("Something went wrong!\n Please try again later.");
									}
								} catch (Exception e) {
									WebAPI.beamListener.failure("Something went wrong!\n Please try again later.");
									e.printStackTrace();
								}
							}
							break;
						case WebAPI.API_MODE_ADS_HIT:
							break;
						case WebAPI.API_MODE_SEND_DWELL_TIME:
							break;				
						case WebAPI.API_MODE_GET_COUPON:
							setSharedPref(context, sharedPref, "coupons", result);
							break;
						case WebAPI.API_MODE_GET_COUPON_BY_MERCHANT:
							setSharedPref(context, sharedPref, "coupons/" + merchantMenuId, result);
							break;	
						}
	 				} catch (Exception e) {
						// A failure while handling a successful response shows the exception
						// message as a toast.
						e.printStackTrace();
						toast(context, e.getMessage());
					}
				}
			}
			
			/**
			 * Removes cached "/contents/" entries that share the current S3 path's prefix up to
			 * '_' (the whole path when it has none), then stores the new content under s3Path
			 * and clears that path.
			 */
			private void deleteOldS3Path(String result) {
				Map<String, ?> keys = sharedPref.getAll();
				for (Map.Entry<String, ?> entry : keys.entrySet()) {
					// Keys of 10 characters or fewer are skipped, which keeps the substring in
					// range. Example: s3Path "/contents/abc_2" has prefix "/contents/abc", so a
					// cached "/contents/abc_1" is removed.
					if (entry.getKey().length() > 10)
						if (entry.getKey().substring(0, 10).equals("/contents/")
								&& entry.getKey().split("_")[0].equals(s3Path.split("_")[0])) {
							sharedPref.edit().remove(entry.getKey()).commit();
						} 
				}
				setSharedPref(context, sharedPref, s3Path, result);
				s3Path = "";
			}
			
			private void setLastContent(final String result) {
				// The Handler is created on the calling thread's Looper, so this must run on a
				// thread that has one; comparisons within the 2-second delay still see the
				// previous content.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						setSharedPref(context, sharedPref, LAST_CONTENT_KEY, result);
					}
				}, 2000);
			}
			
			private void initData(String result) {
				// String result contains the sync timestamp of s3 data requested through http
				
				// Check if sts is already cached
				String stsCache = getSharedPref(context, sharedPref, LAST_STS_KEY);
				
				// Example: cached "100" and result "101" queue a full sync and the cache becomes
				// "101"; an equal result does nothing more.
				if (!stsCache.equals("")) {
					// requests new data through http if the timestamp differs from the cached one
					if (!stsCache.toString().equals(result)) {
						jobManager.addJobInBackground(new TaskQueueBeam(context, "requestS3Sync", null));	
					}
				} else {
					// Execute service if cache is null
					jobManager.addJobInBackground(new TaskQueueBeam(context, "requestSyncTimeStamp", null));
				}
				
				// Save/Cache the new timestamp of the s3
				new CacheDataAsync(result, LAST_STS_KEY).execute(null, null, null);
			}

	// This method removes duplicate entry from an ArrayList
		public static ArrayList<BeamLocation> removeDuplicateLocation(ArrayList<BeamLocation> list) {
			// Keeps the first occurrence and the original order, using BeamLocation's equals and
			// hashCode.
			ArrayList<BeamLocation> result = new ArrayList<BeamLocation>();
			HashSet<BeamLocation> set = new HashSet<BeamLocation>();
			
			for (BeamLocation item : list) {
				if (!set.contains(item)) {
					result.add(item);
					set.add(item);
				}
			}
			return result;
		}
			
		/**
		 * HashMap equality compares entries, so two maps with the same keys and values count as
		 * one; the first one is kept.
		 */
		public static ArrayList<HashMap<String, String>> removeDuplicates(ArrayList<HashMap<String, String>> list) {
			
			ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
			HashSet<HashMap<String, String>> set = new HashSet<HashMap<String, String>>();
			
			for (HashMap<String, String> item : list) {
				if (!set.contains(item)) {
					result.add(item);
					set.add(item);
				}
			}
			return result;
		}
		
		private void saveSyncResponse(String result, boolean isForCache) throws JSONException, IOException {
		
			merchantList.clear();
			// Both collections are emptied before parsing, so a parse failure leaves them partly
			// filled.
			Constants.LANDMARKS.clear();
			
			JSONObject jsonObj = new JSONObject(result);
			JSONArray jsonArrayMerchant = jsonObj.optJSONArray("merchant_categories");
	 		if (jsonArrayMerchant != null) {
	 			for (int merchantJsonIndex = 0; merchantJsonIndex < jsonArrayMerchant.length(); merchantJsonIndex++) {
	 				JSONObject jsonObjMerchant = jsonArrayMerchant.getJSONObject(merchantJsonIndex);
	 				JSONArray jsonArrayMerchants = new JSONArray(jsonObjMerchant.get("merchants").toString());
	 				for (int merchantIndex = 0; merchantIndex < jsonArrayMerchants.length(); merchantIndex++) {
	 					JSONObject jsonObjMer = jsonArrayMerchants.getJSONObject(merchantIndex);
	 					HashMap<String, String> merchant = new HashMap<String, String>();
	 					// Merchants with an empty icon field are left out of merchantList; each
	 					// kept merchant also gets its icon downloaded.
	 					if (!jsonObjMer.optString("i").equals("")) {
	 						new DownloadBitmapIntelle(jsonObjMer.optString("i"), jsonObjMer.optString("id")).execute("");
							merchant.put("categoryId", jsonObjMerchant.get("_id").toString());
							merchant.put("categoryName", jsonObjMerchant.get("name").toString());
							merchant.put("icon", jsonObjMer.optString("i"));
		 					merchant.put("name", jsonObjMer.optString("name"));
		 					merchant.put("id", jsonObjMer.optString("id"));
		 					if (jsonObjMerchant.has("settings")) {
		 						// Category settings are stored as a JSON string, or "" when the
		 						// category has none.
		 						merchant.put("settings", jsonObjMerchant.optJSONObject("settings").toString());	
		 					} else {
		 						merchant.put("settings", "");
		 					}
		 					
		 					merchantList.add(merchant);
	 					}
	 				}
	 			}
	 			
	 			// Sort merchant list
	 				Collections.sort(merchantList, new Comparator<HashMap<String, String>>() {
	 					public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
	 						return o1.get("name").compareTo(o2.get("name"));
	 					}
	 				});
	 		}
			
			// A missing "locations" key throws here, and the exception reaches the caller.
			JSONArray jsonArray = new JSONArray(jsonObj.get("locations").toString());
			// A new list is assigned instead of clearing, so lists returned earlier by
			// getAllBeamLocations keep their old contents.
			locations = new ArrayList<BeamLocation>();
			for (int i = 0; i < jsonArray.length(); i++) {
				
		 		JSONObject jsonObjs = jsonArray.getJSONObject(i);
		 		JSONObject jsonObjExt = jsonObjs.optJSONObject("ext");
		 		BeamLocation location = new BeamLocation();
		 		
		 		if (jsonObjExt != null) {
		 			if (jsonObjExt.has("images")) {
		 				for (int imageIndex = 0; imageIndex < jsonObjExt.optJSONArray("images").length(); imageIndex++) {
		 					// Loads each image so a missing file queues its download.
		 					loadImageFromStorage(jsonObjExt.optJSONArray("images").getString(imageIndex));
		 				}
		 			}
		 		}
		 		location.setDict(jsonObjs);
		 		location.setContentId(jsonObjs.optString("content_id"));
		 		location.setContentName(jsonObjs.optString("content_name"));
		 		location.setId(jsonObjs.optString("id"));
		 		location.setName(jsonObjs.optString("name"));
		 		location.setType(jsonObjs.optString("type"));
		 		location.setNotificationMessage(jsonObjs.optString("notification_message"));
		 		if (jsonObjs.has("s3_path")) {
		 			location.setS3Path(jsonObjs.optString("s3_path"));	
		 		} else {
		 			location.setS3Path("");
		 		}
		 		if (jsonObjs.has("notification_dwell")) {
		 			location.setNotificationDwell(jsonObjs.optString("notification_dwell"));	
		 		}
				if (jsonObjs.has("polygon")) {
					// checkGeofenceType reads this tag from the location's dict to choose the
					// polygon test.
					jsonObjs.put("geofenceType", "polygon");
				} else {
					jsonObjs.put("geofenceType", "circle");
				}
		 		Constants.LANDMARKS.put(jsonObjs.optString("id"), location);
		 		locations.add(location);
	 		}

			for (int j = 0; j < locations.size(); j++) { 
				for (int k = 0; k < merchantList.size(); k++) {
	 				// Tags a location with its merchant's category. Example: a location with mid
	 				// "M5" and a merchant with id "M5" in category "C1" gets mcid "C1".
	 				if (locations.get(j).getDict().optString("mid").toString().equals(merchantList.get(k).get("id").toString())) {
	 					locations.get(j).getDict().put("mcid", merchantList.get(k).get("categoryId"));
	 				}
	 			}
			}
			
		 		String userDetailsCache = getSharedPref(context, sharedPref, USER_DETAILS2_KEY);
				// With no cached user details the next profile response is parsed, and a fetch is
				// queued when userData is null or empty.
				if (userDetailsCache.equals("")) {
					isReload = true;
	 				if (userData == null) {
	 					jobManager.addJobInBackground(new TaskQueueBeam(context, "GET", null));
	 				} else {
	 					if (userData.toString().equals("{}")) {
	 						jobManager.addJobInBackground(new TaskQueueBeam(context, "GET", null));
	 					}		
	 				}
			
				} else {
	 				try {
						isReload = false;
	 					// With cached details, they are parsed at once and no reload is pending.
	 					saveUserDetails(userDetailsCache, false);
	 				} catch (Exception e) {
	 					e.printStackTrace();
	 				}	
				}
	 		
		}

		private void saveUserDetails(String result, boolean isForCache) throws JSONException {
			String selectedCategories = getSharedPref(context, sharedPref, SELECTED_CATEGORIES_KEY);
			String selectedMerchants = getSharedPref(context, sharedPref, SELECTED_MERCHANT_KEY);
			
			List<String> merchantIdNew = new ArrayList<String>();
			List<String> merchantIdOld = new ArrayList<String>();
			merchantIdsNew.clear();
			
			for (int a = 0; a < merchantList.size(); a++) {
				// Current merchant ids, trimmed, to compare with the cached list.
				merchantIdNew.add(merchantList.get(a).get("id").trim());
			}
			
			try {
				JSONObject jsonObj = new JSONObject(result);
				JSONObject jsonUserDetails = new JSONObject(jsonObj.getString("userData"));
				userData = Utils.jsonString2Map(jsonUserDetails);
				String cache = getSharedPref(context, sharedPref, "merchantList");
				if (!cache.equals("")) {
					// The cached list is the text of a Java list. Example: "[M1, M2]" loses its
					// brackets, is split on commas and trimmed to M1 and M2.
					List<String> oldMerchantList = new ArrayList<String>(Arrays.asList(cache.replace("[", "").replace("]", "").split(",")));
					for (int a = 0; a < oldMerchantList.size(); a++) {
						merchantIdOld.add(oldMerchantList.get(a).trim());
					}

					// Example: cached M1 and M2 with current M1, M2 and M3 put M3 into
					// merchantIdsNew; with no cached list nothing counts as new.
					if (merchantIdNew.size() > 0) {
						for (int k = 0; k < merchantIdNew.size(); k++) {

							if (!merchantIdOld.contains(merchantIdNew.get(k).toString())) {
								merchantIdsNew.add(merchantIdNew.get(k).toString());
							}
						}
					}
				}
				// Check if there are categories that the user already selected
				if (userData.containsKey("selectedCategories")) {
					/** sync userDetails and merchant list **/
					String newMerchant = "";

					// merchantIdsNew holds the ids that the cached list lacked.
					for (int index = 0; index < merchantIdsNew.size(); index++) {
						// Builds a suffix with a leading comma. Example: new id M3 gives ",M3", so
						// selectedMerchants "M1" becomes "M1,M3".
						newMerchant = newMerchant + "," + merchantIdsNew.get(index).toString();
					}

					// For cached details (isForCache false) with any locally saved selection,
					// local selections win; otherwise the server's values are used.
					if (!isForCache && (!selectedCategories.trim().equals("") || !selectedMerchants.trim().equals(""))) {
						userData.put("selectedCategories", selectedCategories);
						userData.put("selectedMerchants", selectedMerchants + newMerchant);
					} else {
						// Check if there are categories that the user already selected from the web server
						if (jsonUserDetails.getString("selectedCategories") != null && jsonUserDetails.getString("selectedMerchants") != null) {
							// save selected merchants from the web if there is new added merchant
							userData.put("selectedCategories", jsonUserDetails.getString("selectedCategories"));
							userData.put("selectedMerchants", jsonUserDetails.getString("selectedMerchants") + newMerchant);
						}
					}
				}

				// Stored as the list's text, such as "[M1, M2, M3]", for the next comparison.
				new CacheDataAsync(merchantIdNew.toString(), "merchantList").execute(null, null, null);
				if (jsonObj.has(ALL_CATEGORIES_KEY)) {
					setSharedPref(context, sharedPref, ALL_CATEGORIES_KEY, jsonObj.getString(ALL_CATEGORIES_KEY));
					// The category and merchant lists are rebuilt only when the response carries
					// allCategories.
					updateSelectedMerchant(userData, isForCache, false);
				} 

			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		
		private void updateSelectedMerchant(HashMap<String, String> userDetail, boolean isForCache, boolean isForSave) throws JSONException {
			/*  sync to server the new userData */
			if (merchantIdsNew.size() > 0) {
				// New merchants were appended to the selection, so the updated profile is posted.
				jobManager.addJobInBackground(new TaskQueueBeam(context, "UPDATE_PROFILE", userDetail));
			}
			
			if (userDetail.containsKey("selectedCategories")) {
				
				// A new map is assigned, so a map returned earlier by getMerchantsbyCategory keeps
				// its old contents.
				merchantsByCategory = new HashMap<String, ArrayList<HashMap<String, String>>>();
				ArrayList<HashMap<String, String>> categoryMerchants = new ArrayList<HashMap<String,String>>();
				String[] categories = userDetail.get("selectedCategories").split(",");
				String[] merchant = userDetail.get("selectedMerchants").split(",");
		 		
		 		JSONArray jsonArrayMerchantCategories = new JSONArray(getSharedPref(context, sharedPref, ALL_CATEGORIES_KEY));
		 		merchantCategories.clear();
		 		merchants.clear();
		 		for (int categoryIndex = 0; categoryIndex < jsonArrayMerchantCategories.length(); categoryIndex++) {
					JSONObject jsonObjMerchant = jsonArrayMerchantCategories.getJSONObject(categoryIndex);
					HashMap<String, String> merchantCategory = new HashMap<String, String>();
					merchantCategory.put("name", jsonObjMerchant.getString("name"));
					merchantCategory.put("id", jsonObjMerchant.getString("_id"));
					
					// A category ends up "true" when its id matches any selected entry, because a
					// true flag is kept once set; otherwise it is "false".
					for (int c = 0; c < categories.length; c++) {
						if (jsonObjMerchant.getString("_id").equals(categories[c])) {
							merchantCategory.put("isSelected", "true");
						} else {
							if (merchantCategory.containsKey("isSelected")) {
								if (merchantCategory.get("isSelected").equals("true")) {
									merchantCategory.put("isSelected", "true");
								} else {
									merchantCategory.put("isSelected", "false");
								}
							} else {
								merchantCategory.put("isSelected", "false");
							}
						}
					}
					
	 				merchantCategories.add(merchantCategory);
	 				categoryMerchants = new ArrayList<HashMap<String,String>>();
	 				JSONArray jsonArrayMerchants = new JSONArray(jsonObjMerchant.getString("merchants"));
		 			for (int merchantIndex = 0; merchantIndex < jsonArrayMerchants.length(); merchantIndex++) {
		 				JSONObject jsonObjMerchantByCategory = jsonArrayMerchants.getJSONObject(merchantIndex);
		 				HashMap<String, String> merchantByCategory = new HashMap<String, String>();
		 				merchantByCategory.put("categoryId", jsonObjMerchant.getString("_id"));
		 				merchantByCategory.put("id", jsonObjMerchantByCategory.getString("_id"));
		 				merchantByCategory.put("name", jsonObjMerchantByCategory.getString("name"));
		 				
		 				
		 				// Compare arrays
						for (int n = 0; n < merchant.length; n++) {
							if (jsonObjMerchantByCategory.getString("_id").equals(merchant[n])) {
								merchantByCategory.put("isSelected", "true");
							} else {
								if (merchantByCategory.containsKey("isSelected")) {
									if (merchantByCategory.get("isSelected").equals("true")) {
										merchantByCategory.put("isSelected", "true");
									} else {
										merchantByCategory.put("isSelected", "false");
									}
								} else {
									merchantByCategory.put("isSelected", "false");
								}
							}
						}
		 				merchants.add(merchantByCategory);
		 				categoryMerchants.add(merchantByCategory);
		 				// Each category maps to its own merchant list; merchants holds those of
		 				// every category.
		 				merchantsByCategory.put(merchantCategories.get(categoryIndex).get("id"), categoryMerchants);
		 			}
		 			
		 			
		 		}
		 		
		 		// isForCache is passed as isDisplay, so only non-cache calls, or an activation,
		 		// replace merchantMenu.
		 		getAllSelectedMerchant(categories, merchant, isForCache);	
			}
		}


		private void getAllSelectedMerchant(String[] categories, String[] merchant, boolean isDisplay) {
			ArrayList<HashMap<String, String>> allSelectedMerchant = new ArrayList<HashMap<String, String>>();
			for (int listIndex = 0; listIndex < merchantList.size(); listIndex++) {
				
				// Compare arrays
				for (int catIndex = 0; catIndex < categories.length; catIndex++) {
					
					// Union of merchants in a selected category and merchants selected by id;
					// duplicates are removed below.
					if (merchantList.get(listIndex).get("categoryId").equals(categories[catIndex])) {
						allSelectedMerchant.add(merchantList.get(listIndex));
					}
				}
				
				for (int merchantIndex = 0; merchantIndex < merchant.length; merchantIndex++) {
					if (merchantList.get(listIndex).get("id").equals(merchant[merchantIndex])) {
						allSelectedMerchant.add(merchantList.get(listIndex));
					}
				}
			}
			if (isActivationCalled) {
				merchantMenu = removeDuplicates(allSelectedMerchant);
				isActivationCalled = false;
			} else {
				if (!isDisplay) {
					// Resets the GPS check index together with the new selection.
					triggeredLocationIndex = 0;
				    merchantMenu = removeDuplicates(allSelectedMerchant);
				}
			}
		}
		
		public static Integer getCacheCount() {
			int cacheContentSize = 0;
			if (sharedPref != null) {
				Map<String, ?> allEntries = sharedPref.getAll();
				for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
					if (entry.getKey().length() > 10)
						if (entry.getKey().substring(0, 10).equals("/contents/") || entry.getKey().substring(0, 11).equals("merchantId/")) {
							cacheContentSize = cacheContentSize + 1;
						}
				}
			}
			return cacheContentSize;
		}

		private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Connected only when an active network exists and reports connected.
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				return true;
			} else {
				return false;
			}
		}
		
	public static void clearCache() {
		Map<String, ?> keys = sharedPref.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			if (entry.getKey().length() > 10)
				if (entry.getKey().substring(0, 10).equals("/contents/") || entry.getKey().substring(0, 11).equals("merchantId/")) {
					// Removes cached content and menus; other prefs such as sync and user data
					// stay.
					sharedPref.edit().remove(entry.getKey()).commit();
				}
		}
		// Clearing the last content lets the next content be delivered even if it equals the
		// previous one.
		sharedPref.edit().remove(LAST_CONTENT_KEY).commit();
	}
	
	public ArrayList<BeamLocation> getAllBeamLocations() {
		return locations;
	}
	
	private static class DownloadBitmapIntelle extends AsyncTask<String, Void, Bitmap> {
		private String url;

		/**
		 * merchantId is accepted but not kept.
		 */
		public DownloadBitmapIntelle(String url, String merchantId) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap bitmap = null;
		    try {
		        InputStream in = new URL(url).openStream();
		        bitmap = BitmapFactory.decodeStream(in);
		    } catch (Exception e) {
		        e.printStackTrace();
		        Log.e("BeamSDK", "Download failed: " + e.toString());
		        return null;
		    }
		    return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Stores the icon only when its URL has the icon base prefix; the file name is the
				// rest of the URL.
				if (url.contains("http://icons.cdn.example/sf_icon/")) {
					storeImage(result, url.replace("http://icons.cdn.example/sf_icon/", ""), "intelle");
				}
			}
		}
	}

	// Stores the bitmap as PNG in the image or icon cache folder
		private static void storeImage(Bitmap image, String id, String appName) {
			File pictureFile;
			// The appName chooses the image folder or the icon folder.
			if (appName.equals("byahero")) {
				pictureFile = getOutputMediaFile(id);
			} else {
				pictureFile = getOutputMediaFileForIntelle(id);
			}
			
			// Null means the folder could not be made or the name resolved outside it, and nothing
			// is written.
			if (pictureFile == null) {
				return;
			}
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				// PNG is lossless, so the quality value 90 has no effect.
				image.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	// this method saves icon byahero for caching
		private static File getOutputMediaFile(String id) {
		    File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
		            + "/Android/data/" + "com.zennerel.byahero" + "/images");
		    if (!mediaStorageDir.exists()) {
		        // Returns null when the folder cannot be created.
		        if (!mediaStorageDir.mkdirs()) {
		            return null;
		        }
		    }
		    // Create a media file name
		    String mImageName = id + ".png";
		    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
		    // An id such as "../x" resolves outside the folder and gives null.
		    if (!isInsideDirectory(mediaStorageDir, mediaFile)) {
		        return null;
		    }
		    return mediaFile;
		}

	// Tells whether the file resolves to a location inside the given folder
		private static boolean isInsideDirectory(File dir, File file) {
			try {
				// The trailing separator stops a sibling folder such as "images2" from passing a
				// prefix test against "images".
				String base = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		
	// this method saves merchant icon from Intelle for caching
	private static File getOutputMediaFileForIntelle(String id) {
	    File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
	            + "/Android/data/" + "com.zennerel.intelle" + "/icons");
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            return null;
	        }
	    }
	    // Create a media file name
	    String mImageName = id + ".png";
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
	    if (!isInsideDirectory(mediaStorageDir, mediaFile)) {
	        return null;
	    }
	    return mediaFile;
	}

	// Loads the cached image by its id, queueing a download if it is missing
		public static Bitmap loadImageFromStorage(String imageId) {
			Bitmap bitmap = null;
			try {
				File f = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + "com.zennerel.byahero"
						+ "/images", imageId + ".png");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and height; a 400x400 file becomes 200x200.
				options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
			} catch (Exception e) {
				// Any failure, including a missing file, queues a "download" job for the id and
				// returns null.
				jobManager.addJobInBackground(new TaskQueue(context, "download", imageId));
				e.printStackTrace();
				return null;
			}
			return bitmap;
		}
		
		public static Bitmap loadIconFromStorage(String merchantId, String icon) {
			Bitmap bitmap = null;
			try {
				File f;
				// The file name is the icon string with the base URL prefix removed, plus ".png".
				if (icon.contains("http://icons.cdn.example/sf_icon/")) {
					f = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + "com.zennerel.intelle"
							+ "/icons", icon.replace("http://icons.cdn.example/sf_icon/", "") + ".png");
				} else {
					f = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + "com.zennerel.intelle"
							+ "/icons", icon.replace("http://icons.cdn.example/sf_icon/", "") + ".png");
				}
		        
				bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				// Only a missing file starts a download; the icon is not returned on this call.
				new DownloadBitmapIntelle(icon, merchantId).execute("");
				e.printStackTrace();
				return null;
			}
			return bitmap;
		}

		private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
			// Spherical law of cosines; the unit argument is ignored and the result is in
			// kilometres.
			double theta = lon1 - lon2;
			double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
			dist = Math.acos(dist);
			dist = rad2deg(dist);
			// Degrees of arc times 60 gives nautical miles, times 1.1515 statute miles, then times
			// 1.609344 kilometres; one degree is about 111.19 km.
			dist = dist * 60 * 1.1515;
			dist =  dist * 1.609344;
			return (dist);
		}

	    private static double deg2rad(double deg) {
		    return (deg * Math.PI / 180.0);
	    }
	 
		private static double rad2deg(double rad) {
		    return (rad * 180.0 / Math.PI);
		}

/** ======= BEACON ======= **/
		private void startScanning() {
			// Skipped when the beacon manager reports Bluetooth LE unavailable.
			if (BeaconManager.getInstanceForApplication(context).checkAvailability()) {
				try {
					beaconManager.bind(this);
					beaconManager.startRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					// On failure the service is still bound, so onBeaconServiceConnect still
					// installs the range notifier.
					beaconManager.bind(this);
					Log.d(TAG, e.toString());
				} catch (Exception e) {
					beaconManager.bind(this);
					Log.d(TAG, e.toString());
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onBeaconServiceConnect() {
			// The notifier receives each scan's beacons, about every 6 seconds with the 3 s scan
			// and 3 s pause.
			beaconManager.setRangeNotifier(new RangeNotifier() {
				@Override
				public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
					if (beacons.size() > 0) {
						ArrayList<Beacon> beaconListFound = getRankedBeacons(beacons);
						
						// triggeredBeaconIndex is advanced by checkNextLocation to try the
						// next-nearest beacon. The list is ranked nearest first, so index 0 is the
						// closest beacon; a scan with fewer beacons starts again from it.
						if (triggeredBeaconIndex >= beaconListFound.size()) {
							triggeredBeaconIndex = 0;
						}
						// Major and minor of the chosen beacon identify its location below.
						Beacon nearestBeacon = beaconListFound.get(triggeredBeaconIndex);
						String currentMajor = nearestBeacon.getId2().toString();
						String currentMinor = nearestBeacon.getId3().toString();
						if (locations.size() > 0) {
							BeamLocation nearestBeaconDetail = new BeamLocation();
							for (int i = 0; i < beaconListFound.size(); i++) {
								for (int n = 0; n < locations.size(); n++) {
	
									if (locations.get(n).getType().equals("indoor")) {
										// Indoor locations have their distance reset to 0 on every
										// pass.
										locations.get(n).setDistance(0.0);
										if (beaconListFound.get(i).getId2().toString().equals(locations.get(n).getDict().optString("major").toString())
												&& beaconListFound.get(i).getId3().toString().equals(locations.get(n).getDict().optString("minor").toString())) {
	
											// Every ranged beacon that matches an indoor location
											// adds it once.
											if (!beaconTriggered.contains(locations.get(n))) {
												beaconTriggered.add(locations.get(n));
											}
										}
									}
	
									// The location matching the chosen beacon's major and minor is
									// picked whatever its type; with several matches the last one
									// wins.
									if (locations.get(n).getDict().optString("major").toString().equals(currentMajor) && locations.get(n).getDict().optString("minor").toString().equals(currentMinor)) {
										nearestBeaconDetail = locations.get(n); 
									}
								}
							}
	
							// Republishes the hit list only when the beacon count differs from the
							// stored count.
							if (beaconSize != beacons.size()) { /** check if new beacon is added **/
								startBeamListener();
							}
							if (nearestBeaconDetail.getId() != null) {
	
								// Skips the fixed content id and the location whose content is
								// already loaded.
								if (!nearestBeaconDetail.getContentId().equals("53edac1121b4093b0c88159d") && !nearestBeaconDetail.getId().equals(lastLoadedLocation)) {
									checkMerchantIfSelected(nearestBeaconDetail, "beacon", nearestBeacon.getDistance(), beacons.size());
								}
							}
						}
						
						if (isBeaconSizeNull) {
							// Refreshed only until a beacon rejection has happened.
							beaconSize = beacons.size();
						}
					} else {
						// An empty scan clears beacon hits, which makes GPS locations eligible
						// again.
						beaconSize = 0;
						beaconTriggered.clear();
					}
				}
			});
		}
		
/** ======= GEOFENCE ======= **/
private ArrayList<Geofence> mGeofenceList = new ArrayList<Geofence>();
	private PendingIntent mGeofencePendingIntent;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * The list holds locations reported as entered; it is added to gpsTriggered, then one GPS
	 * location is checked when no beacons are counted.
	 */
	public void checkGeofenceType(ArrayList<BeamLocation> beamLocation) {
		if (beamLocation.size() > 0) {
			try {
				
				for (int i = 0; i < beamLocation.size(); i++) {
					if (beamLocation.get(i).getDict().optString("geofenceType").equals("polygon")) {
						JSONArray polyArray = new JSONArray(beamLocation.get(i).getDict().optString("polygon"));
						LatLng[] latLong = new LatLng[polyArray.length()];
						for (int n = 0; n < polyArray.length(); n++) {
							// Each vertex is a [latitude, longitude] pair. Example: [[1.0, 2.0],
							// [1.0, 3.0], [2.0, 3.0]] gives three points.
							latLong[n] = new LatLng(polyArray.getJSONArray(n).getDouble(0), polyArray.getJSONArray(n).getDouble(1));
						}
						// Without any fix, polygon locations are not added.
						if (lastGeoLocation != null) {
							boolean isPointInRegion = GeofenceTrigger.isPointInPolygon(lastGeoLocation.getLatitude(),
									lastGeoLocation.getLongitude(), latLong);

							if (isPointInRegion) {
								
								if (!gpsTriggered.contains(beamLocation.get(i))) {
									gpsTriggered.add(beamLocation.get(i));
								}
							}
						}
					
					} else {
						if (!gpsTriggered.contains(beamLocation.get(i))) {
							gpsTriggered.add(beamLocation.get(i));
						}
					}
					
				}
				// A GPS location is checked only when no beacons are counted, starting with the
				// first triggered one; checkNextLocation advances the index past rejected ones.
				if (beaconSize==0 && triggeredLocationIndex < gpsTriggered.size()){
					checkMerchantIfSelected(gpsTriggered.get(triggeredLocationIndex), "gps",0.0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The listener gets the updated list even when the input was empty or parsing failed.
		startBeamListener();
	}
	
		private void validateLocation(BeamLocation location) {
			try {
				ArrayList<JSONObject> scheduledContents = new ArrayList<JSONObject>();
				// A location with a "schedule" array takes content from the entries active now;
				// when several are active the last one wins.
				if (!location.getDict().optString("schedule").equals("")) {
					JSONArray scheduledArray = new JSONArray(location.getDict().optString("schedule"));
					
					for (int i = 0; i < scheduledArray.length(); i++) {
						JSONObject scheduleObj = scheduledArray.getJSONObject(i);
							JSONObject schedule = new JSONObject();
							schedule.put("notifDwell", scheduleObj.optString("notification_dwell"));
							schedule.put("contentId", scheduleObj.optString("content_id"));
							schedule.put("s3Path", scheduleObj.optString("s3_path"));
							schedule.put("start", scheduleObj.optString("start"));
							schedule.put("contentName", scheduleObj.optString("content_name"));
							schedule.put("end", scheduleObj.optString("end"));
							schedule.put("notificationMessage", scheduleObj.optString("notification_message"));
							
							scheduledContents.add(schedule);
					}

					for (int i = 0; i < scheduledContents.size(); i++) {
						if (isScheduled(scheduledContents.get(i).getString("start"), scheduledContents.get(i).getString("end"))) {
							location.setS3Path(scheduledContents.get(i).getString("s3Path"));
							location.setContentId(scheduledContents.get(i).getString("contentId"));
							location.setContentName(scheduledContents.get(i).getString("contentName"));
							location.setNotificationMessage(scheduledContents.get(i).getString("notificationMessage"));
						}
					}
				}
				
				// Unless the content is the fixed id, content is loaded and the dwell timer
				// restarts from zero.
				if (!location.getContentId().equals("53edac1121b4093b0c88159d")) {
					getContentFound(location);
					timeInMilliseconds = 0L;
					dwellTime = "0";
					startTime = SystemClock.uptimeMillis();
					// The runnable reposts itself with no delay, so it runs repeatedly on this
					// thread's Looper until sendDwellTime removes it.
					customHandler.postDelayed(startDwellTime, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private static boolean isScheduled(String start, String end) {
			String utcTime;
			try {
				// Now is formatted and parsed back so it has the same second precision as start
				// and end.
				utcTime = dateFormatter.format(new Date());
				Date dateStart = dateFormatter.parse(start);
				Date dateEnd = dateFormatter.parse(end);
				Date now = dateFormatter.parse(utcTime);
				// Strictly inside the window. Example: start 10:00 and end 12:00 give true at
				// 11:00 and false at exactly 10:00; a parse failure gives false.
				if (now.after(dateStart) && now.before(dateEnd)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		private void checkMerchantIfSelected(BeamLocation nearestBeaconDetail, String type, Double distance, int beacons) {
			boolean isSuccess = false;
			// optString returns "" instead of null for a missing key, so this test passes for
			// every location.
			if (nearestBeaconDetail.getDict().optString("mcid") != null) {
				ArrayList<String> selectedMerchant = new ArrayList<String>();
				// Builds the ids of the user's selected merchants; a location passes only if its
				// "mid" is one of them.
				for (HashMap<String, String> merchant : removeDuplicates(merchantMenu)) {
					selectedMerchant.add(merchant.get("id").toString());
				}
				
				if (selectedMerchant.contains(nearestBeaconDetail.getDict().optString("mid"))) {
					if (type.equals("beacon")) {
						// The measured beacon distance must not exceed the location's accuracy.
						// Example: accuracy "5" and distance 3.2 pass; a missing accuracy makes
						// Double.valueOf throw.
						if (Double.valueOf(nearestBeaconDetail.getDict().optString("accuracy")) >= distance) {
							isSuccess = true;
							validateLocation(nearestBeaconDetail);	
						}
						
					} else {
						// GPS locations have no distance check.
						validateLocation(nearestBeaconDetail);
						isSuccess = true;
					}
				}
				
				if (!isSuccess) {
					// A rejection moves on to the next location of the same kind.
					checkNextLocation(type);
				}
			}
		}
		
		private void checkNextLocation(String type) {
			if (type.equals("gps")) {
				if (gpsTriggered.size() > 0) {
					
					// Example with three GPS hits: index 0 rejected moves to 1 and retries after 2
					// s; index 1 rejected moves to 2, and the retry is skipped because 2 is the
					// last index.
					if (gpsTriggered.size() > triggeredLocationIndex + 1) {
						triggeredLocationIndex = triggeredLocationIndex + 1; 
					} else {
						triggeredLocationIndex = 0;
					} 
					
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer cancels itself, ending its thread after this single run.
							timer.cancel();
							if (gpsTriggered.size() > 0) {

								if (beaconSize == 0 ) {
									if (triggeredLocationIndex != gpsTriggered.size()-1) {
										checkMerchantIfSelected(gpsTriggered.get(triggeredLocationIndex), "gps", 0.0, 0);	
									}
									
								}
							}
						}
					}, 2000);
					
				}
			}
			
			if (type.equals("beacon")) {
				if (beaconTriggered.size() > 0) {
					// From here on the ranging callback stops refreshing beaconSize.
					isBeaconSizeNull = false;
					// When the beacon list is used up, beaconSize and the beacon index are reset, and
					// the delayed retry then runs with beaconSize 0.
					if (beaconSize > triggeredBeaconIndex + 1) {
						triggeredBeaconIndex = triggeredBeaconIndex + 1; 
					} else {
						beaconSize = 0;
						triggeredBeaconIndex = 0;
					} 
					
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							if (!beaconTriggered.isEmpty()) {
								if (beaconSize == 0) {
									// Retries only while beaconSize is 0 and
									// triggeredLocationIndex is not the last index of
									// beaconTriggered; the retry uses the stored distance of
									// beaconTriggered at the beacon index.
									if (triggeredLocationIndex != beaconTriggered.size()-1) {
										checkMerchantIfSelected(beaconTriggered.get(triggeredBeaconIndex), "beacon", beaconTriggered.get(triggeredBeaconIndex).getDistance(), 0);	
									}
									
								} else {
									// A non-zero count is zeroed, so the next retry condition can
									// hold.
									beaconSize = 0;
								}	
							}
						}
					}, 2000);
				}	
			}
		}

	// Runnable for dwell time
		private Runnable startDwellTime = new Runnable() {
			public void run() {
				timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
				int secs = (int) (timeInMilliseconds / 1000);
				int mins = secs / 60;
				secs = secs % 60;
				int milliseconds = (int) (timeInMilliseconds % 1000);
				// Example: 83456 ms gives secs 83, mins 1, secs 23, milliseconds 456, so 23 + 60 =
				// 83 and "83.456".
				dwellTime = String.valueOf(secs + (mins * 60)) + "." + String.format("%03d", milliseconds);
				customHandler.postDelayed(this, 0);
			}
		};
	
	// Sends dwell time to server
		private void sendDwellTime(String dwellTime, String locationId, String contentId) {
			// The server reply is ignored in the API_MODE_SEND_DWELL_TIME case.
			webAPIAsync = new WebAPIAsyntask(WebAPI.API_MODE_SEND_DWELL_TIME, context, this, WebService.apiRequestSendDwellTime(context, dwellTime, locationId, contentId));
			webAPIAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

	// Notifies BeamListener that it is exited on a specific region
		public void sendDwellTime(ArrayList<BeamLocation> locations, Context context) {
			// The list must not be empty, since get(0) runs here outside the try; only the first
			// location is reported as out of range.
			if (WebAPI.beamListener != null) WebAPI.beamListener.outOfRange(locations.get(0));
			try {	
				gpsTriggered.remove(locations.get(0)); // Delete location on the list if geofence is exited
				for (BeamLocation location : locations) {
					
					gpsTriggered.remove(location);  // Delete location on the list if geofence is exited
					
					// When the exited location is the loaded one, the timer stops and its dwell is
					// queued with the content id shown there.
					if (location.getId().equals(lastLoadedLocation)) {
						customHandler.removeCallbacks(startDwellTime);
						jobManager.addJobInBackground(new TaskQueueBeam(context, "DWELL_TIME", null,lastLoadedLocation, contentDisplayedId, dwellTime));
					}
				}
				
			} catch (Exception e) {
				
			}
			// The listener gets the reduced hit list.
			startBeamListener();
		}

	// Gets the content and send info to BeamListener
		private void getContentFound(BeamLocation foundNearestDetail) {
			// Update current location
			currentLocationId = foundNearestDetail.getId();
			String lastContentDisplayedId = "";
			this.foundNearestDetail = foundNearestDetail;

			// Start callBack to pass multiple locations
			if (WebAPI.beamListener != null) WebAPI.beamListener.inRange(foundNearestDetail);
			
			/**
			 * A new location has to be detected 4 times in a row before its content is displayed.
			 * If a different location is detected, the counter is restarted.
			**/
			
			// Check if current location is same as last location displayed
			if (lastLocationId.equals("")) {
				
				if (foundNearestDetail.getS3Path()!=null &&  !foundNearestDetail.getS3Path().toString().equals("")){
					s3Path = foundNearestDetail.getS3Path().toString();
				} 

				locationContentId = foundNearestDetail.getContentId().toString();
				lastLoadedLocation = foundNearestDetail.getId().toString(); // NOTE: Last triggered locationId
				contentDisplayedId = foundNearestDetail.getContentId().toString(); // NOTE: Last contentId displayed
				
				// If yes, checks the cache if it exist, if not it will request to server
				String cacheContent = getSharedPref(context, sharedPref, foundNearestDetail.getS3Path().toString());

				if (cacheContent.equals("")) {	
					
					if (!foundNearestDetail.getS3Path().toString().equals("")) {
						getS3Content(foundNearestDetail.getS3Path().toString());
					} else {
						getRegionContent(foundNearestDetail.getContentId().toString());
					}
				} else {
					// Cached content is delivered only when it differs from the last content, and
					// then the trigger is sent.
					if (!getLastContent().equals(cacheContent)) {
						// Cache content exist
						if (WebAPI.beamListener != null) WebAPI.beamListener.InRangeContentLoaded(foundNearestDetail, cacheContent);
						requestTriggerLocation(lastLoadedLocation);
					} 
					s3Path = "";
					setSharedPref(context, sharedPref, LAST_CONTENT_KEY, cacheContent);
				}
				
				lastLocationId = currentLocationId;

				lastContentDisplayedId = getSharedPref(context, sharedPref, LAST_CONTENT_ID_KEY);
				
				// The first load notifies only when the content id differs from the last one
				// stored.
				if (!lastContentDisplayedId.equals(foundNearestDetail.getContentId())) {
					createNotification(foundNearestDetail.getNotificationMessage(), foundNearestDetail.getNotificationMessage());
				}
				
				setSharedPref(context, sharedPref, LAST_CONTENT_ID_KEY, foundNearestDetail.getContentId().toString());
			}

			// Checks if there is a new location found
			if (currentLocationId.equals(lastLocationId)) {
				
				newLocationDetected = "";
				counter = 0;
			} else {
				// Starts counting if location is varied 
				// Checks if empty then store the newly detected id
				if (newLocationDetected.equals("")) {
					newLocationDetected = currentLocationId;
					counter = counter + 1;
				} else {
					// Check if the newly detected location is current
					if (currentLocationId.equals(newLocationDetected)) {
						counter = counter + 1;
					} else {
						counter = 0;
						newLocationDetected = currentLocationId;
						counter = counter + 1;
					}
				}
			}
			
			// Same loading steps as the first load, but the notification is shown without
			// comparing content ids.
			if (counter == 4) {
				
				locationContentId = foundNearestDetail.getContentId().toString();
				if (foundNearestDetail.getS3Path()!=null &&  !foundNearestDetail.getS3Path().toString().equals("")){
					s3Path = foundNearestDetail.getS3Path().toString();
				} 
				newLocationDetected = "";
				counter = 0;
				
				lastLocationId = currentLocationId;
				lastLoadedLocation = foundNearestDetail.getId().toString(); // NOTE: Last locationId triggered
				contentDisplayedId = foundNearestDetail.getContentId().toString(); // NOTE: Current contentId displayed
				setSharedPref(context, sharedPref, LAST_CONTENT_ID_KEY, foundNearestDetail.getContentId().toString());
				// If yes, checks the cache if it exist, if not it will request to server
				String cacheContent = getSharedPref(context, sharedPref, foundNearestDetail.getS3Path().toString());

				if (cacheContent.equals("")) {	

					if (!foundNearestDetail.getS3Path().toString().equals("")) {
						getS3Content(foundNearestDetail.getS3Path().toString());
					} else {
						getRegionContent(foundNearestDetail.getContentId().toString());
					}
				} else {
					if (!getLastContent().equals(cacheContent)) {
						// Cache content exist
						if (WebAPI.beamListener != null) WebAPI.beamListener.InRangeContentLoaded(foundNearestDetail, cacheContent);
						requestTriggerLocation(lastLoadedLocation);
					} 
					s3Path = "";
					setSharedPref(context, sharedPref, LAST_CONTENT_KEY, cacheContent);
				}
				
				lastContentDisplayedId = getSharedPref(context, sharedPref, LAST_CONTENT_ID_KEY);
				createNotification(foundNearestDetail.getNotificationMessage(), foundNearestDetail.getNotificationMessage());
			}
		}

		/**
		 * Reconnecting fires onConnected, which rebuilds the geofences. With no client built, the
		 * else branch builds one and connects it.
		 */
		private void disconnectConnect() {
		    // Reconnecting makes onConnected rebuild geofences from the current landmarks and last
		    // fix.
		    if (mGoogleApiClient != null) {
			    mGoogleApiClient.disconnect();
			    mGoogleApiClient.connect();
		    } else {
				buildGoogleApiClient();
				mGoogleApiClient.connect();
		    } 
		}

		private static void createNotification(String title, String msg) {

			// Nothing is shown for an empty message or before a context exists.
			if (!msg.equals("") && context != null) {
				Intent resultIntent = null;	
				if (activity != null) {
					resultIntent= new Intent(context, activity.getClass());
				} else {
					resultIntent= new Intent(context, context.getClass());
				}
				
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The request code is the current time cast to int, so each notification gets its
				// own PendingIntent.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, 0);
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.app_logo)
					.setAutoCancel(true)
					.setContentText(msg)
					.setContentTitle(title)
					.setContentIntent(resultPendingIntent);
				
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(alarmSound);

				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotifyMgr.notify(msg, 0, mBuilder.build());
			}
		}
	
	private boolean isDeviceLocked() {
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input.
		if (myKM.inKeyguardRestrictedInputMode()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sorts all beacons based on distance
	 * 
	 * @param beacons
	 * @return ArrayList<Beacon>
	 */
	public ArrayList<Beacon> getRankedBeacons(Collection<Beacon> beacons) {
		ArrayList<Beacon> valid_beacons = new ArrayList<Beacon>();
		 
		for (Beacon iBeacon : beacons) {
			valid_beacons.add(iBeacon);
		}
		  
		Collections.sort(valid_beacons, new Comparator<Beacon>() {		    
			@Override
			public int compare(Beacon iBeacon1, Beacon iBeacon2) {
				// Ascending by estimated distance, nearest first; the input collection is copied,
				// not reordered.
				return Double.compare(iBeacon1.getDistance(), iBeacon2.getDistance());
			}
			  
		});
		
		return valid_beacons;
	}
/* (non-Javadoc)
 * @see org.altbeacon.beacon.BeaconConsumer#getApplicationContext()
 */
	@Override
	public Context getApplicationContext() {
		// Needs context, which only the two-argument constructor sets.
		return context.getApplicationContext();
	}
	
	@Override
	public void unbindService(ServiceConnection connection) {
		
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		// Binding goes through the stored context; unbindService above does nothing.
		return context.bindService(intent, connection, mode);
	}

	/** ======= GEOFENCE ======= **/
	
			// Builds the GoogleApiClient
			protected synchronized void buildGoogleApiClient() {
				// Built only once per instance, with this object as connection and failure
				// listener.
				if (mGoogleApiClient == null) {
					mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
				}
			}
		
	// MonitorGeofence
		private void createGeofences() {
			mGeofenceList.clear();
			
			// Previously registered geofences are removed before the new set is added.
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
			try {
				ArrayList<BeamLocation> locs = new ArrayList<BeamLocation>();
				for (Map.Entry<String, BeamLocation> entry : Constants.LANDMARKS.entrySet()) {
					BeamLocation entryNew = entry.getValue();
					// Distance from the last fix in km; without a fix or coordinates it is 0, so
					// those landmarks sort first.
					if (lastGeoLocation != null && entryNew.getDict().has("lat")) {
						entryNew.setDistance(distance(lastGeoLocation.getLatitude(), lastGeoLocation.getLongitude(), Double.valueOf(entryNew.getDict().optString("lat")), Double.valueOf(entryNew.getDict().optString("long")), "K"));
					} else {
						entryNew.setDistance(0.0);
					}
					locs.add(entryNew);
				}

				// Sorts by distance from the last known location
				Collections.sort(locs, new Comparator<BeamLocation>() {
					public int compare(BeamLocation o1, BeamLocation o2) {
						return Double.valueOf(o1.getDistance()).compareTo(o2.getDistance());
					}
				});

				for (BeamLocation entry : locs) {
					// At most 90 geofences, taken nearest first.
					if (mGeofenceList.size() < 90) {
						// Builds a circular geofence for each landmark with coordinates and a non-zero radius
						if (entry.getDict().has("lat") && (Float.valueOf(entry.getDict().optString("accuracy").toString()) != 0 )) {
							mGeofenceList.add(new Geofence.Builder().setRequestId(entry.getId())
								.setExpirationDuration(Constants.GEOFENCE_EXPIRATION_IN_MILLISECONDS).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
								.setCircularRegion(Double.valueOf(entry.getDict().optString("lat")), Double.valueOf(entry.getDict().optString("long")), Float.valueOf(entry.getDict().optString("accuracy").toString()))
								.build());
						}
					}
				}

				LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored. Also specifies how the geofence notifications are initially triggered.
		 */
		private GeofencingRequest getGeofencingRequest() {
			try {
				GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
				
				// Triggers an enter notification when the geofence is added and the device is already inside it.
				builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
				
				// Add the geofences to be monitored by geofencing service.
				builder.addGeofences(mGeofenceList);
				
				// Return a GeofencingRequest.
				return builder.build();
			} catch (Exception e) {
				// Returns null when building fails, for example when the geofence list is empty.
				return null;
			}
		}
		
		/**
		 * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
		 * current list of geofences.
		 * 
		 * @return A PendingIntent for the IntentService that handles geofence transitions.
		 */
		private PendingIntent getGeofencePendingIntent() {
			try {
				// Reuse the PendingIntent if we already have it.
				if (mGeofencePendingIntent != null) {
					return mGeofencePendingIntent;
				}
				
				Intent intent = new Intent(context, GeofenceTriggeredListener.class);
				// Request code 0 with the same intent yields a matching PendingIntent, and
				// FLAG_UPDATE_CURRENT updates its extras.
				return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
			// Every connection, including each reconnect from disconnectConnect, rebuilds the
			// geofences.
			createGeofences();
		}
		
		@Override
		public void onConnectionSuspended(int cause) {
		}
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}
	
	/**
	 * Finds and returns the location with the given id
	 * 
	 * @param id location id
	 */
		public static BeamLocation findLocationById(String id) {
			try {
				for (BeamLocation loc : locations) {
					// Linear search by id; returns null when no location matches.
					if (loc.getId().equals(id)) {
						return loc;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	/** ======= GPS Location ======= **/
		private static Location lastGeoLocation;
		
		@Override
		public void onLocationChanged(Location location) {
			if (lastGeoLocation != null) {
				// Fixes within 30 m of the stored one are ignored, so slow drift is measured from
				// the stored point; a larger move stores the new fix and rebuilds geofences.
				if (lastGeoLocation.distanceTo(location) > 30) {
					disconnectConnect();
					lastGeoLocation = location;
				}
			} else {
				lastGeoLocation = location;
				
				// The first fix is saved to prefs unless its latitude is exactly 0; later fixes
				// are not saved here.
				if (lastGeoLocation.getLatitude()!=0){
					setSharedPref(context, sharedPref, LAST_KNOWN_LATITUDE, lastGeoLocation.getLatitude()+"");
					setSharedPref(context, sharedPref, LAST_KNOWN_LONGITUDE, lastGeoLocation.getLongitude()+"");
				}
				
				disconnectConnect();
			}
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			// Rebuilds geofences when a provider comes back.
			disconnectConnect();
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Drops GPS hits and republishes, leaving only beacon hits.
			gpsTriggered.clear();
			startBeamListener();
		}

}
