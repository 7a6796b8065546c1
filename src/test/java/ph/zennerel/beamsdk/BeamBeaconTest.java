/*
 * Drives the SDK's beacon ranging by feeding built beacons straight to every RangeNotifier on the
 * app's BeaconManager, then checks which locations it enters. Beacons at an unselected merchant
 * are ignored. The accepted beacon triggers content, a server trigger and a notification, and
 * newer content replaces an older cached version.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.zennerel.hypesdk.app.BeaconScannerApp;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ph.zennerel.model.BeamLocation;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamBeaconTest {

	/** The device ranges beacons (major, minor, ..., nearest first), or none, as AltBeacon reports them to the SDK's RangeNotifier. */
	public static void range(String... majorMinor) {
		List<Beacon> beacons = new ArrayList<Beacon>();
		// Takes arguments two at a time; an odd trailing value is skipped, and no arguments give
		// an empty list, meaning nothing is in range.
		for (int i = 0; i + 1 < majorMinor.length; i += 2) {
			// RSSI drops as i rises (i = 0, 2 gives -60, -62), so earlier pairs look nearer.
			beacons.add(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2(majorMinor[i])
					.setId3(majorMinor[i + 1]).setRssi(-60 - i).setTxPower(-59).build());
		}
		// Every registered notifier gets the same list, as if AltBeacon had ranged it.
		for (RangeNotifier notifier : BeaconScannerApp.getInstance().getBeaconManager().getRangingNotifiers()) {
			notifier.didRangeBeaconsInRegion(beacons, new Region("myRangingUniqueId", null, null, null));
		}
	}

	@Test
	public void beaconAtSelectedMerchantLoadsContentTriggersAndNotifies() throws Exception {
		BeamUser user = new BeamUser("0917 555 0301");
		// Fails early if no notifier is registered, since range would then reach nothing.
		assertFalse(BeaconScannerApp.getInstance().getBeaconManager().getRangingNotifiers().isEmpty());

		range("300", "9", "100", "2");
		range("100", "2", "300", "9");
		range("100", "2");
		Host.idleUntil(() -> false, 1500);
		assertFalse("Book Nook is not selected, nor its next beacon", user.listener.has("inRange"));

		// This beacon maps to loc-cafe-counter, the first ranged location the SDK accepts here.
		range("100", "1");
		assertTrue(Host.idleUntil(() -> user.listener.has("InRangeContentLoaded") && !user.server.triggers.isEmpty(), 10000));
		assertEquals("loc-cafe-counter", ((BeamLocation) user.listener.last("inRange")[1]).getId());
		assertTrue(((String) user.listener.last("InRangeContentLoaded")[2]).contains("Two lattes for one"));
		assertEquals(user.uid + " loc-cafe-counter", user.server.triggers.get(0));
		assertTrue(Host.idleUntil(() -> "200 success".equals(user.beam.getResponseTriggerLocation()), 5000));
		NotificationManager notifications = (NotificationManager) user.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(Shadows.shadowOf(notifications).getNotification("Welcome to Corner Cafe", 0));

		// Plants an older version of the burger content so the refreshed fetch has to replace it.
		user.activity.getSharedPreferences("intelle", 0).edit().putString("/contents/burger_v0", "an older menu").commit();
		// Four sightings, spaced by short waits, are given before the burger content is expected.
		for (int i = 0; i < 4; i++) {
			range("100", "3");
			Host.idleUntil(() -> false, 300);
		}
		assertTrue(Host.idleUntil(() -> ((String) user.listener.last("InRangeContentLoaded")[2]).contains("Cheeseburger 150"), 10000));
		assertTrue(user.activity.getSharedPreferences("intelle", 0).getString("/contents/burger_v1", "").contains("Cheeseburger 150"));
		assertFalse("the older version is dropped", user.activity.getSharedPreferences("intelle", 0).contains("/contents/burger_v0"));
	}
}
