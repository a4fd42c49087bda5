package com.pelnorex.rccRed.sql_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.createTableIfNotExists;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.formatDate;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.getString;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.parseDate;

/**
 * The company news fetched by News_ConnectTask, grouped by parent title (e.g. a branch) and child
 * title. Every get reads the table afresh, newest news first.
 */
public class News_SqlHelper {
	private static final String TABLE_NAME = Feeds.NEWS_TABLE_NAME;
	// label of the spinner's first child title, which lists all news of the parent title
	private static final String ALL_CHILD_TITLE = "全部";
	private SQLiteDatabase _dataBase = null;

	/**
	 * IDs of the news read when the news was last replaced, so that the same news re-inserted
	 * stays read.
	 */
	private HashSet<String> _readNewsIDSet;


	public News_SqlHelper(Context context, SQLiteDatabase dataBase) {
		this._dataBase = dataBase;
		// create table if not exists
		createTableIfNotExists(this._dataBase, TABLE_NAME, COLUMN.values());
		this._readNewsIDSet = new HashSet<String>();
	}


	/**
	 * Fills the list with the distinct parent titles, in the order the server sent them.
	 */
	public void getParentTitle(ArrayList<String> list) {
		list.clear();
		getTitles(list, COLUMN.PARENT_LEVEL, null, null);
	}


	/**
	 * Fills the list with the "all" entry (position 0) and the distinct child titles of the
	 * parent title.
	 */
	public void getChildTitle(ArrayList<String> list, String parentTitle) {
		list.clear();
		list.add(ALL_CHILD_TITLE);
		getTitles(list, COLUMN.CHILD_LEVEL, COLUMN.PARENT_LEVEL.getValue() + "=?", new String[] { parentTitle });
	}


	public void getNewsByParentTitle(ArrayList<NewsObj> list, String parentTitle) {
		getNews(list, COLUMN.PARENT_LEVEL.getValue() + "=?", new String[] { parentTitle });
	}


	public void getNewsByChildTitle(ArrayList<NewsObj> list, String childTitle, String parentTitle) {
		getNews(list, COLUMN.CHILD_LEVEL.getValue() + "=? AND " + COLUMN.PARENT_LEVEL.getValue() + "=?", new String[] { childTitle, parentTitle });
	}


	public boolean removeNews(String newsID) {
		synchronized (this) {
			try {
				_dataBase.delete(TABLE_NAME, COLUMN.NEWS_ID.getValue() + "=?", new String[] { newsID });
			} catch (Exception e) {
				Log.d("Error", "News_SqlHelper - removeNews");
				return false;
			}
		}
		return true;
	}


	/**
	 * The get methods query the table on every call, so there is no cursor left to refresh; the
	 * screens' next get shows the current news.
	 */
	public void updateAllCursor() {
	}


	public void updateCursorByParentTitle(String parentTitle) {
	}


	public void updateCursorByChildTitle(String parentTitle, String childTitle) {
	}


