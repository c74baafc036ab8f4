/*
 * Stores download records in one SQLite table and exposes them through the ContentProvider
 * interface. Every URI maps to that same table, and callers' selection, projection and sort
 * strings pass straight to SQLite. Each data method is synchronized on the provider, catches
 * SQLException, logs it and returns a default (0 or null). Single-row writes notify observers of
 * the given URI, and query cursors register for that URI so they see those notifications.
 */
package com.galdador.c5music.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

public class DMProvider extends ContentProvider {

	private static final String TAG = "DBProvider";
	private static final String DATABASE_TABLE = "DBDownload";
	private DMDatabase mDMDatabase;

	/**
	 * Any version change, whether up or down, drops and recreates the table, so stored rows are
	 * lost.
	 */
	private class DMDatabase extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "DMDatabase.db";
		private static final int DATABASE_VERSION = 2;

		public DMDatabase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DownloadDefines.DBDownload.CREATE_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS "
						+ DATABASE_TABLE);
				db.execSQL(DownloadDefines.DBDownload.CREATE_TABLE_SQL);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS "
						+ DATABASE_TABLE);
				db.execSQL(DownloadDefines.DBDownload.CREATE_TABLE_SQL);
			}
		}
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// The helper is built here, so onCreate does nothing. The database file is opened lazily
		// on the first get*Database call.
		mDMDatabase = new DMDatabase(context);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;

		try {
			DMDatabase dbHelper =  mDMDatabase;
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			count = db.delete(DATABASE_TABLE, selection, selectionArgs);

		} catch (SQLException e) {
			Log.e(TAG, "delete SQLException! uri = " + uri);
			e.printStackTrace();
		}

		// Notifies even when the delete failed or matched no rows.
		notifyChange(uri);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		Uri returnUri = null;
		long rowId = -1;

		try {
			SQLiteDatabase db = mDMDatabase.getWritableDatabase();
			rowId = db.insert(DATABASE_TABLE, null, initialValues);
		} catch (SQLException e) {
			Log.e(TAG, "insert SQLException! uri = " + uri);
			e.printStackTrace();
		}

		// SQLiteDatabase.insert returns -1 on failure. For example, row 5 yields the caller's URI
		// with "/5" appended.
		if (rowId >= 0) {
			notifyChange(uri);
			returnUri = Uri.withAppendedPath(uri, Long.toString(rowId));
		}

		return returnUri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor c = null;

		try {
			SQLiteDatabase db = mDMDatabase.getReadableDatabase();
			c = db.query(DATABASE_TABLE, projection, selection, selectionArgs,
					null, null, sortOrder);
		} catch (SQLException e) {
			Log.e(TAG, "query SQLException! uri = " + uri);
			e.printStackTrace();
		}

		if (c != null) {
			// Ties the cursor to this URI so notifyChange on it from insert, update or delete
			// reaches the cursor's observers.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;

		try {
			count = mDMDatabase.getWritableDatabase().update(DATABASE_TABLE, values, selection, selectionArgs);
		} catch (SQLException e) {
			Log.e(TAG, "update SQLException! uri = " + uri);
			e.printStackTrace();
		}

		notifyChange(uri);

		return count;
	}

	@Override
	public synchronized int bulkInsert(Uri uri, ContentValues[] values) {

		int numberInserted = 0;
		SQLiteDatabase db = null;

		try {
			db = mDMDatabase.getWritableDatabase();
			// All inserts run in one transaction. If an SQLException escapes the loop,
			// setTransactionSuccessful is skipped and the transaction is not committed.
			db.beginTransaction();

			for (ContentValues temp : values) {

				// Null entries are skipped and not counted.
				if (temp == null)
					continue;

				long rowId = db.insert(DATABASE_TABLE, null, temp);

				if (rowId >= 0) {
					numberInserted += 1;
					// Writes the new row id back into the caller's ContentValues object under
					// "_id".
					temp.put("_id", rowId);
				} else {
					Log.e(TAG, "bulkInsert() : Insert data to database failed.");
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
			e.printStackTrace();
		} finally {
			Sys.dbEndTransactionWithProtection(db);
		}

		// Unlike insert, no change notification is sent here.
		return (numberInserted);
	}

	private final void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

}
