/*
 * Runs one user through the first sync and through a later change to the sync data. It checks the
 * parsed locations, categories, merchant menu and merchant list, and the three geofences placed
 * around a simulated fix. The test then edits the copied beam-sync.json so that a location id
 * changes and waits for the SDK to pick up the new id. Finally it restores the file and calls
 * getData to bring the old id back.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamStartTest {

	private static File data;

	/** The stand-in serves a copy of the data here, so that the test can change the sync. */
	@BeforeClass
	public static void copyData() throws Exception {
		// StubServers.start reads the "stubs.data" property only when it first creates its
		// servers. This copy and the property must therefore be in place before the first start in
		// the run, or the servers keep serving the default folder.
		data = Files.createTempDirectory("beam-data").toFile();
		// The relative path resolves against the working directory, the same default StubServers
		// uses. Subfolders are skipped, so only the top-level data files are copied.
		for (File file : new File("stubs/server/data").listFiles()) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(data, file.getName()).toPath());
			}
		}
		System.setProperty("stubs.data", data.getPath());
	}

	@Test
	public void syncsLocationsGeofencesAndMerchants() throws Exception {
		BeamUser user = new BeamUser("0917 555 0201");
		BeamSDK beam = user.beam;
		assertEquals(6, beam.getAllBeamLocations().size());
		// These are the two Food merchants, which BeamUser's sign-up selects through the cat-food
		// category.
		assertEquals("[Burger Hut, Corner Cafe]", names(BeamSDK.merchantMenu));
		assertEquals("true", beam.getMerchantCategories().get(0).get("isSelected"));
		assertEquals("false", beam.getMerchantCategories().get(1).get("isSelected"));
		assertEquals(3, beam.getMerchantsbyCategory().get("cat-food").size());
		assertEquals("[Corner Cafe, Burger Hut, Street Cart, Book Nook]", names(beam.getMerchantList()));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(14.5600);
		fix.setLongitude(121.0301);
		// With the device at 14.5600, 121.0301, the test expects exactly three geofences, and
		// "loc-burger-branch" is the first one requested.
		Shadows.shadowOf((LocationManager) user.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertTrue(Host.idleUntil(() -> LocationServices.GeofencingApi.getGeofences().size() == 3, 10000));
		assertEquals("loc-burger-branch", LocationServices.GeofencingApi.getGeofences().get(0).getRequestId());

		File sync = new File(data, "beam-sync.json");
		String original = new String(Files.readAllBytes(sync.toPath()), "UTF-8");
		// The replace matches only the exact text with one space after the colon. If the data file
		// is formatted otherwise, nothing changes and the wait below times out. Any change to the
		// file changes the CRC32 that StubServers serves at /sts/<key>.
		Files.write(sync.toPath(), original.replace("\"id\": \"loc-mall\"", "\"id\": \"loc-mall-2\"").getBytes("UTF-8"));
		Shadows.shadowOf((KeyguardManager) user.activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertTrue(Host.idleUntil(() -> BeamSDK.findLocationById("loc-mall-2") != null, 30000));

		// The original text goes back before getData is called, so the explicit fetch must bring
		// "loc-mall" back.
		Files.write(sync.toPath(), original.getBytes("UTF-8"));
		beam.getData();
		assertTrue(Host.idleUntil(() -> BeamSDK.findLocationById("loc-mall") != null, 15000));
	}

	/**
	 * Lists each merchant's "name" in order, formatted by List.toString, e.g. "[Burger Hut, Corner
	 * Cafe]". A map without a name shows as "null". BeamProfileTest uses this helper too.
	 */
	static String names(java.util.List<java.util.HashMap<String, String>> merchants) {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (java.util.HashMap<String, String> merchant : merchants) {
			names.add(merchant.get("name"));
		}
		return names.toString();
	}
}
