/*
 * Checks that the app's usage log of tab clicks, stream plays and ad events, kept in SQLite
 * tables, is sent to the server's /logging scripts under the app's uid, and that the sent rows are
 * deleted. Each test starts the activity in @Before; the helpers filter the server's recorded
 * requests, count rows in a table and insert ad events straight into the adevents table.
 * triggerLog starts a send, and the tests then wait for the tables to empty or for requests to
 * appear rather than asserting at once.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Rule
	public final AppRunner app = new AppRunner();
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		activity = app.start();
	}

	private List<String> logged(String script) {
		// A prefix match, so a prefix such as "ad.php?event=click" also filters on the query.
		return app.server.getRequests().stream().filter(r -> r.startsWith("/logging/" + script)).collect(Collectors.toList());
	}

	private int rows(String table) {
		// The table name is joined into the SQL, so only the fixed names used in these tests
		// should be passed.
		Cursor cursor = activity.getDBUtil().getDb().rawQuery("SELECT COUNT(*) FROM " + table, null);
		cursor.moveToNext();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	private void adEvent(String name) {
		// The URL holds a literal [uid] placeholder; the first test expects it to be replaced by
		// the real uid when the event is sent.
		activity.getDBUtil().getDb().execSQL("INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(?,?)",
				new Object[] { name, activity.getServer() + "/logging/ad.php?event=" + name + "&uid=[uid]&adid=7&type=button&zone=test-button-1" });
	}

	@Test
	public void clicksStreamsAndAdEventsReachTheServerUnderTheUid() {
		String uid = activity.getAppnetId();
		// Tapping tab 3 adds a click row next to the one for tab 1, which is why the assertions
		// below expect button=3 and button=1 once each.
		app.tap(app.tab(3));
		AppRunner.waitFor("radio", 10000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING);
		app.tap(app.view("Stop_Button"));
		// The radio is stopped so that its play is complete and a streams row with a duration
		// exists to be sent.
		AppRunner.waitFor("stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
		adEvent("impression");

		activity.triggerLog();
		// All three tables must be empty, since a row is only deleted once it has been sent.
		AppRunner.waitFor("the log", 10000, () -> rows("adevents") + rows("clicks") + rows("streams") == 0);
		assertTrue(logged("button.php").contains("/logging/button.php?uid=" + uid + "&appid=5076&button=3&count=1"));
		assertTrue(logged("button.php").contains("/logging/button.php?uid=" + uid + "&appid=5076&button=1&count=1"));
		assertTrue(logged("stream.php").stream().anyMatch(r -> r.startsWith("/logging/stream.php?uid=" + uid + "&appid=5076&stream=11&duration=")
				&& r.endsWith("&action=streamlist")));
		assertTrue(logged("ad.php").contains("/logging/ad.php?event=impression&uid=" + uid + "&adid=7&type=button&zone=test-button-1"));
	}

	@Test
	public void nothingIsLostWhileTheServerCannotBeReached() throws Exception {
		// With the server stopped, every send fails, so the one ad event and the two click rows
		// must still be there after the attempt.
		app.server.stop();
		adEvent("click");
		app.tap(app.tab(3));
		AppRunner.waitFor("click counted", 5000, () -> rows("clicks") == 2);
		activity.triggerLog();
		AppRunner.idle(1000);
		assertEquals(1, rows("adevents"));
		assertEquals(2, rows("clicks"));

		// Assigning the new server to app.server also makes logged() read that server's requests.
		app.server = ServerStandIn.start();
		activity.triggerLog();
		AppRunner.waitFor("the log", 10000, () -> rows("clicks") == 0 && rows("adevents") == 0);
		// Exactly one request: the event kept from the failed attempt is sent once and not twice.
		assertEquals(1, logged("ad.php?event=click").size());
	}

	@Test
	public void theUidIsMadeOnceAndKept() {
		String uid = activity.getAppnetId();
		// The uid must be exactly 32 lowercase hexadecimal characters.
		assertTrue(uid.matches("[0-9a-f]{32}"));
		app.controller.pause().stop().destroy();

		// A second runner on the same server starts a new activity; the same uid and a single row
		// in the uid table show that the stored uid was read and not made again.
		AppActivity again = new AppRunner(app.server).start();
		assertEquals(uid, again.getAppnetId());
		Cursor cursor = again.getDBUtil().getDb().rawQuery("SELECT COUNT(*) FROM uid", null);
		cursor.moveToNext();
		assertEquals(1, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void aPageFromTheLoggingServerIsShownInTheLogView() {
		WebView logView = (WebView) app.view("LogView");
		// The logging answers are HTML, so the app shows them in LogView.
		app.server.answerLoggingWith("text/html");
		adEvent("impression");
		adEvent("click");
		activity.triggerLog();
		AppRunner.waitFor("first page", 10000, () -> shadowOf(logView).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(logView).getLastLoadDataWithBaseURL().data.contains("event=impression"));
		// the next page waits until the first has finished
		AppRunner.waitFor("second request", 10000, () -> logged("ad.php?event=click").size() == 1);
		// After the second request has arrived, the view must still show the first page, because
		// only the finished callback lets the next page load.
		AppRunner.idle(500);
		assertTrue(shadowOf(logView).getLastLoadDataWithBaseURL().data.contains("event=impression"));

		// Calling onPageFinished by hand tells the app that the first page has finished, which
		// releases the second.
		shadowOf(logView).getWebViewClient().onPageFinished(logView, "data:text/html,");
		AppRunner.waitFor("second page", 10000, () -> shadowOf(logView).getLastLoadDataWithBaseURL().data.contains("event=click"));
	}
}
