/*
 * Runs ExampleActivity as a Robolectric JUnit test, and main() turns the run's success into exit
 * status 0 or 1. start() waits up to 60 seconds for a finished sync, a promo update and at least
 * one region, then prints the regions and the profile.
 */
package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** Starts ExampleActivity under Robolectric, the host here, with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(ExampleHost.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host.device();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Host.idleUntil(() -> activity.synced && activity.promosUpdated && activity.hypeSDK.getRegions().size() > 0, 60000);
		System.out.println("regions: " + activity.hypeSDK.getRegions());
		System.out.println("activated: " + activity.hypeSDK.isActivated() + ", profile: " + activity.hypeSDK.getProfile());
	}
}