	public boolean updateToReadByNewsID(String newsID) {
		synchronized (this) {
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(COLUMN.IS_READ.getValue(), "true");
				_dataBase.update(TABLE_NAME, updateValues, COLUMN.NEWS_ID.getValue() + "=?", new String[] { newsID });
			} catch (Exception e) {
				Log.d("Error", "News_SqlHelper - updateToReadByNewsID");
				return false;
			}
		}
		return true;
	}


	/**
	 * Deletes all news before the fetched news is inserted again; the IDs of read news are kept
	 * so that the same news comes back read.
	 */
	public boolean removeAllMyInformation() {
		synchronized (this) {
			try {
				_readNewsIDSet.clear();
				Cursor mCursor = _dataBase.query(TABLE_NAME, new String[] { COLUMN.NEWS_ID.getValue() }, COLUMN.IS_READ.getValue() + "=?", new String[] { "true" }, null, null, null);
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					_readNewsIDSet.add(mCursor.getString(0));
					mCursor.moveToNext();
				}
				mCursor.close();
				_dataBase.delete(TABLE_NAME, null, null);
			} catch (Exception e) {
				Log.d("Error", "News_SqlHelper - removeAllMyInformation");
				return false;
			}
		}
		return true;
	}


	public long insertNewsIntoDB(NewsObj news) {
		long result = -1;
		synchronized (this) {
			try {
				ContentValues insertValues = new ContentValues();
				insertValues.put(COLUMN.NEWS_ID.getValue(), news.getNewsID());
				insertValues.put(COLUMN.TITLE.getValue(), news.getTitle());
				insertValues.put(COLUMN.PARENT_LEVEL.getValue(), news.getParentLevel());
				insertValues.put(COLUMN.CHILD_LEVEL.getValue(), news.getChildLevel());
				insertValues.put(COLUMN.AUTHOR.getValue(), news.getAuthor());
				// A missing date is set to now on the news itself, and that value is stored.
				if (news.getCreateDate() == null)
					news.setCreateDate(new Date());
				insertValues.put(COLUMN.CREATE_DATE.getValue(), formatDate(news.getCreateDate()));
				insertValues.put(COLUMN.IS_READ.getValue(), (news.getIsRead() || _readNewsIDSet.contains(news.getNewsID())) + "");
				insertValues.put(COLUMN.CONTENT.getValue(), news.getContent());
				insertValues.put(COLUMN.LINK.getValue(), news.getLink());
				result = _dataBase.insertOrThrow(TABLE_NAME, null, insertValues);
			} catch (Exception e) {
				Log.d("Error", "News_SqlHelper - insertNewsIntoDB");
				result = -1;
			}
		}
		return result;
	}


	/**
	 * Adds the distinct values of the column, in the order of their first row.
	 */
	private void getTitles(ArrayList<String> list, COLUMN column, String where, String[] whereArgs) {
		try {
			Cursor mCursor = _dataBase.query(TABLE_NAME, new String[] { column.getValue() }, where, whereArgs, column.getValue(), null, "MIN(" + COLUMN.ID.getValue() + ")");
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				String title = mCursor.getString(0);
				if (title != null)
					list.add(title);
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "News_SqlHelper - getTitles");
		}
	}


	/**
	 * Clears the list and refills it in place (the screens' adapters hold the same list), newest
	 * first.
	 */
	private void getNews(ArrayList<NewsObj> list, String where, String[] whereArgs) {
		list.clear();
		try {
			Cursor mCursor = _dataBase.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN.CREATE_DATE.getValue() + " DESC, " + COLUMN.ID.getValue() + " ASC");
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				NewsObj news = createNewsObj(mCursor);
				if (news != null)
					list.add(news);
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "News_SqlHelper - getNews");
		}
	}


	private NewsObj createNewsObj(Cursor cursor) {
		NewsObj news = null;
		try {
			news = new NewsObj();
			news.setNewsID(getString(cursor, COLUMN.NEWS_ID));
			news.setTitle(getString(cursor, COLUMN.TITLE));
			news.setParentLevel(getString(cursor, COLUMN.PARENT_LEVEL));
			news.setChildLevel(getString(cursor, COLUMN.CHILD_LEVEL));
			news.setAuthor(getString(cursor, COLUMN.AUTHOR));
			// A date that SAVE_FORMAT cannot parse throws, and the row is skipped.
			news.setCreateDate(parseDate(getString(cursor, COLUMN.CREATE_DATE)));
			news.setIsRead(Boolean.parseBoolean(getString(cursor, COLUMN.IS_READ).trim()));
			news.setContent(getString(cursor, COLUMN.CONTENT));
			news.setLink(getString(cursor, COLUMN.LINK));
		} catch (Exception e) {
			Log.d("Error", "News_SqlHelper - createNewsObj");
			return null;
		}
		return news;
	}


	public enum COLUMN implements DataBaseSqlHelper.Column {
		ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
		NEWS_ID("NewsID", "VARCHAR"),
		TITLE("Title", "VARCHAR"),
		// parent title, e.g. "總行"
		PARENT_LEVEL("ParentLevel", "VARCHAR"),
		// child title under the parent title
		CHILD_LEVEL("ChildLevel", "VARCHAR"),
		AUTHOR("Author", "VARCHAR"),
		// RcEnum.SAVE_FORMAT
		CREATE_DATE("CreateDate", "VARCHAR"),
		IS_READ("IsRead", "VARCHAR"),
		// HTML
		CONTENT("Content", "VARCHAR"),
		LINK("Link", "VARCHAR");


		String _value;
		String _type;


		COLUMN(String value, String type) {
			this._value = value;
			this._type = type;
		}


		public String getValue() {
			return _value;
		}


		public String getType() {
			return _type;
		}
	}
}
