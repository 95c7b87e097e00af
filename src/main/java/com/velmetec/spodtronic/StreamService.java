/*
 * Runs stream playback for a bound activity on its own looper thread. Public calls record the
 * requested stream and post work to that thread's handler. The work resolves the URL, sends
 * non-RTSP streams through a local proxy server, then builds either a MediaPlayer or, for non-RTSP
 * audio streams, a MultiPlayer decoder. Proxy and player callbacks post back to the same thread,
 * so player creation, state changes and teardown happen in one place. setListener must run before
 * any other method because it creates the handler and starts the thread. The stream field also
 * serves as a cancel flag, and playerLock guards the player reference that other threads touch.
 */
package com.velmetec.spodtronic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration;
import com.velmetec.apptronic.util.Util;
import com.velmetec.spodtronic.httpserver.MiscUtils;
import com.velmetec.spodtronic.httpserver.StreamerServer;
import com.loopj.android.http.PersistentCookieStore;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class StreamService extends Service implements StreamListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, PlayerCallback {

	/**
	 * Returned from onBind, so a bound client can call the public methods directly on this service
	 * instance.
	 */
	public class StreamBinder extends Binder {
		public StreamService getService() {
	            return StreamService.this;
	    }
	}

	/**
	 * Milliseconds after a start before doHandleTimeout may abort a stream that has not begun
	 * playing: 30000 ms is 30 seconds.
	 */
	final static long PLAYER_RETRY_TIMEOUT = 30000;
	
	final static String LOG_TAG = StreamService.class.toString();
	
	private final StreamBinder binder = new StreamBinder();
	
	/**
	 * Volatile because caller threads set and clear it while the looper thread reads it; null
	 * means no stream is wanted, which is exactly what doCheckCancel tests.
	 */
	private volatile Configuration.Stream stream;
	
	private AppActivity appActivity;
	
	private Handler messageHandler;
	
	/**
	 * Holds either a MediaPlayer or a MultiPlayer, so every use tests the type with instanceof; it
	 * is read and written under playerLock.
	 */
	private Object player;
	
	// 0 = stopped, 1 = loading, 2 = playing
	private int playerState;
	
	/**
	 * Last reported video dimensions, kept so redisplay can replay them to the activity;
	 * stopPlayer clears them.
	 */
	private Integer videoWidth = null;
	private Integer videoHeight = null;
	
	/**
	 * Remembered so that a player created later starts at the faded or full volume last requested.
	 */
	private boolean volumeFaded = false;
	
	private Object playerLock = new Object();
	
	private Thread radioThread;
	
	private StreamerServer proxyServer;
	
	/**
	 * Wall-clock stamp of the newest queued timeout; setting it to 0 once playback starts makes
	 * every queued timeout, whose stamp is non-zero, mismatch and do nothing.
	 */
	private long timeLastTimeoutQueued;
		
	/**
	 * Shared HTTP context handed to the proxy server, with a PersistentCookieStore as its cookie
	 * store.
	 */
	private HttpContext httpContext;
	
	
	public AppActivity getActivity() {
		return appActivity;
	}
	
	
	/**
	 * Stores the stream at once, so doCheckCancel already sees it before the posted work runs; the
	 * state becomes preparing on the looper thread before the start begins.
	 */
	public void startPlayer(final Configuration.Stream stream) {
		
		this.stream = stream;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.doSetPlayerState(AppActivity.PLAYER_STATE_PREPARING);
				StreamService.this.doStartPlayer();
			}
			
		});
		
		
	}
	
	public void stopPlayer() {

		// Clearing the stream first makes every queued step that checks doCheckCancel return
		// early.
		stream = null;
		
		videoWidth = null;
		videoHeight = null;
		
		// disable the player callbacks in the calling thread
		synchronized (playerLock) {
			if (player != null) {
				if (player instanceof MediaPlayer)
					((MediaPlayer)player).setOnCompletionListener(null);
			   else
					((MultiPlayer)player).setPlayerCallback(null);
			}
		}

		// Teardown and the stopped state run on the looper thread, after any work already queued
		// there.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.doStopPlayer();
				StreamService.this.doSetPlayerState(AppActivity.PLAYER_STATE_STOPPED);
			}
			
		});
	}
	
	/**
	 * Only pauses the proxy's transfer, and only while playing or preparing; the player objects
	 * are not touched.
	 */
	public void pauseStreaming() {
		if ((playerState == AppActivity.PLAYER_STATE_PLAYING || playerState == AppActivity.PLAYER_STATE_PREPARING) && proxyServer != null) {
			proxyServer.pause();
		}
		
	}
	
	public void resumeStreaming() {
		
		if (proxyServer != null) {
			proxyServer.resume();
		}
	}
	
	/**
	 * Replays the saved video size through onVideoSizeChanged so the activity can lay out the
	 * video again; for audio nothing happens because videoWidth stays null.
	 */
	public void redisplay() {
		
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				if (stream != null && videoWidth != null)
					onVideoSizeChanged((MediaPlayer)player, videoWidth, videoHeight);
			}
			
		});
		
	}
	
	/**
	 * doQuit stops the proxy and ends the looper, so the thread exits after the work already
	 * queued.
	 */
	public void quit() {
		stream = null;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.doQuit();
			}
			
		});
	}
	
	@Override
	public IBinder onBind(Intent bindingIntent) {
		return binder;
	}	
	
	/**
	 * Builds the HTTP context, then starts the looper thread and blocks until that thread has
	 * created messageHandler.
	 */
	public void setListener(AppActivity appActivity) {
		this.appActivity = appActivity;
		
		httpContext = new BasicHttpContext();    
	    httpContext.setAttribute(ClientContext.COOKIE_STORE, new PersistentCookieStore(appActivity));
		
		radioThread = new Thread("LiveStreamPlayer") {
			@Override
			public void run() {
			    try {
			    	Looper.prepare();
			    
			    	messageHandler = new Handler() {
			    		@Override
			    		public void handleMessage(Message message) {
			    	    }
			    	};

			    	// Wait and notify share the radioThread monitor, and start runs while that
			    	// monitor is held, so this notify cannot come before setListener begins
			    	// waiting.
			    	synchronized (radioThread) {
			    		radioThread.notify();
			    	}
			    	
			    	Looper.loop();
			    }
			    finally {
			    	// Also notifies when the loop ends, so a waiter is not left blocked.
			    	synchronized (radioThread) {
			    		radioThread.notify();
			    	}
			    }
		    }
		};
		
		synchronized (radioThread) {
		    radioThread.start();
		
		    try {
		    	radioThread.wait();
		    }
		    catch (InterruptedException e) {
		    }
		}
	}
	
    /**
     * Runs on the looper thread; the timeout is armed before resolving, so a slow page fetch also
     * counts toward the limit.
     */
    private void doStartPlayer() {

    	if (stream == null)
    		return;
    	startTimeoutTimer();
    	
		InputStream xpathStream = null;
    	try {
    		URI uri = new URI(stream.getUrl());
    		// Example: a fragment of /xpath//stream/url makes the page (scheme plus raw
    		// scheme-specific part, fragment dropped) get fetched and parsed as XML, and the XPath
    		// //stream/url (fragment minus /xpath) yields the text that is played as the stream
    		// URL.
    		if (uri.getFragment() != null && uri.getFragment().startsWith("/xpath/")) {
    			
                final String pageUrl = uri.getScheme() + ":" + uri.getRawSchemeSpecificPart();
                xpathStream = Util.fetchFile(pageUrl, null).getIn();

                SAXReader reader = new SAXReader();
                Document doc = reader.read(xpathStream);
                
                // If no node matches, dom4j returns null and getStringValue throws; the catch
                // reports that through handleStartError.
                Node node = doc.selectSingleNode(uri.getFragment().substring("/xpath".length()));
                doPrepareStream(node.getStringValue());
    		}
    		else {
    			doPrepareStream(stream.getUrl());
    		}
    	}
    	catch (Exception e) {
    		handleStartError(e);    		
    	}
    	finally {
    		if (xpathStream != null)
    			MiscUtils.closeQuietly(xpathStream);
    	}
    }

    private void doPrepareStream(String url) {
    	
    	// RTSP URLs go straight to the player; other URLs are fetched by the local proxy, which
    	// later calls handleStreamPrepared with its own URL.
    	if (url.startsWith("rtsp://"))
			handleStreamPrepared(url);
		else {
			if (doPrepareProxyServer()) {
				proxyServer.prepareStreamAsync(url);
			}
		}
    }
    
	
	/**
	 * Creates the proxy lazily on the first non-RTSP start and keeps it for later streams; returns
	 * false, with the error already reported, when it cannot start.
	 */
	private boolean doPrepareProxyServer() {
		if (proxyServer == null) {
			StreamerServer tempServer = null;
			try {
				tempServer = new StreamerServer(this, httpContext);
				tempServer.startOnNextFreeLocalPort(this);
				// Assigned only after the start succeeds, so a failure leaves proxyServer null and
				// the next start tries again.
				proxyServer = tempServer;
			} catch (IOException e) {
				
				e.printStackTrace();
				handleStartError(e);
			}
			return proxyServer != null;
		}
		return true;
	}    
    
    /**
     * Must run on the looper thread: Looper.myLooper() is the calling thread's looper, and
     * quitting it ends the loop in radioThread.
     */
    private void doQuit() {
		
		if (proxyServer != null) {
			proxyServer.cancelPrepareStreamAsync();		
			proxyServer.stop();
			proxyServer = null;
		}
		
		Looper.myLooper().quit();
    }
    
    /**
     * MediaPlayer delivers listener calls to the looper of the thread that created it, which here
     * is radioThread; callbacks use this to enforce that.
     */
    private void doCheckThread() {
    	if (Thread.currentThread() != radioThread)
			throw new Error("call back called in wrong thread");
    }
    
	private boolean doCheckCancel() {
		return this.stream == null;
	}
	
	/**
	 * Tells the activity only on a real change, so repeating the same state is a no-op.
	 */
	public void doSetPlayerState(int newState) {
		if (playerState != newState) {
			appActivity.setPlayerState(newState);
			playerState = newState;
		}
	}
	
    
	/**
	 * Runs on the looper thread once a playable URL exists; building the player under playerLock
	 * means stop and fade calls from other threads see either no player or a fully assigned one.
	 */
	private void doHandleStreamPrepared(String streamUrl) {
		
		if (doCheckCancel())
			return;
		
		MediaPlayer tempPlayer = null;
		// Stays true until the new player is handed to the player field, so the finally block
		// releases a MediaPlayer whose setup threw.
		boolean disposeTempPlayer = true;
		try {
			
			synchronized (playerLock) {

				// Non-RTSP audio streams are decoded by MultiPlayer, which reads the proxy's input
				// stream instead of a URL.
				if (stream.getMimetype().startsWith("audio/stream") && !streamUrl.startsWith("rtsp://")) {
			        MultiPlayer newPlayer = new MultiPlayer(this, 200, 3500, 3000);
			        newPlayer.setPlayerCallback(this);
			        
			        if (volumeFaded)
			        	newPlayer.setVolume(0, 0);
			        else
			        	newPlayer.setVolume(0, 0);
			        
			        String mimeType = proxyServer.getInputStream().getMimeType();
			        // Example: audio/mpeg becomes mpeg, which makes the boolean passed to
			        // playAsync true; audio/aac becomes aac and passes false.
			        mimeType = mimeType.substring("audio/".length());
			        
			        newPlayer.playAsync(proxyServer.getInputStream(), (mimeType.startsWith("mp3") || mimeType.startsWith("mpeg") || mimeType.startsWith("mpg")));
					player = newPlayer;
					disposeTempPlayer = false;
					return;
				}
				
				// Every other stream, including RTSP and video, uses MediaPlayer with asynchronous
				// preparation, so onPrepared starts it later.
				tempPlayer = new MediaPlayer();

				// Only video/stream keeps the screen on and draws to the activity's surface; other
				// types show the stream name as the title instead.
				if (stream.getMimetype().equals("video/stream")) {
					tempPlayer.setScreenOnWhilePlaying(true);
					tempPlayer.setDisplay(appActivity.getVideoSurface());
				} else {
					tempPlayer.setScreenOnWhilePlaying(false);
					appActivity.setStreamTitle(stream.getName());
				}
				
				tempPlayer.setDataSource(streamUrl);
				
				tempPlayer.setOnErrorListener(this);
				tempPlayer.setOnPreparedListener(this);
				tempPlayer.setOnInfoListener(this);
				tempPlayer.setOnCompletionListener(this);
				tempPlayer.setOnVideoSizeChangedListener(this);	
				
				if (volumeFaded)
					tempPlayer.setVolume(0, 0);
				else
					tempPlayer.setVolume(1,  1);
				
				// Stored before prepareAsync, so callbacks and stop calls can reach it while it
				// prepares.
				player = tempPlayer;
				
				tempPlayer.prepareAsync();
				disposeTempPlayer = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			handleStartError(e);
		} finally {
			if (disposeTempPlayer && tempPlayer != null) {
				
				tempPlayer.release();
			}
		}
		
	}

    
    /**
     * Runs PLAYER_RETRY_TIMEOUT after startTimeoutTimer. Example: a timer queued with stamp T acts
     * only while timeLastTimeoutQueued is still T; a newer start replaces T, and a successful
     * start sets it to 0, so the old timer is ignored. A stamp of 0 always acts.
     */
    private void doHandleTimeout(long timeStamp) {
    	boolean doTimeout = false;
    	if (timeStamp == timeLastTimeoutQueued || timeStamp == 0)
    		doTimeout = true;
    	if (doTimeout && !doCheckCancel()) {
    		
    		synchronized (playerLock) {
    			if (player != null) {
    				if (player instanceof MediaPlayer ) {
						try {
							((MediaPlayer)player).reset();
						} catch (IllegalStateException e) {
						}
					}
    				else if (player instanceof MultiPlayer)
    					((MultiPlayer)player).stop();
    			}
    		}
    		
    		// Only while still preparing is the pending proxy fetch cancelled and a Timeout error
    		// reported; in other states the player reset is the whole effect.
    		if (playerState == AppActivity.PLAYER_STATE_PREPARING) {
    			if (proxyServer != null)
    				proxyServer.cancelPrepareStreamAsync();
    			appActivity.handleStreamError(new Exception("Timeout"));
    		}
    	}
    }
	
	/**
	 * Each release step is wrapped so one failure still lets the reference be cleared; the proxy
	 * stays alive for reuse, and only its fetch and serving thread are cancelled.
	 */
	private void doStopPlayer() {
		
		if (proxyServer != null)
			proxyServer.cancelPrepareStreamAsync();		
		
		
		synchronized (playerLock) {
			
			if (player != null) {
				if (player instanceof MediaPlayer) {
					try {
						((MediaPlayer)player).reset();
					} catch (Exception e) {
					}
					try {
						((MediaPlayer)player).release();
					} catch (Exception e) {
					}
				}
				else if (player instanceof MultiPlayer) {
					((MultiPlayer)player).setPlayerCallback(null);
					((MultiPlayer)player).stop();
				}
				
				player = null;
			}
		}
		
		
		if (proxyServer != null)
			proxyServer.cancelSingleServerThread();
	}


	/**
	 * Returns false, leaving info events unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		doCheckThread();
		
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		doCheckThread();
		
		// A completion while playing means the stream ended unexpectedly and is reported as an
		// error; completions in other states are ignored.
		if (playerState == AppActivity.PLAYER_STATE_PLAYING)
			appActivity.handleStreamError(new Exception("Stream was cut off"));
		
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		doCheckThread();
		// Zeroed so the pending timeout no longer matches its stamp.
		timeLastTimeoutQueued = 0;
		// A stream cancelled during preparation is not started; doStopPlayer releases the player.
		if (doCheckCancel() == false) {
			mediaPlayer.start();
		
			doSetPlayerState(AppActivity.PLAYER_STATE_PLAYING);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		doCheckThread();
		
		appActivity.handleStreamError(null);
		// handled: no completion follows to report it again
		return true;
	}


	/**
	 * Forwarded to the activity on the calling thread, without posting.
	 */
	@Override
	public void handleInitialMetaData(String name, String genre, boolean hasMetaint, Map<String, String> metadata) {
		appActivity.handleStationName(name);
	}

	@Override
	public void metadataReceived(String streamTitle, Map<String, String> infoEntries) {
		appActivity.handleNewTitle(streamTitle);
	}


	/**
	 * Called by the proxy once its URL is ready, possibly from another thread, and directly for
	 * RTSP; posting moves player creation to the looper thread, and a stop in between drops it.
	 */
	@Override
	public void handleStreamPrepared(final String proxyUrl) {
		
		if (doCheckCancel() == false) {
			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					StreamService.this.doHandleStreamPrepared(proxyUrl);
				}
				
			});
		}
	}


	/**
	 * Each call restamps timeLastTimeoutQueued, so only the newest queued timeout can act.
	 */
	@Override
	public void startTimeoutTimer() {
		
		if (doCheckCancel() == false) {
			timeLastTimeoutQueued = System.currentTimeMillis();
			
			final long timeStamp = timeLastTimeoutQueued;
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamService.this.doHandleTimeout(timeStamp);
				}
				
			}, PLAYER_RETRY_TIMEOUT);
		}
	}


	/**
	 * Releases a MediaPlayer or detaches a MultiPlayer's callback under playerLock, clears the
	 * player, then hands the error to the activity.
	 */
	@Override
	public void handleStartError(Exception e) {
		
		synchronized (playerLock) {
			if (player != null) {
				
				if (player instanceof MediaPlayer) {
					
					((MediaPlayer)player).setOnCompletionListener(null);
					((MediaPlayer)player).reset();
					((MediaPlayer)player).release();
				} else
					((MultiPlayer)player).setPlayerCallback(null);
			} 
		
			player = null;
		}
		appActivity.handleStreamError(e);
	}


	/**
	 * Ignored for audio; for video/stream the size is saved for redisplay and passed to the
	 * activity together with the stream name.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (stream == null)
			return;
		
		String mimeType = stream.getMimetype();
		if (mimeType == null)
			return;
		
		if ("video/stream".equals(mimeType)) {
			videoWidth = width;
			videoHeight = height;
			appActivity.setVideoSize(videoWidth, videoHeight);
			appActivity.setStreamTitle(stream.getName());
		}
	}
	

	/**
	 * The flag is set before taking the lock, so a player created afterwards also starts silent;
	 * an IllegalStateException from a player in a state that refuses volume changes is ignored.
	 */
	public void fadeVolume() {
		volumeFaded = true;
		
		synchronized (playerLock) {
	        if (player != null) {
	        	
	        	try {
		        	if (player instanceof MediaPlayer) 
		        		((MediaPlayer)player).setVolume(0, 0);
		        	else
		        		((MultiPlayer)player).setVolume(0, 0);
	        	}
	        	catch (IllegalStateException e) {}
	        }
		}
	}
	
	/**
	 * Mirrors fadeVolume, but restores full volume (1, 1).
	 */
	public void raiseVolume() {
		volumeFaded = false;
		synchronized (playerLock) {
	        if (player != null) {
	        	try {
	        		if (player instanceof MediaPlayer)
	        			((MediaPlayer)player).setVolume(1, 1);
	        		else
	        			((MultiPlayer)player).setVolume(1, 1);
	        	}
	        	catch (IllegalStateException e) {}
	            }
		}
	}
	
	/**
	 * Checks the activity's own player state rather than playerState.
	 */
	public void proxyError() {
		if (appActivity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING ||
				appActivity.getPlayerState() == AppActivity.PLAYER_STATE_PREPARING)
			appActivity.handleStreamError(new Exception("Stream was cut off"));
	}


	/**
	 * Empty; the start of playback is detected in playerPCMFeedBuffer.
	 */
	@Override
	public void playerStarted() {
		
	}
	
	/**
	 * A report with isPlaying set while preparing posts doPlayerStarted; duplicates posted before
	 * the state changes are harmless because doSetPlayerState ignores a repeated state.
	 */
	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, final int audioBufferSizeMs, final int audioBufferCapacityMs) {
		final Configuration.Stream stream = this.stream;
		if (playerState == AppActivity.PLAYER_STATE_PREPARING &&
				isPlaying) {
			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					StreamService.this.doPlayerStarted(stream);
				}
				
			});
		}
	}

	
	/**
	 * The MultiPlayer is created at volume 0, so full volume is set here unless faded; the timeout
	 * stamp is zeroed as in onPrepared.
	 */
	public void doPlayerStarted(Configuration.Stream st) {
		doCheckThread();
		if (!volumeFaded)
			((MultiPlayer)player).setVolume(1, 1);
		
		timeLastTimeoutQueued = 0;
		if (!doCheckCancel()) {
			doSetPlayerState(AppActivity.PLAYER_STATE_PLAYING);
		}
	}


	/**
	 * Posted like the other decoder callbacks, so the state check runs on the looper thread.
	 */
	@Override
	public void playerStopped(int perf) {
		
		final Configuration.Stream stream = this.stream;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.doPlayerStopped(stream);
			}
			
		});

	}

	public void doPlayerStopped(Configuration.Stream st) {
		
		doCheckThread();
		
		// A stop while playing counts as a cut-off error; in any other state the player is simply
		// marked stopped.
		if (playerState == AppActivity.PLAYER_STATE_PLAYING)
			appActivity.handleStreamError(new Exception("Stream was cut off"));
		else
			doSetPlayerState(AppActivity.PLAYER_STATE_STOPPED);
	}



	/**
	 * The decoder's exception is posted to the looper thread, where doPlayerException passes it to
	 * the activity.
	 */
	@Override
	public void playerException(final Exception e) {
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.doPlayerException(e);
			}
			
		});
	}
	
	public void doPlayerException(final Exception e) {
		
		doCheckThread();
		
		appActivity.handleStreamError(e);

	}
	

	
	/**
	 * Ignored; no per-key metadata is forwarded.
	 */
	@Override
	public void playerMetadata(String key, String value) {

	}


}
