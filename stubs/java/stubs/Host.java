// Stand-in for the device and the platform that the SDK runs on, for the tests and the example
// under Robolectric: the phone's id, BLE feature, enabled adapter and granted permissions, the
// stand-in servers, and a main looper that keeps running while the SDK works.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;


public final class Host {

	private Host() {
	}

	/** Starts the stand-in servers and sets up the device: its id, BLE, adapter and permissions. */
	public static void device() throws Exception {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// the host app's launcher, which notifications open
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = app.getPackageName();
		info.activityInfo.name = "android.app.Activity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	/**
	 * Runs the main looper, one task at a time (BeamSDK's dwell timer reposts itself at once) while
	 * the clock and the SDK's own threads move on, until the condition holds; false on time-out.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < 200 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
