/*
 * Defines the schema of the local login-context database and lets SQLiteOpenHelper create it on
 * first use or rebuild it on a version change. The public column and table constants are shared
 * with LoginContextDataSource, which builds its queries from them.
 */
package com.elrilor.mercure.smart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "loginContexts.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which drops the table with every
	 * saved row before recreating it empty.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME = "login_contexts";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_LOGIN = "login";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	
	public MySQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// AUTOINCREMENT stops ids of deleted rows from being reused. Every other column is NOT
		// NULL, so inserting a null value fails.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ADDRESS
				+ " TEXT NOT NULL, " + COLUMN_LOGIN + " TEXT NOT NULL, " + COLUMN_PASSWORD + " TEXT NOT NULL, " + COLUMN_TIMESTAMP
				+ " TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
