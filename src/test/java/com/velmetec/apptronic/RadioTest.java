/*
 * Drives the app's radio player through Robolectric, using the AppRunner rule to start the
 * activity, tap views and wait on conditions, and the rule's server to see which requests the
 * player made. Each test first starts the app and waits until stream 11 plays, then picks covers
 * by position and checks the player state, the current stream id, the server's request log and
 * private fields read by reflection. The activity field is set only by startApp, so it must run
 * before any helper that reads the activity.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.loopj.android.http.PersistentCookieStore;
import com.spoledge.aacdecoder.MultiPlayer;

import org.apache.http.impl.cookie.BasicClientCookie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	@Rule
	public final AppRunner app = new AppRunner();
	/**
	 * Null until startApp sets it; a helper that reads the activity before then throws
	 * NullPointerException.
	 */
	private AppActivity activity;

	private void startApp() {
		activity = app.start();
		// the first stream starts when the splash closes
		waitPlaying(11);
	}

	/**
	 * Both conditions must hold at once: a playing state alone could still belong to the stream
	 * chosen before. The wait gives up after 15 seconds.
	 */
	private void waitPlaying(int streamId) {
		AppRunner.waitFor("stream " + streamId, 15000,
				() -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == streamId);
	}

	private String streamTitle() {
		// Reads the private field "streamTitle" by reflection, so renaming that field breaks these
		// tests without a compile error.
		return ReflectionHelpers.getField(activity, "streamTitle");
	}

	private float playerVolume() {
		// The cast to MultiPlayer throws ClassCastException if the service's "player" field holds
		// another type, as it does for the video stream, which uses an android MediaPlayer.
		return ((MultiPlayer) ReflectionHelpers.getField(app.streamService, "player")).getVolume();
	}

	@Test
	public void startStopAndSwitchStreams() {
		startApp();
		app.showRadio();
		// Stopping first and then starting checks that the two buttons swap visibility in both
		// directions.
		app.tap(app.view("Stop_Button"));
		AppRunner.waitFor("stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
		AppRunner.waitFor("start button", 5000, () -> app.view("Start_Button").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, app.view("Stop_Button").getVisibility());

		app.tap(app.view("Start_Button"));
		waitPlaying(11);
		AppRunner.waitFor("stop button", 5000, () -> app.view("Stop_Button").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, app.view("Start_Button").getVisibility());

		// The third cover leads to stream 14, which the assertion below shows is reached through a
		// .pls playlist.
		app.choose(3);
		waitPlaying(14);
		assertTrue(app.server.getRequests().contains("/streams/radio.pls"));
	}

	@Test
	public void theStreamTitleReachesTheTicker() {
		startApp();
		// The title comes from the stream after playing has begun, so it is polled for rather than
		// asserted at once.
		AppRunner.waitFor("title", 5000, () -> "Now playing: Sample Artist - Sample Song".equals(streamTitle()));
		app.showRadio();
		// a stream that names no title shows its station's name
		app.choose(4);
		waitPlaying(15);
		AppRunner.waitFor("station name", 5000, () -> "Sample FM".equals(streamTitle()));
	}

	@Test
	public void everyWayToAStreamReachesPlaying() {
		// The cookie is saved in the persistent store before the app starts; the request check
		// below expects a live segment request to carry it as "Cookie: session=radio".
		BasicClientCookie cookie = new BasicClientCookie("session", "radio");
		cookie.setDomain("localhost");
		new PersistentCookieStore(RuntimeEnvironment.getApplication()).addCookie(cookie);
		startApp();
		app.showRadio();
		// Cover positions 1 to 5 map to streams 12 to 16; for example i = 0 chooses cover 1 and
		// waits for stream 12. Each wait ends before the next choice, so the streams are tried one
		// after another.
		int[] streams = { 12, 13, 14, 15, 16 };
		for (int i = 0; i < streams.length; i++) {
			app.choose(i + 1);
			waitPlaying(streams[i]);
		}
		// Each assertion names a request that one kind of stream source leaves: an m3u playlist,
		// live segments sent with the cookie, an XML station file, and an icy request whose title
		// query comes from a station page.
		assertTrue(app.server.getRequests().contains("/streams/radio.m3u"));
		assertTrue(app.server.getRequests().stream().anyMatch(r -> r.startsWith("/streams/live/segment-") && r.endsWith(" Cookie: session=radio")));
		assertTrue(app.server.getRequests().contains("/streams/station.xml"));
		assertTrue(app.server.getRequests().contains("/streams/icy?title=Station%20Page%20Song"));
	}

	@Test
	public void albumArtBecomesTheCoverOfThePlayingStream() {
		startApp();
		app.showRadio();
		app.choose(6);
		waitPlaying(17);
		AppRunner.waitFor("metadata title", 15000, () -> "Now playing: Cover Artist -- Cover Song".equals(streamTitle()));
		// The cover is only checked for being non-null; the cover.png request shows that the image
		// was fetched from the server.
		AppRunner.waitFor("cover", 15000, () -> activity.getCover() != null);
		assertTrue(app.server.getRequests().contains("/streams/cover.png"));
	}

	@Test
	public void aDroppedStreamReconnectsAndAnUnservedOneStops() {
		// With each stream ending after 2 seconds, two or more /streams/icy requests prove that at
		// least one reconnect happened, and waitPlaying(11) proves that playing resumed.
		app.server.setStreamSeconds(2);
		startApp();
		AppRunner.waitFor("a reconnect", 15000, () -> app.server.getRequests().stream().filter(r -> r.startsWith("/streams/icy")).count() >= 2);
		waitPlaying(11);

		// Once the path is no longer served, reconnecting fails, so the player must stop and show
		// the network message; idle(200) lets the toast be posted before it is read.
		app.server.takeOffAir("/streams/icy");
		AppRunner.waitFor("stopped", 15000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
		AppRunner.idle(200);
		assertEquals("The network is not available, please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theVolumeBarAndPhoneCallsSetTheVolume() {
		startApp();
		app.showRadio();
		SeekBar volume = (SeekBar) app.view("Volume_SeekBar");
		// Calls the listener directly with fromUser true instead of moving the bar; progress 5
		// must become music stream volume 5 unchanged.
		activity.onProgressChanged(volume, 5, true);
		assertEquals(5, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call must mute the player to exactly 0, and going back to idle must restore
		// exactly 1; the delta is 0.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+3581234567");
		assertEquals(0f, playerVolume(), 0);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1f, playerVolume(), 0);
	}

	@Test
	public void aPushNotificationPlaysTheStreamWithItsId() {
		startApp();
		// A push notification plays a stream through this call; the poll below expects stream 13's
		// row in the streams table to carry the action "pushnotification".
		activity.playStreamById(13);
		waitPlaying(13);
		// the play is logged as it starts, which the state of the stream before may hide for a moment
		AppRunner.waitFor("logged play", 5000, () -> {
			// The cursor is closed on every poll, so repeated polling leaves no cursors open.
			Cursor cursor = activity.getDBUtil().getDb().rawQuery("SELECT ACTION FROM streams WHERE STREAM_ID=13", null);
			boolean logged = cursor.moveToNext() && "pushnotification".equals(cursor.getString(0));
			cursor.close();
			return logged;
		});
	}

	@Test
	public void aVideoStreamPlaysOnTheVideoSurface() {
		// the device's media player knows every stream it is given
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		startApp();
		app.showRadio();
		app.choose(7);
		SurfaceView videoView = (SurfaceView) app.view("VideoView");
		SurfaceHolder surface = videoView.getHolder();
		// the device makes the surface once the video view shows
		AppRunner.waitFor("video", 15000, () -> {
			// Robolectric creates no surface by itself, so surfaceCreated is called on every poll
			// once the view is visible, possibly more than once.
			if (videoView.getVisibility() == View.VISIBLE)
				activity.surfaceCreated(surface);
			return activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING && activity.getCurrentStreamId() == 18;
		});
		Object player = ReflectionHelpers.getField(app.streamService, "player");
		assertNotNull(player);
		// Calls the size callback directly; a 320 by 240 picture fits, so the view takes that size
		// unchanged.
		app.streamService.onVideoSizeChanged((android.media.MediaPlayer) player, 320, 240);
		AppRunner.waitFor("video size", 5000, () -> videoView.getLayoutParams().width == 320);
		assertEquals(240, videoView.getLayoutParams().height);
		// a picture taller than its room is fitted with its shape kept
		app.streamService.onVideoSizeChanged((android.media.MediaPlayer) player, 240, 960);
		// Worked example: 240 by 960 is four times taller than wide, so the height is capped at
		// the cover flow's height and the width becomes room * 240 / 960 = room / 4 in integer
		// arithmetic, which is what the assertion compares.
		int room = activity.getCoverFlow().getHeight();
		AppRunner.waitFor("tall video", 5000, () -> videoView.getLayoutParams().height == room);
		assertEquals(room / 4, videoView.getLayoutParams().width);
		// The cover flow is hidden while the video takes its place.
		AppRunner.waitFor("cover flow hidden", 5000, () -> activity.getCoverFlow().getVisibility() == View.GONE);

		// turning the device turns the video to landscape, and back
		AppActivity.AppOrientationListener orientation = ReflectionHelpers.getField(activity, "orientationListener");
		// A reading of 90 degrees asks for landscape, and 0 asks for portrait again.
		orientation.onOrientationChanged(90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		orientation.onOrientationChanged(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// played again, the video goes to the surface that is there already, which calls back no more
		app.tap(app.view("Stop_Button"));
		AppRunner.waitFor("stopped", 5000, () -> activity.getPlayerState() == AppActivity.PLAYER_STATE_STOPPED);
		// This time no surfaceCreated call is made, so reaching stream 18 shows that the existing
		// surface is reused.
		app.tap(app.view("Start_Button"));
		waitPlaying(18);
	}
}
