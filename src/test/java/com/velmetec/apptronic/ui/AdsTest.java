/*
 * Tests the ad layer: a banner whose HTML runs in a web view with a script bridge named "ad",
 * preroll videos read from VAST XML before a stream plays, a splash ad dialog, and the AdManager
 * that builds ad URLs and reads their answers. Steps that a device would perform by itself are
 * carried out here by hand, such as calling the bridge, reporting 100 percent progress, creating
 * surfaces and reporting video sizes. Files under stubs/server/www are read, edited and served in
 * place of the originals through temp files made by vast(). Each test sets the activity itself, so
 * the helpers work only after app.start or launch, and @Before gives every media source an 8000 ms
 * length.
 */
package com.velmetec.apptronic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.bellemex.widget.AdManager;
import com.bellemex.widget.BellemexWebView;
import com.thoughtworks.xstream.XStream;
import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.AppRunner;
import com.velmetec.apptronic.vast.TrackingEvent;
import com.velmetec.apptronic.vast.Vast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Rule
	public final AppRunner app = new AppRunner();
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		// the device's media player knows every media it is given
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(8000, 0));
	}

	private LiquidAd banner() {
		// The banner is read from the activity's private field "bellemexView", and the helpers
		// below go through it.
		return ReflectionHelpers.getField(activity, "bellemexView");
	}

	private BellemexWebView adPage() {
		// The page held in "nextWebView", the one being loaded to show next.
		return ReflectionHelpers.getField(banner(), "nextWebView");
	}

	private boolean expanded() {
		// Reads the private "expanded" flag of the banner's ad state.
		return ReflectionHelpers.getField(banner().getAdState(), "expanded");
	}

	private List<String> requests(String prefix) {
		return app.server.getRequests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
	}

	/** the object that the ad page's script calls as "ad" */
	private static LiquidAd.AdBridge bridge(BellemexWebView page) {
		return (LiquidAd.AdBridge) shadowOf(page).getJavascriptInterface("ad");
	}

	/** waits until the banner's page is loaded and plays its script: ad.onLoad() */
	private BellemexWebView loadBanner() {
		// Waits for a page whose loaded HTML contains "ad.onLoad()", then makes that call itself,
		// since Robolectric runs no script.
		AppRunner.waitFor("banner page", 10000, () -> adPage() != null && shadowOf(adPage()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(adPage()).getLastLoadDataWithBaseURL().data.contains("ad.onLoad()"));
		BellemexWebView page = adPage();
		bridge(page).onLoad();
		// A null animation means that the page's show animation has ended.
		AppRunner.waitFor("banner shown", 10000, () -> page.getVisibility() == View.VISIBLE && page.getAnimation() == null);
		return page;
	}

	@Test
	public void theBannerOfATabLoadsExpandsCollapsesAndCloses() throws Exception {
		activity = app.start();
		BellemexWebView page = loadBanner();
		// The banner sits in the same parent as the first tab's web view.
		assertEquals(app.appView(1).getParent(), banner().getParent());
		activity.triggerLog();
		AppRunner.waitFor("impression", 10000, () -> requests("/logging/ad.php?event=impression&uid=" + activity.getAppnetId()
				+ "&adid=1315&type=button&zone=test-button-1").size() == 1);

		// expand(252) must set the page height to 252 and collapse(48) must set it to 48, with the
		// flag following each change.
		banner().expand(252);
		AppRunner.waitFor("expanded", 5000, () -> expanded());
		assertEquals(252, page.getLayoutParams().height);
		banner().collapse(48);
		AppRunner.waitFor("collapsed", 5000, () -> !expanded());
		assertEquals(48, page.getLayoutParams().height);

		// A link in the ad page opens through an intent and is logged as a click event.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8765/pages/advertiser.html");
		Intent click = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://localhost:8765/pages/advertiser.html", click.getDataString());
		activity.triggerLog();
		AppRunner.waitFor("click", 10000, () -> requests("/logging/ad.php?event=click").size() == 1);
		// an address that no app opens leaves the ad page as it is
		shadowOf(activity.getApplication()).checkActivities(true);
		// Nothing is asserted here: the test passes if the missing activity causes no exception.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nosuchapp://offer");

		// the page's script closes the ad, on the script's own thread
		Thread script = new Thread(() -> bridge(page).close());
		script.start();
		script.join();
		AppRunner.waitFor("closed", 5000, () -> page.getVisibility() == View.GONE);
	}

	@Test
	public void theBannerGoesOutAfterItsShowTimeAndFollowsTheTabs() {
		activity = app.start();
		BellemexWebView page = loadBanner();
		// the show timer runs out
		assertNotNull(ReflectionHelpers.getField(banner(), "timer"));
		// audio that the ad names but does not have plays nothing and holds nothing up
		ReflectionHelpers.callInstanceMethod(banner(), "playAudio", ReflectionHelpers.ClassParameter.from(String.class, "nosuch"),
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		assertFalse(banner().getAdState().isAudioPlaying());
		assertFalse(activity.getUiState().isAdLoading());
		// Calling the timer task directly ends the show time; the page goes out and the timer
		// field stays set.
		banner().onExecuteTimerTask();
		AppRunner.waitFor("out", 5000, () -> page.getVisibility() == View.GONE);
		assertNotNull(ReflectionHelpers.getField(banner(), "timer"));

		app.tap(app.tab(3));
		AppRunner.waitFor("news page", 5000, () -> shadowOf(app.appView(3)).getLastLoadedUrl() != null);
		AppRunner.finishPage(app.appView(3), "News");
		// On the news tab the banner is detached, and on the radio tab it moves into
		// StreamSelectLayout.
		AppRunner.waitFor("news tab", 5000, () -> banner().getParent() == null);
		app.tap(app.tab(2));
		AppRunner.waitFor("radio tab", 5000, () -> banner().getParent() == app.view("StreamSelectLayout"));
	}

	/** chooses the cover of the stream with a preroll; the stream opens over the network after the ad request has started, as on a device */
	private void choosePrerollStream() {
		// The server holds its answers until release, so the stream cannot open before the preroll
		// request has begun.
		app.server.hold();
		app.choose(1);
		AppRunner.waitFor("preroll request", 10000, () -> banner().getAdState().isPrerollLoading());
		app.server.release();
	}

	/** chooses the cover of the stream with a preroll, and plays the ad page's load */
	private void loadPreroll() {
		choosePrerollStream();
		AppRunner.waitFor("preroll page", 10000, () -> banner().getAdState().isPrerollLoading() && adPage() != null
				&& shadowOf(adPage()).getLastLoadDataWithBaseURL() != null);
		// Reporting 100 percent progress tells the ad that the page has finished loading.
		shadowOf(adPage()).getWebChromeClient().onProgressChanged(adPage(), 100);
	}

	/** waits until the condition holds, making the ad's surface as the device does */
	private void waitWithAdSurface(String what, BooleanSupplier condition) {
		SurfaceView adView = (SurfaceView) app.view("AdView");
		// the device makes the ad's surface once it shows
		AppRunner.waitFor(what, 10000, () -> {
			// The surface is created by hand on each poll once the ad view shows, possibly more
			// than once.
			if (adView.getVisibility() == View.VISIBLE)
				activity.surfaceCreated(adView.getHolder());
			return condition.getAsBoolean();
		});
	}

	/** chooses the cover of the stream with a preroll, and plays the ad page's part until its video plays */
	private MediaPlayer startPreroll() {
		loadPreroll();
		waitWithAdSurface("preroll video", () -> {
			MediaPlayer player = ReflectionHelpers.getField(banner(), "mediaPlayer");
			return player != null && player.isPlaying();
		});
		return ReflectionHelpers.getField(banner(), "mediaPlayer");
	}

	@Test
	public void aPrerollWhoseVideoCannotPlayGivesWayToTheStream() throws Exception {
		// Robolectric throws this IOException for any player given the unplayable.mp4 source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/vast/unplayable.mp4"), new IOException("unplayable"));
		String inline = new String(Files.readAllBytes(Paths.get("stubs/server/www/vast/inline.xml")), "UTF-8");
		// The served inline VAST is changed to point at that file.
		app.server.replace("/vast/inline.xml", vast(inline.replace("/vast/preroll.mp4", "/vast/unplayable.mp4")));
		activity = app.start();
		// the banner's page shows, as its script tells, so its time limit ends no other ad
		loadBanner();
		app.showRadio();
		loadPreroll();
		// The preroll must stop loading and give way, and stream 12 must then play.
		waitWithAdSurface("no preroll", () -> !banner().getAdState().isPrerollLoading());
		AppRunner.waitFor("stream", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == 12);
		assertFalse(banner().getAdState().isPrerollPlaying());
	}

	@Test
	public void aPrerollPlaysBeforeItsStreamAndIsTracked() throws Exception {
		// a wrapper without creatives, and a media file's URL padded in CDATA
		String wrapper = new String(Files.readAllBytes(Paths.get("stubs/server/www/smartclip-wrapper.xml")), "UTF-8");
		String inline = new String(Files.readAllBytes(Paths.get("stubs/server/www/vast/inline.xml")), "UTF-8");
		// With (?s), .* also crosses newlines, so the whole Creatives block is removed from the
		// wrapper.
		app.server.replace("/smartclip-wrapper.xml", vast(wrapper.replaceAll("(?s)<Creatives>.*</Creatives>", "")));
		// The URL is wrapped in CDATA with spaces and newlines around it; the player must still
		// receive the trimmed URL.
		app.server.replace("/vast/inline.xml", vast(inline.replace("http://localhost:8765/vast/preroll.mp4", "\n  <![CDATA[ http://localhost:8765/vast/preroll.mp4 ]]>\n")));
		activity = app.start();
		app.showRadio();
		MediaPlayer player = startPreroll();
		assertTrue(requests("/smartclip-wrapper.xml").size() >= 1 && requests("/vast/inline.xml").size() >= 1);
		assertEquals(DataSource.toDataSource("http://localhost:8765/vast/preroll.mp4"), shadowOf(player).getDataSource());

		// Reporting the video size shows the ad layout; the counter then shows a single digit from
		// 1 to 8, the seconds left of the 8000 ms video.
		banner().onVideoSizeChanged(player, 320, 240);
		AppRunner.waitFor("ad layout", 5000, () -> app.view("AdLayout").getVisibility() == View.VISIBLE);
		AppRunner.waitFor("seconds left", 5000, () -> ((TextView) app.view("AdCounter")).getText().toString().matches("[1-8]"));
		// the stream waits, and the screen turns with the device
		assertTrue(ReflectionHelpers.<Boolean>getField(app.streamService, "volumeFaded"));
		AppActivity.AppOrientationListener orientation = ReflectionHelpers.getField(activity, "orientationListener");
		orientation.onOrientationChanged(270);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		orientation.onOrientationChanged(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// complete is tracked once the video ends; each event before it must then have been
		// tracked exactly once, with the event name as the failure message.
		AppRunner.waitFor("the end", 20000, () -> requests("/vast/track?event=complete").size() == 1);
		for (String event : new String[] { "impression", "wrapperImpression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile" })
			assertEquals(event, 1, requests("/vast/track?event=" + event).size());
		// Once the ad is over the layout becomes INVISIBLE, not GONE.
		AppRunner.waitFor("ad hidden", 5000, () -> app.view("AdLayout").getVisibility() == View.INVISIBLE);
		AppRunner.waitFor("stream", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == 12);
	}

	private int prerollRows() {
		Cursor cursor = activity.getDBUtil().getDb().rawQuery("SELECT COUNT(*) FROM prerolls", null);
		cursor.moveToNext();
		int rows = cursor.getInt(0);
		cursor.close();
		return rows;
	}

	@Test
	public void theNextPrerollPlaysFromTheCachedFileAndCanBeClosed() {
		activity = app.start();
		app.showRadio();
		startPreroll();
		// A row in prerolls marks the downloaded file; it is 30000 bytes long and sits in a
		// directory named app_preroll, as Context.getDir names it.
		AppRunner.waitFor("the preroll cached", 30000, () -> prerollRows() == 1);
		File cached = activity.getPrerollFile(URI.create("http://localhost:8765/vast/preroll.mp4"));
		assertEquals(30000, cached.length());
		assertEquals("preroll", cached.getParentFile().getName().replace("app_", ""));

		app.tap(app.view("Stop_Button"));
		AppRunner.waitFor("stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
		MediaPlayer player = startPreroll();
		// The second preroll plays from the cached file: its source is not the URL, and the mp4
		// was requested only once.
		assertNotEquals(DataSource.toDataSource("http://localhost:8765/vast/preroll.mp4"), shadowOf(player).getDataSource());
		assertEquals(1, requests("/vast/preroll.mp4").size());

		// Closing the ad hides its layout, tracks a close event and lets stream 12 play.
		app.tap(app.view("AdClose"));
		AppRunner.waitFor("ad closed", 5000, () -> app.view("AdLayout").getVisibility() == View.INVISIBLE);
		AppRunner.waitFor("close tracked", 10000, () -> requests("/vast/track?event=close").size() == 1);
		AppRunner.waitFor("stream", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == 12);
	}

	@Test
	public void theSplashAdShowsOverTheSplashAndTheAppGoesOn() throws Exception {
		// the test plays the ad page's load at its own pace, so the splash time must not run out before it
		activity = app.launch(created -> ReflectionHelpers.<Timer>getField(created, "splashProgressTimer").cancel());
		SplashAd splash = ReflectionHelpers.getField(activity, "splashAdView");
		BellemexWebView page = ReflectionHelpers.getField(splash, "webView");
		AppRunner.waitFor("splash ad page", 5000, () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		AppRunner.waitFor("splash ad", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// By the time the tabs are shown, the splash ad dialog must have closed.
		app.waitForTab();
		AppRunner.waitFor("splash ad closed", 5000, () -> !dialog.isShowing());

		// with a zone that has no ad, the app goes on after the splash time
		String config = new String(Files.readAllBytes(Paths.get("stubs/server/www/updates/config-en.xml")), "UTF-8")
				.replace("<ad>bellemex://test-button-1</ad>\n  </splash>", "<ad>bellemex://test-no-ad</ad>\n  </splash>");
		File noAd = File.createTempFile("config-", ".xml");
		Files.write(noAd.toPath(), config.getBytes("UTF-8"));
		app.server.replace("/apptronic/5076/config/android/1.2/en/config.xml", noAd);
		// The app is started once more so that it reads the changed config, and the fresh runner
		// then launches with the no-ad zone.
		app.controller.pause().stop().destroy();
		app.start();
		app.controller.pause().stop().destroy();
		AppRunner again = new AppRunner(app.server);
		activity = again.launch();
		assertEquals(URI.create("bellemex://test-no-ad"), ((SplashAd) ReflectionHelpers.getField(activity, "splashAdView")).getSid());
		again.waitForTab();
		// The app must have gone on only after at least 4000 ms of splash time, and no new dialog
		// may have appeared.
		assertTrue(System.currentTimeMillis() - ReflectionHelpers.<Long>getField(activity, "splashTime") >= 4000);
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	private File vast(String text) throws IOException {
		// A temp file for the server to serve in place of a document.
		File file = File.createTempFile("vast-", ".xml");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** chooses the stream with a preroll and waits until its preroll request has asked for the expected document and ended */
	private void playsWithoutPreroll(String expected) {
		// Requests counted before, so only new requests for the document count.
		int before = requests(expected).size();
		choosePrerollStream();
		AppRunner.waitFor(expected, 10000, () -> requests(expected).size() > before);
		AppRunner.waitFor("no preroll", 10000, () -> !banner().getAdState().isPrerollLoading());
		AppRunner.waitFor("stream", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == 12);
		assertFalse(banner().getAdState().isPrerollPlaying());
		assertNotEquals(View.VISIBLE, app.view("AdLayout").getVisibility());
		app.tap(app.view("Stop_Button"));
		AppRunner.waitFor("stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
	}

	@Test
	public void anEmptyWrapperAVastWithoutMediaOrTooManyWrappersGiveNoPreroll() throws Exception {
		String wrapper = new String(Files.readAllBytes(Paths.get("stubs/server/www/smartclip-wrapper.xml")), "UTF-8");
		String inline = new String(Files.readAllBytes(Paths.get("stubs/server/www/vast/inline.xml")), "UTF-8");
		// The wrapper's inline URL is emptied, so the inline document is never requested.
		app.server.replace("/smartclip-wrapper.xml", vast(wrapper.replace("http://localhost:8765/vast/inline.xml", "")));
		activity = app.start();
		app.showRadio();
		playsWithoutPreroll("/smartclip-wrapper.xml");
		assertEquals(0, requests("/vast/inline.xml").size());

		app.server.replace("/smartclip-wrapper.xml", new File("stubs/server/www/smartclip-wrapper.xml"));
		// An inline document with no media files gives no preroll.
		app.server.replace("/vast/inline.xml", vast(inline.replaceAll("(?s)<MediaFiles>.*</MediaFiles>", "<MediaFiles/>")));
		playsWithoutPreroll("/vast/inline.xml");

		// a wrapper that names itself is followed twice at most
		int before = requests("/smartclip-wrapper.xml").size();
		// The wrapper now points at itself; at most 4 new wrapper requests are allowed, and the
		// video must never be fetched.
		app.server.replace("/smartclip-wrapper.xml", vast(wrapper.replace("/vast/inline.xml", "/smartclip-wrapper.xml")));
		playsWithoutPreroll("/smartclip-wrapper.xml");
		assertTrue(requests("/smartclip-wrapper.xml").size() - before <= 4);
		assertEquals(0, requests("/vast/preroll.mp4").size());
	}

	@Test
	public void vastDocumentsAreReadByTheirConverters() {
		activity = app.start();
		XStream xstream = ReflectionHelpers.getField(banner(), "xstream");
		// The duration 01:02:03.500 reads as 1 * 3600 + 2 * 60 + 3 = 3723 seconds, with the
		// fraction dropped; the space in the tracking URL must be encoded as %20, the media URL
		// must be trimmed, and AdContext must come from the AdServer extension, giving "ctx"
		// rather than "other".
		Vast vast = (Vast) xstream.fromXML("<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>S</AdSystem>"
				+ "<Creatives><Creative><Linear><Duration>01:02:03.500</Duration><TrackingEvents>"
				+ "<Tracking event=\"start\">http://localhost:8765/vast/track?event=a b</Tracking><Tracking event=\"midpoint\"> </Tracking>"
				+ "</TrackingEvents><MediaFiles><MediaFile type=\"video/mp4\">\n  http://localhost:8765/vast/preroll.mp4\n</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives><Extensions><Extension type=\"AdServer\"><AdContext>ctx</AdContext></Extension>"
				+ "<Extension type=\"Other\"><AdContext>other</AdContext></Extension></Extensions></InLine></Ad></VAST>");
		Vast.Ad.InLine inLine = vast.getAds().get(0).getInLine();
		Vast.Ad.InLine.Creative.Linear linear = inLine.getCreatives().get(0).getLinear();
		assertEquals(3723, linear.getDuration());
		assertEquals(TrackingEvent.Event.START, linear.getTrackingEvents().get(0).getEvent());
		assertEquals("/vast/track?event=a%20b", linear.getTrackingEvents().get(0).getURI().getRawPath() + "?" + linear.getTrackingEvents().get(0).getURI().getRawQuery());
		// a blank URL gives an event with neither a name nor a URL
		assertNull(linear.getTrackingEvents().get(1).getEvent());
		assertNull(linear.getTrackingEvents().get(1).getURI());
		assertEquals("video/mp4", linear.getMediaFiles().get(0).getType());
		assertEquals(URI.create("http://localhost:8765/vast/preroll.mp4"), linear.getMediaFiles().get(0).getUri());
		assertEquals("ctx", inLine.getExtensions().getExtension("AdContext"));
	}

	@Test
	public void theSdkMarkersOfAnAdAreRewritten() throws Exception {
		activity = app.start();
		loadBanner();
		LiquidAd ad = banner();
		// The markers become ad.expand(300), ad.collapse(48) and ad.close(); "300px" becomes the
		// maximum height 300, *APPID* becomes 5076, and closable="NO" becomes false.
		handle(ad, "<script>/*SDK Expand height:\"300px\"*/ /*SDK Collapse*/ /*SDK Close*/</script>"
				+ "<!-- preroll url=\"http://localhost:8765/vast/*APPID*.xml\" closable=\"NO\" -->");
		String html = ReflectionHelpers.getField(ad, "html");
		assertTrue(html, html.contains("ad.expand(300); ad.collapse(48); ad.close();"));
		assertEquals(300, (int) ReflectionHelpers.<Integer>getField(ad, "maxAdHeight"));
		assertEquals(URI.create("http://localhost:8765/vast/5076.xml"), adPage().getPrerollURI());
		assertFalse(ReflectionHelpers.<Boolean>getField(ad, "closable"));

		// With 5076 in the blacklist, the ad is dropped and its HTML is null.
		handle(ad, "<!-- preroll url=\"http://localhost:8765/vast/inline.xml\" blacklist=\"17,5076\" -->");
		assertNull(ReflectionHelpers.getField(ad, "html"));
	}

	private static void handle(LiquidAd ad, String code) throws Exception {
		// A minimal ok answer carrying an ad id, the ad's code, a show time and an update
		// frequency, passed to the private handle method.
		JSONObject response = new JSONObject().put("status", "ok").put("adId", "9").put("code", code).put("showTime", 30).put("updateFrequency", 90);
		ReflectionHelpers.callInstanceMethod(ad, "handle", ReflectionHelpers.ClassParameter.from(JSONObject.class, response));
	}

	@Test
	public void theAdManagerComposesAdUrlsAndReadsItsAnswers() throws Exception {
		activity = app.start();
		AdManager manager = AdManager.getInstance(activity);
		// A test- zone URL is returned unchanged; any other zone becomes an https engine URL with
		// sid set to the zone name and the capabilities kept at the end.
		assertEquals(URI.create("bellemex://test-button-1?capabilities=0"), manager.createAdUrl(URI.create("bellemex://test-button-1?capabilities=0")));
		String url = manager.createAdUrl(URI.create("bellemex://zone-7?capabilities=17")).toString();
		assertTrue(url, url.startsWith("https://engine.bellemex.com/map/engine/sdk?sid=zone-7&coordinates=&ver=2.2&mode=0&uuid="));
		assertTrue(url, url.endsWith("&capabilities=17"));
		// A null zone gives a null URL.
		assertNull(manager.createAdUrl(null));

		// Only an "ok" status gives an object; noad and error give null, as does a request to the
		// no-ad zone.
		assertNotNull(answer(manager, "{\"status\":\"ok\",\"code\":\"x\"}"));
		assertNull(answer(manager, "{\"status\":\"noad\"}"));
		assertNull(answer(manager, "{\"status\":\"error\",\"errorText\":\"bad zone\"}"));
		assertNull(manager.requestAd(URI.create("bellemex://test-no-ad")));
	}

	private static JSONObject answer(AdManager manager, String response) {
		return ReflectionHelpers.callInstanceMethod(manager, "createJSONObject", ReflectionHelpers.ClassParameter.from(String.class, response));
	}
}
