/*
 * Simulates geofence events and GPS fixes to test entering and leaving a polygon location. A
 * transition Intent is handed straight to a GeofenceTriggeredListener built by Robolectric, and
 * the recorded inRanges list shows whether the SDK accepted it. An entry counts only when the last
 * fix lies inside the polygon; it then loads content, posts a trigger and a notification, and the
 * exit reports dwell time. Other tests reuse these helpers.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import ph.zennerel.model.BeamLocation;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamGeofenceTest {

	/**
	 * Location Services starts the listener with the transition, as the stand-in's Intent carries it.
	 * Its lifecycle is called directly: Robolectric's controller would idle the main looper, which
	 * BeamSDK's dwell timer keeps busy while a location is shown.
	 */
	public static void geofence(Intent event) {
		GeofenceTriggeredListener service = Robolectric.buildIntentService(GeofenceTriggeredListener.class, event).get();
		// onCreate runs before onHandleIntent, the order an IntentService would get.
		service.onCreate();
		service.onHandleIntent(event);
	}

	public static Intent transition(int transition, String... ids) {
		// Puts the transition and location ids under the extras keys GeofencingEvent reads.
		return new Intent(RuntimeEnvironment.getApplication(), GeofenceTriggeredListener.class)
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_IDS, ids);
	}

	static void fix(Context context, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Robolectric hands the simulated fix to listeners registered with the location manager.
		Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@SuppressWarnings("unchecked")
	static String ids(Object[] inRanges) {
		ArrayList<String> ids = new ArrayList<String>();
		for (BeamLocation location : (ArrayList<BeamLocation>) inRanges[1]) {
			ids.add(location.getId());
		}
		return ids.toString();
	}

	@Test
	public void enterExitAndErrorEvents() throws Exception {
		BeamUser user = new BeamUser("0917 555 0401");
		fix(user.activity, 14.5547, 121.0244);
		// Gives the SDK half a second to take the fix before the entry event arrives.
		Host.idleUntil(() -> false, 500);

		geofence(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-mall"));
		assertEquals("the fix lies outside the mall's polygon", "[]", ids(user.listener.last("inRanges")));

		fix(user.activity, 14.5510, 121.0250);
		Host.idleUntil(() -> false, 500);
		geofence(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-mall"));
		assertEquals("[loc-mall]", ids(user.listener.last("inRanges")));
		assertEquals("a place with no beacon", "loc-mall", ((BeamLocation) user.listener.last("inRange")[1]).getId());
		// Content loading and the server trigger happen in the background, so both are awaited
		// together.
		assertTrue(Host.idleUntil(() -> user.listener.has("InRangeContentLoaded") && !user.server.triggers.isEmpty(), 10000));
		assertTrue(((String) user.listener.last("InRangeContentLoaded")[2]).contains("Twenty stalls under one roof"));
		assertEquals(user.uid + " loc-mall", user.server.triggers.get(0));
		NotificationManager notifications = (NotificationManager) user.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(Shadows.shadowOf(notifications).getNotification("Lunch at the food court", 0));
		// A second passes before the exit so the reported dwell is above zero.
		Host.idleUntil(() -> false, 1000);

		geofence(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "loc-mall"));
		assertEquals("loc-mall", ((BeamLocation) user.listener.last("outOfRange")[1]).getId());
		assertEquals("[]", ids(user.listener.last("inRanges")));
		// The dwell record names the location, the content shown there and a positive duration.
		assertTrue(Host.idleUntil(() -> !user.server.dwellTimes.isEmpty(), 10000));
		Map<String, String> dwell = user.server.dwellTimes.get(0);
		assertEquals("loc-mall", dwell.get("location_id"));
		assertEquals("content-mall", dwell.get("content_id"));
		assertTrue(Double.parseDouble(dwell.get("dwell")) > 0);

		// After the exit, a beacon at 200/1 is ranged four times, and the content expected is the
		// one scheduled for it.
		for (int i = 0; i < 4; i++) {
			BeamBeaconTest.range("200", "1");
			Host.idleUntil(() -> false, 300);
		}
		assertTrue("the schedule's content", Host.idleUntil(() -> ((String) user.listener.last("InRangeContentLoaded")[2]).contains("Meal and drink for 199"), 10000));

		// An Intent carrying only an error code makes the SDK log a fixed message under the tag
		// Tag.
		geofence(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, 1000));
		assertEquals("Geofence service is not available now", ShadowLog.getLogsForTag("Tag").get(ShadowLog.getLogsForTag("Tag").size() - 1).msg);
	}
}
