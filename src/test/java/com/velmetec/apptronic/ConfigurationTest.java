/*
 * Tests how the app gets its configuration. An unchanged one is requested but nothing more is
 * fetched. An updated one is stored with its new images while dropped ones go. An unreadable
 * stored one falls back to the bundled one, the settings page switches the language, and with no
 * server the app closes. Tests that restart build a second AppRunner on the same server and read
 * the database the first run left.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.velmetec.apptronic.util.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	private static final String CONFIG = "/apptronic/5076/config/android/1.2/en/config.xml";
	@Rule
	public final AppRunner app = new AppRunner();

	private List<String> fetched() {
		return fetched(0);
	}

	/**
	 * Only requests under /apptronic/ count, from the index from onwards, so a second start can be
	 * checked apart from the first.
	 */
	private List<String> fetched(int from) {
		List<String> requests = app.server.getRequests();
		return requests.subList(from, requests.size()).stream().filter(r -> r.startsWith("/apptronic/")).collect(Collectors.toList());
	}

	private String tabs() {
		StringBuilder tabs = new StringBuilder();
		AppStart.collectTexts(app.view("ButtonBar_LinearLayout"), tabs);
		return tabs.toString();
	}

	@Test
	public void anUnchangedConfigurationIsNotFetchedAgain() {
		app.start();
		// One request, for the configuration itself: with nothing new, no image is fetched.
		assertEquals(List.of(CONFIG), fetched());
		assertEquals("[Home] [Radio] [News] [Photo] [Map] ", tabs());
	}

	@Test
	public void anUpdatedConfigurationIsFetchedStoredAndShown() throws Exception {
		// From here on, the server answers the configuration path with the updated file.
		app.server.replace(CONFIG, new File("stubs/server/www/updates/config-en.xml"));
		AppActivity activity = app.start();
		DBUtil db = activity.getDBUtil();
		assertEquals("Mon, 02 Sep 2024 08:30:00 GMT", ((Configuration) db.readDBObject("config")).getLastmodified());
		assertTrue(fetched().contains("/apptronic/5076/button/7.png"));
		assertTrue(fetched().contains("/apptronic/5076/splash.png"));
		assertNotNull(db.readDBBlob("button/7"));
		// Images of a button and a stream that the updated configuration no longer has are gone.
		assertNull(db.readDBBlob("button/6"));
		assertNull(db.readDBBlob("stream/18"));
		assertNotNull(db.readDBBlob("stream/17"));
		// The right navigation tab moves the tab bar to its next page.
		app.tap(app.tab(AppActivity.BUTTON_NAVIGATION_RIGHT_ID));
		assertTrue(tabs().contains("[Events]"));
		// The first activity is destroyed before the second start, so two activities do not run at
		// once.
		app.controller.pause().stop().destroy();

		// the next start reads the stored configuration, which the server does not send again
		int before = app.server.getRequests().size();
		AppRunner again = new AppRunner(app.server);
		again.start();
		assertEquals("Mon, 02 Sep 2024 08:30:00 GMT", again.activity.getConfiguration().getLastmodified());
		assertEquals(List.of(CONFIG), fetched(before));
		assertNotNull(again.activity.getConfiguration().getButtonbar().getButtonById(7));
	}

	@Test
	public void aConfigurationWithoutARadioTabStarts() throws Exception {
		// (?s) lets .*? cross line ends, and the lazy match stops at the first </button>, so only
		// the button with id 2 and its trailing whitespace go.
		String config = new String(Files.readAllBytes(Paths.get("stubs/server/www/updates/config-en.xml")), "UTF-8")
				.replaceAll("(?s)<button>\\s*<id>2</id>.*?</button>\\s*", "");
		File noRadio = File.createTempFile("config-", ".xml");
		Files.write(noRadio.toPath(), config.getBytes("UTF-8"));
		app.server.replace(CONFIG, noRadio);
		app.start();
		app.controller.pause().stop().destroy();

		// the next start shows the stored configuration, which has no cover flow
		AppRunner again = new AppRunner(app.server);
		again.start();
		// With the radio tab gone, no cover flow is built and the app keeps running.
		assertNull(again.activity.getCoverFlow());
		assertFalse(again.activity.isFinishing());
		StringBuilder tabs = new StringBuilder();
		AppStart.collectTexts(again.view("ButtonBar_LinearLayout"), tabs);
		assertTrue(tabs.toString(), tabs.toString().startsWith("[Home] [News] "));
	}

	@Test
	public void aStoredConfigurationThatCannotBeReadGivesWayToTheBundledOne() throws Exception {
		// A single byte stored under config cannot be read back as a configuration; the limit -1
		// lets it through.
		new DBUtil(RuntimeEnvironment.getApplication()).writeDBBlob("config", new byte[] { 0 }, -1);
		AppActivity activity = app.start();
		assertEquals(5076, activity.getConfiguration().getId());
		assertEquals("[Home] [Radio] [News] [Photo] [Map] ", tabs());
	}

	@Test
	public void theSettingsPageChangesTheLanguage() throws Exception {
		// the German configuration is no newer than the English one
		app.server.replace(CONFIG, new File("stubs/server/www/updates/config-en.xml"));
		AppActivity activity = app.start();
		app.tap(app.tab(AppActivity.BUTTON_NAVIGATION_RIGHT_ID));
		app.tap(app.tab(49));
		AppRunner.waitFor("settings page", 5000, () -> shadowOf(app.appView(49)).getLastLoadedUrl() != null);
		// The page's script reaches the activity through the interface named appsettings.
		AppActivity.SettingsCallback settings = (AppActivity.SettingsCallback) shadowOf(app.appView(49)).getJavascriptInterface("appsettings");
		assertEquals("en", settings.getLanguage());

		settings.setLanguage("de");
		assertEquals("de", activity.getDBUtil().getSetting("language"));
		// The dictionary holds the German text only once the German configuration has been read.
		AppRunner.waitFor("german configuration", 10000, () -> "Es läuft: ".equals(AppActivity.getDictionary().get("playing")));
		app.waitForTab();
		assertTrue(app.server.getRequests().contains("/apptronic/5076/config/android/1.2/de/config.xml"));
		// the tab bar stays on the page of the settings tab
		assertEquals("[Kontakt] [Einstellungen] ", tabs());
		ViewGroup bar = (ViewGroup) app.view("ButtonBar_LinearLayout");
		// The first child of the bar's second child brings back the first page of tabs, now in
		// German.
		app.tap(((ViewGroup) bar.getChildAt(1)).getChildAt(0));
		assertEquals("[Start] [Radio] [Nachrichten] [Foto] [Karte] ", tabs());
		assertEquals("de", settings.getLanguage());
	}

	@Test
	public void withoutItsServerTheAppShowsTheNetworkErrorAndCloses() {
		// Stopped before launch, so the very first configuration request fails.
		app.server.stop();
		AppActivity activity = app.launch();
		AppRunner.waitFor("the app to close", 20000, activity::isFinishing);
		assertEquals("The network is not available, please try again later.", ShadowToast.getTextOfLatestToast());
	}
}
