/*
 * Reads and writes saved login records (address, login, password, timestamp) in the table that
 * MySQLiteOpenHelper creates. open must be called before any other method, because each of them
 * uses the database field that open sets. close releases the helper's connection. Rows come back
 * as LoginContext objects in the order SQLite returns them.
 */
package com.elrilor.mercure.smart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elrilor.mercure.smart.vo.LoginContext;

import java.util.ArrayList;
import java.util.List;

public class LoginContextDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteOpenHelper mySQLiteOpenHelper;

	public LoginContextDataSource(Context context) {
		mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
	}

	/**
	 * Opens or creates the database file. Until this runs, database is null and every query method
	 * throws NullPointerException.
	 */
	public void open() throws SQLException {
		database = mySQLiteOpenHelper.getWritableDatabase();
	}

	public void close() {
		mySQLiteOpenHelper.close();
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the row, for instance when a null value
	 * breaks a NOT NULL column. The timestamp goes into a TEXT column and is read back with
	 * getLong.
	 */
	public long insert(String ipAddress, String login, String password, long timestamp) {
		ContentValues values = new ContentValues();

		values.put(MySQLiteOpenHelper.COLUMN_ADDRESS, ipAddress);
		values.put(MySQLiteOpenHelper.COLUMN_LOGIN, login);
		values.put(MySQLiteOpenHelper.COLUMN_PASSWORD, password);
		values.put(MySQLiteOpenHelper.COLUMN_TIMESTAMP, timestamp);

		return database.insert(MySQLiteOpenHelper.TABLE_NAME, null, values);
	}
	
    public int update(int id, String ipAddress, String login, String password, long timestamp) {
        ContentValues values = new ContentValues();

        values.put(MySQLiteOpenHelper.COLUMN_ADDRESS, ipAddress);
        values.put(MySQLiteOpenHelper.COLUMN_LOGIN, login);
        values.put(MySQLiteOpenHelper.COLUMN_PASSWORD, password);
        values.put(MySQLiteOpenHelper.COLUMN_TIMESTAMP, timestamp);

        // Returns the number of rows changed: 1 if a row with this id exists, 0 otherwise. The id
        // is an int, so the concatenated where clause is always a numeric comparison.
        return database.update(MySQLiteOpenHelper.TABLE_NAME, values, MySQLiteOpenHelper.COLUMN_ID + " = " + id, null);
    }

	public void delete(int id) {
		// Deleting an id that does not exist changes nothing and raises no error.
		database.delete(MySQLiteOpenHelper.TABLE_NAME, MySQLiteOpenHelper.COLUMN_ID + " = " + id, null);
	}

	public List<LoginContext> getAll() {
		List<LoginContext> loginContexts = new ArrayList<LoginContext>();

		Cursor cursor = database.rawQuery("SELECT * FROM " + MySQLiteOpenHelper.TABLE_NAME, null);

		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Columns are read by position, so this depends on SELECT * returning them in the
			// declared order: id, address, login, password, timestamp.
			LoginContext loginContext = new LoginContext(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getLong(4));
			loginContexts.add(loginContext);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		return loginContexts;
	}
	
	public int getCount() {
		// Counts the rows a full SELECT returns, which matches getAll().size().
		Cursor cursor = database.rawQuery("SELECT * FROM " + MySQLiteOpenHelper.TABLE_NAME, null);
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
}
