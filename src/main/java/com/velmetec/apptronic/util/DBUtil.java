/*
 * Wraps one writable SQLite database from DatabaseHelper, holding string settings in the settings
 * table and byte blobs keyed by ID in the objects table. writeDBObject() and readDBObject() add
 * Java serialization on top of the blob methods. Stream input is buffered fully in memory before
 * it is stored.
 */
package com.velmetec.apptronic.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velmetec.apptronic.DatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class DBUtil {
	private SQLiteDatabase database = null;

	public DBUtil(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	public SQLiteDatabase getDb() {
		return database;
	}

	public String getSetting(String key) {
		String query = "SELECT SETTING_VALUE FROM settings WHERE SETTING_KEY=?";
		Cursor entryCursor = database.rawQuery(query,
				new String[] { key });
		String value = null;
		// A missing key returns null.
		if (entryCursor.moveToNext()) {
			value = entryCursor.getString(0);
		}
		entryCursor.close();

		return value;
	}

	public void setSetting(String key, String value) {
		// REPLACE deletes any row that conflicts on a unique constraint before inserting, so if
		// SETTING_KEY is unique an existing key is overwritten.
		String query = "REPLACE INTO settings(SETTING_KEY,SETTING_VALUE) VALUES(?,?)";
		database.execSQL(query, new Object[] { key, value });
	}

	public InputStream readDBBlob(String id) {
		InputStream stream = null;
		byte[] blob = null;

		String query = "SELECT DATA FROM objects WHERE ID=?";
		Cursor entryCursor = database.rawQuery(query, new String[] { String.valueOf(id) });

		if (entryCursor.moveToNext()) {
			blob = entryCursor.getBlob(0);
		}
		entryCursor.close();

		// No row, or a null DATA value, yields null rather than an empty stream.
		if (blob != null) {
			stream = new ByteArrayInputStream(blob);
		}
		return stream;
	}

	/**
	 * The object graph must be Serializable; writeObject throws otherwise, before anything is
	 * stored.
	 */
	public void writeDBObject(String id, Object object, int sizeLimit) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(baos);
		oo.writeObject(object);
		oo.close();
		writeDBBlob(id, baos.toByteArray(), sizeLimit);
	}

	/**
	 * Reads the whole stream into memory and closes it, even when a read fails, before the size
	 * check.
	 */
	public void writeDBBlob(String id, InputStream in, int sizeLimit) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int blockSize;

		try {
			while ((blockSize = in.read(buffer)) != -1) {
				baos.write(buffer, 0, blockSize);
			}
		} finally {
			in.close();
		}
		baos.close();

		writeDBBlob(id, baos.toByteArray(), sizeLimit);

	}

	public Object readDBObject(String id) throws StreamCorruptedException, IOException, OptionalDataException, ClassNotFoundException {
		InputStream blob = readDBBlob(id);
		// An absent ID gives null; the stored bytes must be a serialized object, or readObject
		// throws.
		if (blob == null)
			return null;
		ObjectInputStream in = new ObjectInputStream(blob);
		Object o = in.readObject();
		in.close();
		return o;
	}

	public void writeDBBlob(String id, byte[] data, int sizeLimit) throws IOException {
		// A limit of -1 disables the check. For example, 2048 bytes against a 1024 limit throws
		// and leaves any existing row untouched.
		if (sizeLimit != -1 && data.length > sizeLimit) {
			throw new IOException("Blob with id " + id + " is too large, limit " + sizeLimit);
		}

		// Deleting and then inserting replaces any earlier row with this ID, so writes through
		// these methods keep one row per ID.
		String query = "DELETE FROM objects WHERE ID=?";
		database.execSQL(query, new Object[] { id });

		query = "INSERT INTO objects (ID,DATA) VALUES(?,?)";
		database.execSQL(query, new Object[] { id, data });
	}

	public void deleteDBBlob(String id) {
		String query;
		// A null id clears the whole objects table.
		if (id == null) {
			query = "DELETE FROM objects";
			database.execSQL(query);
		} else {
			query = "DELETE FROM objects WHERE ID=?";
			database.execSQL(query, new Object[] { id });
		}
	}

	public void executeQuery(String query) {
		database.execSQL(query);
	}

}
