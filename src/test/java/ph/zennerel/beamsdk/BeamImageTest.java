/*
 * Checks that an ad image and a merchant icon are absent from storage at first and appear once
 * their downloads finish.
 */
package ph.zennerel.beamsdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BeamImageTest {

	@Test
	public void imagesAndIconsAreDownloadedThenLoadedFromStorage() throws Exception {
		new BeamUser("0917 555 0606");
		// Right after activation nothing is stored yet, so the first load returns null.
		assertNull(BeamSDK.loadImageFromStorage("img-ad-coffee"));
		assertTrue(Host.idleUntil(() -> BeamSDK.loadImageFromStorage("img-ad-coffee") != null, 10000));
		assertTrue(Host.idleUntil(() -> BeamSDK.loadIconFromStorage("m-cafe", "http://icons.cdn.example/sf_icon/cafe") != null, 10000));
	}
}
