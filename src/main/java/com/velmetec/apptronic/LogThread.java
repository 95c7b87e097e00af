package com.velmetec.apptronic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velmetec.apptronic.ui.LogView;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Counts the app's usage in the database and sends it to the server's logging scripts.
 * A row leaves the database once the server has answered its request with 200.
 */
public class LogThread extends Thread {
	private static final String TAG = "com.velmetec.apptronic.LogThread";

	/** how often pending events are sent without a trigger */
	public static final long SEND_INTERVAL = 60 * 1000;

	/**
	 * These fields are set once in the constructor. Only running is read outside the lock, by the
	 * loop in run, so it is volatile. triggered is only touched under the lock.
	 */
	private AppActivity appActivity;
	private LogView logView;
	private SQLiteDatabase db;
	private String uid = null;
	private volatile boolean running = true;
	private boolean triggered = false;

	public LogThread(AppActivity appActivity, LogView logView) {
		super("LogThread");
		this.appActivity = appActivity;
		this.logView = logView;
		this.db = appActivity.getDBUtil().getDb();
		// The thread does not keep the process alive on its own. end() is what stops the loop.
		setDaemon(true);
	}

	/**
	 * @return the id of this device, made once and kept in table uid
	 */
	public synchronized String getUid() {
		// Synchronized, so two first callers cannot both find the table empty and insert two ids.
		if (uid == null) {
			Cursor cursor = db.rawQuery("SELECT UID FROM uid", null);
			if (cursor.moveToNext())
				uid = cursor.getString(0);
			cursor.close();
			if (uid == null) {
				// The 32 hex digits of a random UUID without its hyphens.
				uid = UUID.randomUUID().toString().replace("-", "");
				db.execSQL("INSERT INTO uid(UID) VALUES(?)", new Object[] { uid });
			}
		}
		return uid;
	}

	/**
	 * Keeps one row per button. The check and the insert share the lock with the decrement in
	 * send, so no click is lost and no button gets a second row.
	 */
	public synchronized void addButtonClick(int buttonId) {
		Cursor cursor = db.rawQuery("SELECT ID FROM clicks WHERE BUTTON_ID=?", new String[] { String.valueOf(buttonId) });
		boolean counted = cursor.moveToNext();
		cursor.close();
		if (counted)
			db.execSQL("UPDATE clicks SET COUNTER=COUNTER+1 WHERE BUTTON_ID=?", new Object[] { buttonId });
		else
			db.execSQL("INSERT INTO clicks(BUTTON_ID,COUNTER) VALUES(?,1)", new Object[] { buttonId });
	}

	/**
	 * Records a stream play: id 0 starts a new entry, any other id sets the duration of that
	 * entry, which is then ready to be sent.
	 * 
	 * @return the id of the entry
	 */
	public synchronized int addStreamEntry(int id, int streamId, int duration, String action) {
		if (id == 0) {
			db.execSQL("INSERT INTO streams(STREAM_ID,ACTION) VALUES(?,?)", new Object[] { streamId, action });
			// last_insert_rowid belongs to this connection. Holding the lock keeps the other
			// inserts in this class from running in between.
			Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
			cursor.moveToNext();
			id = cursor.getInt(0);
			cursor.close();
		} else {
			// An id with no row changes nothing, and the same id is still returned.
			db.execSQL("UPDATE streams SET DURATION=? WHERE ID=?", new Object[] { duration, id });
		}
		return id;
	}

	/**
	 * sends what is pending now
	 */
	public synchronized void trigger() {
		// A trigger that arrives while send runs is not lost: run sees the flag and skips the next
		// wait.
		triggered = true;
		notifyAll();
	}

	/**
	 * Wakes the wait at once. A send already under way still finishes its round.
	 */
	public synchronized void end() {
		running = false;
		notifyAll();
	}

	@Override
	public void run() {
		// Every pass sends first, so the first round goes out as soon as the thread starts.
		while (running) {
			try {
				send();
			} catch (Exception e) {
				// the server is not reachable now, the rows stay for the next round
				Log.w(TAG, "sending log failed", e);
			}
			synchronized (this) {
				if (!triggered && running) {
					try {
						// An early wake-up, such as a spurious one, only brings the next round
						// forward.
						wait(SEND_INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt ends the thread without another round.
						return;
					}
				}
				// Triggers that came in during the wait are used up by the round that follows.
				triggered = false;
			}
		}
	}

	/**
	 * Rows go one by one, and each is deleted only after its request returns. The first failure
	 * ends the round, and the rows not yet sent stay for the next one.
	 */
	private void send() throws Exception {
		String logUrl = appActivity.getServer() + "/logging/";
		// Built once per round, so getUid hits the database at most the first time.
		String query = "?uid=" + getUid() + "&appid=" + appActivity.getAppId();

		Cursor cursor = db.rawQuery("SELECT ID,EVENT_URL FROM adevents ORDER BY ID", null);
		try {
			while (cursor.moveToNext()) {
				// Ad event URLs carry a [uid] placeholder for the device id.
				logView.loadSynchronousUrl(cursor.getString(1).replace("[uid]", getUid()));
				db.execSQL("DELETE FROM adevents WHERE ID=?", new Object[] { cursor.getInt(0) });
			}
		} finally {
			cursor.close();
		}

		cursor = db.rawQuery("SELECT BUTTON_ID,COUNTER FROM clicks", null);
		try {
			while (cursor.moveToNext()) {
				logView.loadSynchronousUrl(logUrl + "button.php" + query + "&button=" + cursor.getInt(0) + "&count=" + cursor.getInt(1));
				synchronized (this) {
					// clicks counted while sending stay for the next round
					db.execSQL("UPDATE clicks SET COUNTER=COUNTER-? WHERE BUTTON_ID=?", new Object[] { cursor.getInt(1), cursor.getInt(0) });
					// For example, 3 clicks sent while 2 more arrive leaves 5 - 3 = 2. Only a row
					// that falls to 0 is removed.
					db.execSQL("DELETE FROM clicks WHERE COUNTER<=0");
				}
			}
		} finally {
			cursor.close();
		}

		// Entries still waiting for their duration from addStreamEntry are left out.
		cursor = db.rawQuery("SELECT ID,STREAM_ID,DURATION,ACTION FROM streams WHERE DURATION IS NOT NULL ORDER BY ID", null);
		try {
			while (cursor.moveToNext()) {
				String action = cursor.getString(3);
				// A null action goes out as an empty parameter. Others are URL-encoded as UTF-8.
				logView.loadSynchronousUrl(logUrl + "stream.php" + query + "&stream=" + cursor.getInt(1) + "&duration=" + cursor.getInt(2)
						+ "&action=" + URLEncoder.encode(action == null ? "" : action, "utf-8"));
				db.execSQL("DELETE FROM streams WHERE ID=?", new Object[] { cursor.getInt(0) });
			}
		} finally {
			cursor.close();
		}
	}
}
