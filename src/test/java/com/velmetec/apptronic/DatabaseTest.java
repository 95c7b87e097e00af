/*
 * Tests DBUtil's blob and object storage and the upgrade of databases left by versions 1 to 3.
 * Each upgrade test builds the old tables by hand, then opens them through DatabaseHelper and
 * writes one row to each current table.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velmetec.apptronic.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void blobsRoundTripWithinTheirSizeLimit() throws Exception {
		DBUtil db = new DBUtil(context);
		db.writeDBBlob("button/1", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, db.readDBBlob("button/1").readAllBytes());
		try {
			// Four bytes over a limit of 3 fail with IOException and leave the earlier blob in
			// place.
			db.writeDBBlob("button/1", new byte[4], 3);
			fail("over the limit");
		} catch (IOException e) {
			// the stored blob stays
			assertArrayEquals(new byte[] { 1, 2, 3 }, db.readDBBlob("button/1").readAllBytes());
		}
		// With -1 there is no limit, so 100000 bytes are stored.
		db.writeDBBlob("splash", new byte[100000], -1);
		db.writeDBObject("config", "a stored object", -1);
		assertEquals("a stored object", db.readDBObject("config"));
		// A null key deletes every blob and stored object, as the two null reads show.
		db.deleteDBBlob(null);
		assertNull(db.readDBBlob("splash"));
		assertNull(db.readDBObject("config"));
	}

	/** makes a database of an older version, as that version's app left it */
	private void olderDatabase(int version, String... tables) {
		// The databases folder is made first so the file can be created in it.
		context.getDatabasePath("apptronic.db").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("apptronic.db"), null);
		for (String table : tables)
			db.execSQL("CREATE TABLE " + table);
		// A one-byte row under config is an object the old version stored, which the upgrade must
		// drop.
		db.execSQL("INSERT INTO objects(ID,DATA) VALUES('config', x'00')");
		// DatabaseHelper compares this version with its own to choose the upgrade steps.
		db.setVersion(version);
		db.close();
	}

	private void assertCurrentSchema() {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// Each insert names the current columns, so a table or column the upgrade did not add
		// makes execSQL throw.
		db.execSQL("INSERT INTO streams(STREAM_ID,ACTION) VALUES(1,'streamlist')");
		db.execSQL("INSERT INTO clicks(BUTTON_ID,COUNTER) VALUES(1,1)");
		db.execSQL("INSERT INTO settings(SETTING_KEY,SETTING_VALUE) VALUES('language','en')");
		db.execSQL("INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES('click','http://localhost/')");
		db.execSQL("INSERT INTO prerolls(URL,FILEPATH) VALUES('http://localhost/','/tmp/a')");
		db.execSQL("INSERT INTO pushregistrations(PUSH_ID,PUSH_SYSTEM) VALUES('a','b')");
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM objects", null);
		cursor.moveToNext();
		// stored objects of an older version are dropped
		assertEquals(0, cursor.getInt(0));
		cursor.close();
		db.close();
	}

	@Test
	public void upgradeFromVersion1() {
		// Version 1 has no COUNTER column and no streams, settings or event tables.
		olderDatabase(1, "clicks (ID INTEGER PRIMARY KEY AUTOINCREMENT,BUTTON_ID INTEGER)", "uid (UID VARCHAR(32))",
				"objects (ID VARCHAR(255) PRIMARY KEY, DATA BLOB)");
		assertCurrentSchema();
	}

	@Test
	public void upgradeFromVersion2() {
		// Version 2 has streams without ACTION, clicks without COUNTER, and an ads table.
		olderDatabase(2, "streams (ID INTEGER PRIMARY KEY AUTOINCREMENT,STREAM_ID INTEGER,DURATION INTEGER DEFAULT NULL, LOG_ID INTEGER DEFAULT NULL)",
				"clicks (ID INTEGER PRIMARY KEY AUTOINCREMENT,BUTTON_ID INTEGER)", "uid (UID VARCHAR(32))",
				"objects (ID VARCHAR(255) PRIMARY KEY, DATA BLOB)", "settings (SETTING_KEY VARCHAR(16) PRIMARY KEY,SETTING_VALUE VARCHAR(255))",
				"ads (ID INTEGER)");
		assertCurrentSchema();
	}

	@Test
	public void upgradeFromVersion3() {
		// Version 3 has COUNTER but still lacks ACTION and the adevents, prerolls and
		// pushregistrations tables.
		olderDatabase(3, "streams (ID INTEGER PRIMARY KEY AUTOINCREMENT,STREAM_ID INTEGER,DURATION INTEGER DEFAULT NULL, LOG_ID INTEGER DEFAULT NULL)",
				"clicks (ID INTEGER PRIMARY KEY AUTOINCREMENT,BUTTON_ID INTEGER,COUNTER INTEGER)", "uid (UID VARCHAR(32))",
				"objects (ID VARCHAR(255) PRIMARY KEY, DATA BLOB)", "settings (SETTING_KEY VARCHAR(16) PRIMARY KEY,SETTING_VALUE VARCHAR(255))");
		assertCurrentSchema();
	}
}
