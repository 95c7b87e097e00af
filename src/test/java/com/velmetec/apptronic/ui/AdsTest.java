package com.velmetec.apptronic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.bellemex.widget.BellemexWebView;
import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.AppRunner;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private ServerStandIn server;
	private AppRunner app;
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		server = ServerStandIn.start();
		app = new AppRunner(server);
		// the device's media player knows every media it is given
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private LiquidAd banner() {
		return ReflectionHelpers.getField(activity, "bellemexView");
	}

	private BellemexWebView adPage() {
		return ReflectionHelpers.getField(banner(), "nextWebView");
	}

	private boolean expanded() {
		return ReflectionHelpers.getField(banner().getAdState(), "expanded");
	}

	private List<String> requests(String prefix) {
		return server.getRequests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
	}

	/** waits until the banner's page is loaded and plays its script: ad.onLoad() */
	private BellemexWebView loadBanner() {
		AppRunner.waitFor("banner page", 10000, () -> adPage() != null && shadowOf(adPage()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(adPage()).getLastLoadDataWithBaseURL().data.contains("ad.onLoad()"));
		BellemexWebView page = adPage();
		banner().onLoad();
		AppRunner.waitFor("banner shown", 10000, () -> page.getVisibility() == View.VISIBLE && page.getAnimation() == null);
		return page;
	}

	@Test
	public void theBannerOfATabLoadsExpandsCollapsesAndCloses() {
		activity = app.start();
		BellemexWebView page = loadBanner();
		assertEquals(app.appView(1).getParent(), banner().getParent());
		activity.triggerLog();
		AppRunner.waitFor("impression", 10000, () -> requests("/logging/ad.php?event=impression&uid=" + activity.getAppnetId()
				+ "&adid=1315&type=button&zone=test-button-1").size() == 1);

		banner().expand(252);
		AppRunner.waitFor("expanded", 5000, () -> expanded());
		assertEquals(252, page.getLayoutParams().height);
		banner().collapse(48);
		AppRunner.waitFor("collapsed", 5000, () -> !expanded());
		assertEquals(48, page.getLayoutParams().height);

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8765/pages/advertiser.html");
		Intent click = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://localhost:8765/pages/advertiser.html", click.getDataString());
		activity.triggerLog();
		AppRunner.waitFor("click", 10000, () -> requests("/logging/ad.php?event=click").size() == 1);

		banner().close();
		AppRunner.waitFor("closed", 5000, () -> page.getVisibility() == View.GONE);
	}

	@Test
	public void theBannerGoesOutAfterItsShowTimeAndFollowsTheTabs() {
		activity = app.start();
		BellemexWebView page = loadBanner();
		// the show timer runs out
		assertNotNull(ReflectionHelpers.getField(banner(), "timer"));
		banner().onExecuteTimerTask();
		AppRunner.waitFor("out", 5000, () -> page.getVisibility() == View.GONE);
		assertNotNull(ReflectionHelpers.getField(banner(), "timer"));

		app.tap(app.tab(3));
		AppRunner.waitFor("news page", 5000, () -> shadowOf(app.appView(3)).getLastLoadedUrl() != null);
		AppRunner.finishPage(app.appView(3), "News");
		AppRunner.waitFor("news tab", 5000, () -> banner().getParent() == null);
		app.tap(app.tab(2));
		AppRunner.waitFor("radio tab", 5000, () -> banner().getParent() == app.view("StreamSelectLayout"));
	}
}
