/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. onCreate builds all
 * eight tables at schema version 4, and onUpgrade brings older files forward by running
 * version-specific blocks in order. The tables hold stream events, button click counters, a uid,
 * serialized objects keyed by string, settings, push registrations, ad events and preroll file
 * paths.
 */
package com.velmetec.apptronic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
	SQLite helper class
 */

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, so a schema change
	 * needs a block there as well as in onCreate.
	 */
	private static final int DATABASE_VERSION = 4;
	
	// Database name
	private static final String DATABASE_NAME = "apptronic.db";
 
	// Tables
	private static final String TABLE_STREAMS = "streams";
	private static final String TABLE_BUTTON_CLICKS = "clicks";
	private static final String TABLE_UID = "uid";
	private static final String TABLE_OBJECTS = "objects";
	private static final String TABLE_SETTINGS = "settings";
	private static final String TABLE_PUSH_REGISTRATIONS = "pushregistrations";
	private static final String TABLE_ADEVENTS = "adevents";
	private static final String TABLE_PREROLLS = "prerolls";

	 
    
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}


	
	/**
	 * Runs only when the database file does not exist yet, so it must build the same schema that
	 * onUpgrade reaches.
	 */
	@Override
	  public void onCreate(SQLiteDatabase db) {
	            String query = "CREATE TABLE " + TABLE_STREAMS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,STREAM_ID INTEGER,DURATION INTEGER DEFAULT NULL, LOG_ID INTEGER DEFAULT NULL, ACTION VARCHAR(255))";
		  		db.execSQL(query);    
	  		
		  	    query = "CREATE TABLE " + TABLE_BUTTON_CLICKS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,BUTTON_ID INTEGER,COUNTER INTEGER)";
		  	  	db.execSQL(query);

		  		query = "CREATE TABLE " + TABLE_UID + " (UID VARCHAR(32))";
	  	  		db.execSQL(query);
	  	  		
	  	  		// storage for serialized objects
	  	  		query = "CREATE TABLE " + TABLE_OBJECTS + " (ID VARCHAR(255) PRIMARY KEY, DATA BLOB)";
	  	  		db.execSQL(query);

	  	  		// SQLite does not enforce VARCHAR lengths, but the primary key keeps each setting
	  	  		// key unique.
	  	  		query = "CREATE TABLE " + TABLE_SETTINGS + " (SETTING_KEY VARCHAR(16) PRIMARY KEY,SETTING_VALUE VARCHAR(255))";
	  	  		db.execSQL(query);

	  	  		query = "CREATE TABLE " + TABLE_PUSH_REGISTRATIONS + " (PUSH_ID VARCHAR(255),PUSH_SYSTEM VARCHAR(48))";
	  	  		db.execSQL(query);
				query = "CREATE TABLE " + TABLE_ADEVENTS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,EVENT_NAME VARCHAR(255),EVENT_URL VARCHAR(255))";
				db.execSQL(query);
				query = "CREATE TABLE " + TABLE_PREROLLS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,URL VARCHAR(255),FILEPATH VARCHAR(255))";
				db.execSQL(query);

	  };
	 
	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	       	// Only version 1 enters here, and it creates streams with ACTION already present,
	       	// which is why the ACTION block requires oldVersion above 1. Tracing 1 to 4: this
	       	// block runs, then the three newer tables are created, then objects are cleared.
	       	if(oldVersion == 1 && newVersion >= 2) {
	       	 // add streams table
	           
	           String query = "CREATE TABLE " + TABLE_STREAMS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,STREAM_ID INTEGER,DURATION INTEGER DEFAULT NULL, LOG_ID INTEGER DEFAULT NULL, ACTION VARCHAR(255) DEFAULT 'streamlist')";
	  		db.execSQL(query);    
	  		
	  	    
	  	 // add table for settings
	  	   query = "CREATE TABLE " + TABLE_SETTINGS + " (SETTING_KEY VARCHAR(16) PRIMARY KEY,SETTING_VALUE VARCHAR(255))";
	  		db.execSQL(query);    
	  		
	  		// add counter column
	           query = "ALTER TABLE "+TABLE_BUTTON_CLICKS+" ADD COLUMN COUNTER INTEGER";
	           db.execSQL(query);
	       }

		// Tracing 2 to 4: ads is dropped and COUNTER is added here, then ACTION and the three
		// newer tables are added below.
		if(oldVersion == 2 && newVersion >= 3) {
			String query = "DROP TABLE ads";
			db.execSQL(query);
			// add counter column
			query = "ALTER TABLE "+TABLE_BUTTON_CLICKS+" ADD COLUMN COUNTER INTEGER";
			db.execSQL(query);


		}

		// Existing rows in versions 2 and 3 read 'streamlist' from the added column's default.
		if(oldVersion > 1  && oldVersion < 4) {
			String query = "ALTER TABLE " + TABLE_STREAMS + " ADD COLUMN ACTION VARCHAR(255) DEFAULT 'streamlist' ";
			db.execSQL(query);
		}
		if(oldVersion < 4) {
			String query = "CREATE TABLE " + TABLE_PUSH_REGISTRATIONS + " (PUSH_ID VARCHAR(255),PUSH_SYSTEM VARCHAR(48))";
			db.execSQL(query);
			query = "CREATE TABLE " + TABLE_ADEVENTS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,EVENT_NAME VARCHAR(255),EVENT_URL VARCHAR(255))";
			db.execSQL(query);
			query = "CREATE TABLE " + TABLE_PREROLLS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,URL VARCHAR(255),FILEPATH VARCHAR(255))";
			db.execSQL(query);
		}

		//reset all stored objects
		String query = "DELETE FROM "+TABLE_OBJECTS;
		// Runs on every upgrade whatever the versions, so serialized data saved before the upgrade
		// is discarded while other tables keep their rows.
		db.execSQL(query);

	}

	
	
  
}
