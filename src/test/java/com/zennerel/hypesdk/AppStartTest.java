/*
 * Checks that the application Robolectric starts from the manifest is the BeaconScannerApp
 * instance, with a job manager and a beacon manager in place. It then builds a HypeSDK on a device
 * with Bluetooth LE, an Android id and fine-location permission. After that, BeamSDK's static
 * API_KEY and SESSION must be filled in.
 */
package com.zennerel.hypesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;


import com.zennerel.hypesdk.app.BeaconScannerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.zennerel.beamsdk.BeamSDK;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appFromManifestStartsHypeSDK() {
		Application app = RuntimeEnvironment.getApplication();
		assertSame(BeaconScannerApp.getInstance(), app);
		assertNotNull(BeaconScannerApp.getInstance().getJobManager());
		assertNotNull(BeaconScannerApp.getInstance().getBeaconManager());

		// The device prerequisites are all set before the SDK is built, because the asserts after
		// the constructor read static state that it sets.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new HypeSDK(activity, activity);

		assertEquals("sdk-demo-key", BeamSDK.API_KEY);
		assertNotNull(BeamSDK.SESSION);
	}
}
