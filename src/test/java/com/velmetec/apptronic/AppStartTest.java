/*
 * Checks a first start against the server: the home tab and its page, the configuration and tab
 * icons stored in the database, the request for the configuration of the app's language, and that
 * the radio reaches the playing state.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velmetec.apptronic.util.DBUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final AppRunner app = new AppRunner();

	@Test
	public void startShowsTheHomeTabFromTheStoredConfiguration() throws Exception {
		AppActivity activity = app.start();

		assertEquals("Home", app.title());
		assertEquals(View.VISIBLE, app.view("HeaderBarBack_RelativeLayout").getVisibility());
		assertEquals("http://localhost:8765/pages/home.html", shadowOf(app.appView(1)).getLastLoadedUrl());
		// the configuration was stored, and the tab icons were copied from the assets
		DBUtil db = activity.getDBUtil();
		// 5076 is the id that also appears in the requested configuration path.
		assertEquals(5076, ((Configuration) db.readDBObject("config")).getId());
		assertNotNull(db.readDBBlob("button/49"));
		assertNotNull(db.readDBBlob("stream/13"));
		// the app asked its server for the configuration of its language
		assertTrue(app.server.getRequests().contains("/apptronic/5076/config/android/1.2/en/config.xml"));
		// Playback begins without any tap, so the test only waits for the player.
		AppRunner.waitFor("radio", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING);
	}
}
