package com.pelnorex.rccRed.sql_helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnorex.rccRed.Feeds;

/**
 * Opens (or creates) the app's one database. The file lives in the context's database folder;
 * each *_SqlHelper creates its own table from its COLUMN enum, so no table is made here.
 */
public class DataBaseSqlHelper extends SQLiteOpenHelper {

	public DataBaseSqlHelper(Context context) {
		super(context, Feeds.DATABASE_NAME, null, Feeds.DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// the tables are created by the helpers that use them (isTableExists / createNewTable)
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing to migrate: every table of this version is created with all its columns
	}


	/**
	 * The writable database shared by all helpers; MainApplication closes it in onTerminate.
	 */
	public SQLiteDatabase getDataBase() {
		return getWritableDatabase();
	}
}
