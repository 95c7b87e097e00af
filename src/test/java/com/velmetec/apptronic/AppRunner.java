package com.velmetec.apptronic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.CoverFlow;
import com.velmetec.apptronic.ui.CoverFlowAdapter;
import com.velmetec.spodtronic.StreamService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import standin.ServerStandIn;

/**
 * Starts the app as Android would, with Robolectric as its host, and plays the parts of the
 * host that Robolectric leaves out: the bound stream service and the web views' callbacks.
 * As a test's rule it runs the server stand-in around each test.
 */
public class AppRunner extends ExternalResource {
	/**
	 * These are set by launch and read by the tests.
	 */
	public ActivityController<AppActivity> controller;
	public AppActivity activity;
	public StreamService streamService;
	public ServerStandIn server;

	public AppRunner() {
	}

	/**
	 * For a second start within one test. This runner is not a rule, so it neither starts nor
	 * stops the server.
	 */
	public AppRunner(ServerStandIn server) {
		this.server = server;
	}

	@Override
	protected void before() throws Exception {
		server = ServerStandIn.start();
	}

	/** the apps this test started, ended with it so that none of their threads outlives it */
	private static final List<ActivityController<AppActivity>> started = new ArrayList<>();

	@Override
	protected void after() {
		// Apps the test already destroyed are skipped.
		for (ActivityController<AppActivity> app : started)
			if (!app.get().isDestroyed())
				app.pause().stop().destroy();
		started.clear();
		// The apps end before the server stops.
		server.stop();
	}

	public AppActivity launch() {
		return launch(created -> { });
	}

	/** launches the app; created is handed the activity as soon as its onCreate has run */
	public AppActivity launch(Consumer<AppActivity> created) {
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApplication = shadowOf(application);
		// Granted before onCreate, which is when the app first checks its permissions.
		shadowApplication.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE);
		// Robolectric does not bind services itself. This makes the activity's bindService get
		// this StreamService's binder.
		streamService = Robolectric.setupService(StreamService.class);
		shadowApplication.setComponentNameAndServiceForBindService(new ComponentName(application, StreamService.class),
				streamService.onBind(null));
		// the server answers once the first screen is laid out, as it would over a network
		server.hold();
		// Only create runs here, so that created sees the activity before it starts.
		controller = Robolectric.buildActivity(AppActivity.class).create();
		started.add(controller);
		created.accept(controller.get());
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		activity = controller.get();
		// Runs 100 ms of main-looper time, enough for the first layout, and only then lets the
		// held requests through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		server.release();
		return activity;
	}

	/** launches the app and waits until the splash has closed and the first tab shows */
	public AppActivity start() {
		launch();
		waitForTab();
		return activity;
	}

	/** runs the main looper, as Android would, until the condition holds */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// 5 s beyond the wait itself, so idle never fails.
		waitFor("time", ms + 5000, () -> System.currentTimeMillis() > end);
	}

	public View view(String name) {
		// The id is found by its resource name, for example "id.Title_TextView".
		return activity.findViewById(AppActivity.getResourceId("id." + name));
	}

	/** taps the view, as the user does */
	public void tap(View view) {
		// Goes straight to the activity's onClick, not through the view's own listeners.
		activity.onClick(view);
	}

	/** the tab of the tab bar with the given id */
	public View tab(int id) {
		return view("ButtonBar_LinearLayout").findViewById(id);
	}

	public void showRadio() {
		tap(tab(2));
		waitFor("radio page", 5000, () -> view("RadioSubscreen").getVisibility() == View.VISIBLE && "Radio".equals(title()));
	}

	/** chooses the cover of the stream at the index, as a tap on it does */
	public void choose(int index) {
		CoverFlow coverFlow = activity.getCoverFlow();
		// Counts from the adapter's midpoint, so index 0 is the first stream.
		coverFlow.setSelection(((CoverFlowAdapter) coverFlow.getAdapter()).getMidpoint() + index);
		// Lets the selection lay out, so getSelectedView is the chosen cover.
		idle(100);
		activity.onItemClick(coverFlow, coverFlow.getSelectedView(), coverFlow.getSelectedItemPosition(), 0);
	}

	public String title() {
		return ((TextView) view("Title_TextView")).getText().toString();
	}

	/** the web view of the tab with the given id */
	public AppView appView(int buttonId) {
		ViewGroup pages = (ViewGroup) view("WebSubscreen");
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			// A tab's page has the tab's button id, and its first child is the AppView. Returns
			// null when no page matches.
			if (page.getId() == buttonId && page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof AppView)
				return (AppView) ((ViewGroup) page).getChildAt(0);
		}
		return null;
	}

	/** plays the web view's part: the page the app asked for has loaded, with its title */
	public static void finishPage(WebView webView, String title) {
		ShadowWebView shadow = shadowOf(webView);
		// The URL of the current page, or else the last one the app loaded.
		String url = webView.getUrl() != null ? webView.getUrl() : shadow.getLastLoadedUrl();
		// The title comes before onPageFinished.
		shadow.getWebChromeClient().onReceivedTitle(webView, title);
		// Checked after each callback, since either may clear the history.
		keepCurrentPage(webView, url);
		shadow.getWebViewClient().onPageFinished(webView, url);
		keepCurrentPage(webView, url);
	}

	/** a web view keeps the page it shows when its history is cleared */
	private static void keepCurrentPage(WebView webView, String url) {
		if (webView.copyBackForwardList().getSize() == 0)
			shadowOf(webView).pushEntryToHistory(url);
	}

	private boolean currentTabShown() {
		ViewGroup root = (ViewGroup) view("RootView_RelativeLayout");
		boolean splash = false;
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			// a splash is an image without an id
			if (child instanceof ImageView && child.getId() == View.NO_ID) {
				// Without a splash seen, the app has not got that far, so this is false.
				splash = true;
				if (child.getVisibility() != View.GONE) return false;
			}
		}
		return splash && root.getVisibility() == View.VISIBLE && view("MainLayout").getVisibility() == View.VISIBLE;
	}

	/** waits until the splash has closed and a tab shows */
	public void waitForTab() {
		// Up to 20 s, to allow for the splash.
		waitFor("a tab", 20000, () -> activity.getUiState().isInitialized() && currentTabShown());
	}
}
