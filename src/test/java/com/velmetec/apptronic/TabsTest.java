/*
 * Exercises the tab bar and the web views that hold each tab's page: opening tabs, page titles,
 * the back button, paging of the button bar, rebuilding after the activity stops, and links handed
 * to other apps. AppRunner starts the activity in @Before, and open() taps a tab and waits until
 * its AppView exists and has loaded a URL. Robolectric does not finish pages by itself, so the
 * tests call finishPage and the WebViewClient callbacks themselves, and then wait on visibility
 * and on the title.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velmetec.apptronic.ui.AppView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Rule
	public final AppRunner app = new AppRunner();
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		activity = app.start();
	}

	private AppView open(int tabId) {
		app.tap(app.tab(tabId));
		// A tab's AppView can be null until the tab is opened, so the wait checks that it exists
		// before reading its last loaded URL.
		AppRunner.waitFor("tab " + tabId, 5000, () -> app.appView(tabId) != null && shadowOf(app.appView(tabId)).getLastLoadedUrl() != null);
		return app.appView(tabId);
	}

	@Test
	public void tappingATabShowsItsPageWithItsTitle() {
		AppView news = open(3);
		assertEquals("http://localhost:8765/pages/news.html", shadowOf(news).getLastLoadedUrl());
		// finishPage gives the page its title; the header is expected to show that title once the
		// news view is shown and the home view is hidden.
		AppRunner.finishPage(news, "Today's news");
		AppRunner.waitFor("news page", 5000, () -> ((View) news.getParent()).getVisibility() == View.VISIBLE
				&& ((View) app.appView(1).getParent()).getVisibility() == View.GONE);
		assertEquals("Today's news", app.title());
		// the tapped tab is highlighted, the one before is not
		assertTrue(app.tab(3).getBackground().getAlpha() > 100);
		assertEquals(0, app.tab(1).getBackground().getAlpha());
	}

	@Test
	public void imageTabShowsItsImageFromTheDatabase() {
		app.tap(app.tab(4));
		AppRunner.waitFor("photo", 5000, () -> {
			AppView photo = app.appView(4);
			return photo.getChildAt(0).getVisibility() == View.VISIBLE && ((View) photo.getParent()).getVisibility() == View.VISIBLE;
		});
		ImageView image = (ImageView) app.appView(4).getChildAt(0);
		// The image is taken from the database, not from a URL, so the view loads no URL and the
		// drawable is 320 pixels wide.
		assertEquals(320, image.getDrawable().getIntrinsicWidth());
		assertEquals(null, shadowOf(app.appView(4)).getLastLoadedUrl());
	}

	@Test
	public void infoButtonShowsTheInfoPage() {
		app.tap(app.tab(2));
		AppRunner.waitFor("radio tab", 5000, () -> "Radio".equals(app.title()));
		app.tap(app.view("SpodtronicLink_Button"));
		AppRunner.waitFor("info", 5000, () -> "About".equals(app.title()));
		// The info page opens in the view kept for BUTTON_INFO, with "About" as the title.
		assertEquals("http://localhost:8765/pages/info.html", shadowOf(app.appView(AppActivity.BUTTON_INFO)).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackToTheTabsFirstPage() {
		AppView home = app.appView(1);
		AppRunner.finishPage(home, "Home");
		AppRunner.idle(200);
		View back = app.view("Back_Button");
		// On a tab's first page there is no history, so the back button is hidden.
		assertEquals(View.GONE, back.getVisibility());

		// Calling shouldOverrideUrlLoading directly acts as a tapped link; the client loads it
		// into the same view, which adds a history entry.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "http://localhost:8765/pages/story.html");
		assertEquals("http://localhost:8765/pages/story.html", shadowOf(home).getLastLoadedUrl());
		AppRunner.finishPage(home, "A story");
		AppRunner.waitFor("back button", 5000, () -> back.getVisibility() == View.VISIBLE);
		assertTrue(home.canGoBack());

		app.tap(back);
		// Back must pop the only history entry, leaving nothing to go back to.
		assertFalse(home.canGoBack());
		AppRunner.finishPage(home, "Home");
		AppRunner.waitFor("back button hidden", 5000, () -> back.getVisibility() == View.GONE);
	}

	@Test
	public void navigationButtonsPageTheTabBar() {
		ViewGroup bar = (ViewGroup) app.view("ButtonBar_LinearLayout");
		// The bar holds two pages of buttons, and only the first is visible at start.
		assertEquals(2, bar.getChildCount());
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		assertEquals(View.GONE, bar.getChildAt(1).getVisibility());

		app.tap(app.tab(AppActivity.BUTTON_NAVIGATION_RIGHT_ID));
		assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, bar.getChildAt(1).getVisibility());
		// The second page must hold a view with id 49.
		assertNotNull(bar.getChildAt(1).findViewById(49));

		// The first child of the second page is the left navigation button that brings back the
		// first page.
		View left = ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
		assertEquals(AppActivity.BUTTON_NAVIGATION_LEFT_ID, left.getId());
		app.tap(left);
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
	}

	@Test
	public void leavingAndReturningBuildsTheUiAgainOnTheSameTab() {
		AppView news = open(3);
		AppRunner.finishPage(news, "News");
		// Pausing and stopping tear down the UI: the root is hidden and the tab's AppView is gone.
		app.controller.pause().stop();
		assertEquals(View.GONE, app.view("RootView_RelativeLayout").getVisibility());
		assertEquals(null, app.appView(3));

		// Restarting builds the UI again and reloads the same tab's URL.
		app.controller.restart().start().resume();
		AppRunner.waitFor("news again", 5000, () -> app.appView(3) != null && shadowOf(app.appView(3)).getLastLoadedUrl() != null);
		assertEquals("http://localhost:8765/pages/news.html", shadowOf(app.appView(3)).getLastLoadedUrl());
		AppRunner.waitFor("root shown", 5000, () -> app.view("RootView_RelativeLayout").getVisibility() == View.VISIBLE);

		app.controller.pause().stop().destroy();
		// Destroying the activity must also stop the player.
		AppRunner.waitFor("player stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
	}

	@Test
	public void linksToOtherAppsGoThroughViewIntents() {
		AppView home = app.appView(1);
		// A tel: URL is not loaded in the view but handed on as an ACTION_VIEW intent.
		home.loadUrl("tel:+3581234567");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:+3581234567", call.getDataString());

		AppRunner.waitFor("radio", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING);
		// A download opens an activity for the file's MIME type; the player is muted while it is
		// away and set back to volume 1 once the result comes back.
		shadowOf(home).getDownloadListener().onDownloadStart("http://localhost:8765/files/a.pdf", "", "", "application/pdf", 10);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", download.getType());
		assertEquals(0f, ((com.spoledge.aacdecoder.MultiPlayer) playerOf(app)).getVolume(), 0);
		shadowOf(activity).receiveResult(download, android.app.Activity.RESULT_OK, null);
		assertEquals(1f, ((com.spoledge.aacdecoder.MultiPlayer) playerOf(app)).getVolume(), 0);

		// a link that no app opens is told of, and the app goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves the intent; the app must catch it and show the message instead.
		home.loadUrl("nosuchapp://page");
		AppRunner.idle(100);
		assertEquals("Cannot open nosuchapp://page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageThatFailsToLoadShowsTheError() {
		AppView news = open(3);
		assertTrue(activity.getUiState().isPageLoading());
		// An error code of -2 and its description are joined with a space into the message, and
		// the page-loading flag is cleared at once.
		shadowOf(news).getWebViewClient().onReceivedError(news, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost:8765/pages/news.html");
		assertFalse(activity.getUiState().isPageLoading());
		AppRunner.idle(100);
		assertEquals("-2 net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Package-private so that other tests in the package can read the service's player by
	 * reflection.
	 */
	static Object playerOf(AppRunner app) {
		return org.robolectric.util.ReflectionHelpers.getField(app.streamService, "player");
	}
}
