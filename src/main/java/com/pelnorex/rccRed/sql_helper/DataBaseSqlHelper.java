package com.pelnorex.rccRed.sql_helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.RcEnum;

import java.util.Date;

/**
 * Opens (or creates) the app's one database. The file lives in the context's database folder;
 * each *_SqlHelper creates its own table from its COLUMN enum when it is built, so onCreate makes
 * none.
 */
public class DataBaseSqlHelper extends SQLiteOpenHelper {

	public DataBaseSqlHelper(Context context) {
		super(context, Feeds.DATABASE_NAME, null, Feeds.DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// the tables are created by the helpers that use them, with createTableIfNotExists below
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


	/**
	 * A column of a helper's table: its name and SQL type (the helpers' COLUMN enums).
	 */
	interface Column {
		String getValue();

		String getType();
	}


	/**
	 * Creates a helper's table from its columns, in their order, if the table is not there yet.
	 */
	static void createTableIfNotExists(SQLiteDatabase dataBase, String tableName, Column[] columns) {
		String open_table_sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
		int i = 0;
		for (Column column : columns) {
			if (i != 0)
				open_table_sql = open_table_sql + ",";
			open_table_sql = open_table_sql + column.getValue() + " " + column.getType();
			i++;
		}
		open_table_sql = open_table_sql + ")";
		try {
			dataBase.execSQL(open_table_sql);
		} catch (SQLException e) {
			Log.d("Error", "DataBaseSqlHelper - createTableIfNotExists " + tableName);
		}
	}


	/**
	 * The column's text in the cursor's row, "" for null.
	 */
	static String getString(Cursor cursor, Column column) {
		String value = cursor.getString(cursor.getColumnIndex(column.getValue()));
		return (value == null) ? "" : value;
	}


	// RcEnum.SAVE_FORMAT is shared by several threads
	static String formatDate(Date date) {
		synchronized (RcEnum.SAVE_FORMAT) {
			return RcEnum.SAVE_FORMAT.format(date);
		}
	}


	static Date parseDate(String date) throws java.text.ParseException {
		synchronized (RcEnum.SAVE_FORMAT) {
			return RcEnum.SAVE_FORMAT.parse(date);
		}
	}
}
