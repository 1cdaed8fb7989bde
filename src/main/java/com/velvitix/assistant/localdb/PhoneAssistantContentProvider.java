/*
 * Keeps the app's local SQLite data for downloads, catalog apps, comments, pictures, type and top
 * lists, keywords, apps with updates, click and download statistics, network traffic readings and
 * a package white list, and maps its rows to and from model objects. The constructor opens one
 * database handle, and every method shares it. Generic query, insert, update and delete wrappers
 * run each statement in its own transaction, print and swallow exceptions, and return null or 0 on
 * failure; the typed methods build their WHERE clauses as SQL text and call those wrappers.
 * Install state is kept in step across the download, update and app tables by the updateAppState
 * variants. Traffic readings are stored per uid, with uid 1 as the summary row:
 * update_insertTraffic turns running totals into increments through queryLast, queryReset,
 * queryBetween and subByUid, the day, week, month and trend queries sum the increments, and
 * deleteLastMonth folds older rows into one row per uid.
 */
package com.velvitix.assistant.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velvitix.assistant.model.AppCommentParse;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppDownloadStatistic;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.AppTopItemParse;
import com.velvitix.assistant.model.AppTypeItemParse;
import com.velvitix.assistant.model.KeywordParse;
import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.model.PictureStatistic;
import com.velvitix.assistant.model.TrafficInfo;
import com.velvitix.assistant.model.TrendInfo;
import com.velvitix.assistant.util.FunctionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhoneAssistantContentProvider {
	/**
	 * Used after construction only to open the separate copy database and to pass to
	 * FunctionUtil.queryTrafficInfo when a traffic query gives no cursor.
	 */
	private Context mContext = null;
	/**
	 * The constructor checks it for null before use. When it is null, db is never opened and every
	 * wrapper returns its empty result.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * The one handle that every method shares. The wrappers check it for null, but a few methods,
	 * such as queryDownloadApp_State, queryReset and queryLast, call rawQuery on it directly
	 * instead.
	 */
	private SQLiteDatabase db = null;

	public PhoneAssistantContentProvider(Context context) {
		mContext = context;

		// If getWritableDatabase throws, db stays null. The wrapper methods below then return null
		// or 0 instead of touching the database.
		databaseHelper = DatabaseHelper.getInstance(mContext);
		if (null != databaseHelper) {
			try {
				// SQLiteOpenHelper opens the file here, and creates or upgrades it through the
				// helper's callbacks when needed.
				db = databaseHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// quotes a text value as an SQL string literal
	private static String quote(String value) {
		// String.valueOf turns a null argument into the four letters "null", so null is matched as
		// that text and not as SQL NULL. Embedded single quotes are doubled: O'Neil becomes
		// 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * db keeps pointing at the closed database afterwards, so this provider is not meant to be
	 * used again after the call.
	 */
	public void closeDatabase() {
		if (null != db) {
			db.close();
		}
	}

	/**
	 * Runs the query in its own transaction. The returned cursor belongs to the caller, who must
	 * close it. Any exception, or a database that is not open, gives null.
	 */
	public Cursor query(String table, String selection, String sortOrder) {
		Cursor mCursor = null;
		if (db != null) {
			try {
				// An Android cursor fetches its rows when it is first moved or counted, which here
				// happens after endTransaction. The transaction therefore covers preparing the
				// statement, not the caller's reads.
				db.beginTransaction();
				// Passing null columns selects every column. selection is raw SQL built by the
				// callers, and no selection arguments are bound.
				mCursor = db.query(table, null, selection, null, null, null,
						sortOrder);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Resetting the result means a failed query hands back null rather than a cursor
				// that may be unusable.
				mCursor = null;
				e.printStackTrace();
			} finally {
				// Runs on every path. Without setTransactionSuccessful the transaction is rolled
				// back, which changes nothing for a read.
				db.endTransaction();
			}
		}
		return mCursor;
	}

	/**
	 * Same as above but with a GROUP BY. It is used with APPID to keep one row per app id.
	 */
	public Cursor query(String table, String selection, String groupBy,
			String sortOrder) {
		Cursor mCursor = null;
		if (db != null) {
			try {
				db.beginTransaction();
				// With SELECT * grouped by a column, SQLite takes the other columns from one row
				// of each group, and the query does not fix which row.
				mCursor = db.query(table, null, selection, null, groupBy, null,
						sortOrder);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				mCursor = null;
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return mCursor;
	}

	/**
	 * Returns 0 when the database is not open or an exception is thrown; SQLiteDatabase.insert
	 * itself reports failure as -1. Each call commits on its own, so a series of calls is not
	 * atomic.
	 */
	public long insert(String table, ContentValues values) {
		// Stays 0 when db is null or the insert throws. A real SQLite row id is positive.
		long rowid = 0;
		if (db != null) {
			try {
				db.beginTransaction();
				// The null second argument is the nullColumnHack. A row the database rejects comes
				// back as -1 from SQLiteDatabase.insert and is passed on unchanged.
				rowid = db.insert(table, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return rowid;
	}

	/**
	 * Returns the number of rows changed. That is 0 when none matched, on error, or without a
	 * database. where is raw SQL, so text values must go through quote first.
	 */
	public int update(String table, ContentValues values, String where, String... whereArgs) {
		int rownum = 0;
		if (db != null) {
			try {
				db.beginTransaction();
				// whereArgs fill the ? placeholders in where. Most callers pass none and embed
				// their values directly, while updateAppState(String, int) binds the path this
				// way.
				rownum = db.update(table, values, where, whereArgs);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return rownum;
	}

	/**
	 * A null where deletes every row of the table; the clear-all methods below rely on this.
	 */
	public int delete(String table, String where) {
		int linenum = 0;
		if (db != null) {
			try {
				db.beginTransaction();
				// No arguments are bound, so where must already hold its values as SQL literals.
				// Numbers are concatenated as they are, and text goes through quote.
				linenum = db.delete(table, where, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		return linenum;
	}

	/**
	 * Every row with DOWNLOADSTATE 4 is read.
	 */
	public ArrayList<AppParse> queryDownloadApp() {
		Cursor mCursor = null;
		ArrayList<AppParse> downloadAppList = new ArrayList<AppParse>();
		try {
			String where = DatabaseHelper.DOWNLOADSTATE + "=4";
			// No sort order is given, so rows come back in whatever order SQLite reads them.
			mCursor = query(DatabaseHelper.DOWNLOADAPP_TABLE, where, null);
			// The null check is part of the loop condition, so a failed query just gives back the
			// empty list.
			while (mCursor != null && mCursor.moveToNext()) {
				AppParse downloadAppParse = new AppParse();
				// The column index is looked up by name again for every field of every row. A
				// column missing from the table gives -1, the getter then throws, and the catch
				// below returns the rows read so far.
				downloadAppParse.setId(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.APPID)));
				downloadAppParse.setUrl(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.URL)));
				downloadAppParse.setIcon(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.ICON)));
				downloadAppParse.setName(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.NAME)));
				downloadAppParse.setPackageName(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.PACKAGENAME)));
				downloadAppParse.setLocalUrl(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.LOCALURL)));
				downloadAppParse.setAppSize(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.TOTALSIZE)));
				downloadAppParse.setLocalSize(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.LOCALSIZE)));
				downloadAppParse.setInstallStat(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.DOWNLOADSTATE)));
				downloadAppParse.setVersion(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.VERSION)));
				downloadAppParse.setVersionCode(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.VERSIONCODE)));
				downloadAppList.add(downloadAppParse);
				downloadAppParse = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				// Closing in finally releases the cursor even when a getter threw partway through
				// a row.
				mCursor.close();
			}
		}

		return downloadAppList;
	}

	/**
	 * Every row of the download table, with no filter and no order.
	 */
	public ArrayList<AppParse> queryDownloadAppInstat() {
		Cursor mCursor = null;
		ArrayList<AppParse> downloadAppList = new ArrayList<AppParse>();
		try {
			mCursor = query(DatabaseHelper.DOWNLOADAPP_TABLE, null, null);
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					AppParse downloadAppParse = new AppParse();
					downloadAppParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					downloadAppParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					downloadAppParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					downloadAppParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					downloadAppParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					downloadAppParse.setLocalUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.LOCALURL)));
					downloadAppParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.TOTALSIZE)));
					downloadAppParse.setLocalSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.LOCALSIZE)));
					downloadAppParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADSTATE)));
					downloadAppParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					downloadAppParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));
					downloadAppList.add(downloadAppParse);
					downloadAppParse = null;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return downloadAppList;
	}

	/**
	 * 下载数据库中所有状态
	 * 下载完成与正在下载的应用
	 */
	public ArrayList<AppParse> queryDownloadApp_State() {
		// Unlike the other list queries, this returns null rather than an empty list when no
		// cursor comes back. That includes a database that is not open, where the exception is
		// caught.
		ArrayList<AppParse> downloadAppList = null;
		Cursor mCursor = null;
		try {
			// Unlike the wrapper queries, this runs outside any transaction. It selects every
			// column of every row, with no filter or order.
			String sql = "select * from " + DatabaseHelper.DOWNLOADAPP_TABLE;
			mCursor = db.rawQuery(sql, null);
			if (mCursor != null) {
				downloadAppList = new ArrayList<AppParse>();
				while (mCursor.moveToNext()) {
					AppParse downloadAppParse = new AppParse();
					downloadAppParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					downloadAppParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					downloadAppParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					downloadAppParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					downloadAppParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					downloadAppParse.setLocalUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.LOCALURL)));
					downloadAppParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.TOTALSIZE)));
					downloadAppParse.setLocalSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.LOCALSIZE)));
					downloadAppParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADSTATE)));
					downloadAppParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					downloadAppParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));
					downloadAppList.add(downloadAppParse);
					downloadAppParse = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return downloadAppList;
		}
		
	public ArrayList<AppParse> queryDownloadApp(int state) {
		
		Cursor mCursor = null;
		// Created up front, so every failure path still returns an empty list, never null.
		ArrayList<AppParse> downloadAppList = new ArrayList<AppParse>();
		try {
			String where = "";
			// 4 selects exactly 4, 1 selects everything below 4, and any other value selects
			// everything except 4. Rows come back sorted by state.
			if (state == 4) {
				where = DatabaseHelper.DOWNLOADSTATE + "=4";
			} else if (state == 1) {
				where = DatabaseHelper.DOWNLOADSTATE + "<4";
			} else {
				where = DatabaseHelper.DOWNLOADSTATE + "<>4";
			}

			mCursor = query(DatabaseHelper.DOWNLOADAPP_TABLE, where,
					DatabaseHelper.DOWNLOADSTATE);
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					AppParse downloadAppParse = new AppParse();
					downloadAppParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					downloadAppParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					downloadAppParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					downloadAppParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					downloadAppParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					downloadAppParse.setLocalUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.LOCALURL)));
					downloadAppParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.TOTALSIZE)));
					downloadAppParse.setLocalSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.LOCALSIZE)));
					downloadAppParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADSTATE)));
					downloadAppParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					downloadAppParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));
					downloadAppList.add(downloadAppParse);
					downloadAppParse = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return downloadAppList;
	}

	// 是否下载
	public boolean isDownload(String path) {
		// True when some row at this path has a state other than 4.
		String where = "";
		where = DatabaseHelper.DOWNLOADSTATE + "<>4"
				+ " and " + DatabaseHelper.LOCALURL + "=" + quote(path);
		// getCount runs the query and counts every matching row. Any count above zero gives true,
		// so several rows at one path give the same answer as one.
		Cursor mCursor = query(DatabaseHelper.DOWNLOADAPP_TABLE, where, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			return true;
		}
		// Also reached when the query failed or the database is not open, so false does not prove
		// that no row exists.
		return false;
	}

	public long insertDownloadApp(AppParse dlap) {
		long rowid = 0;
		{
			// Copies eleven download columns from the AppParse. The table's own ID column is not
			// set here.
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.APPID, dlap.getId());
			values.put(DatabaseHelper.URL, dlap.getUrl());
			values.put(DatabaseHelper.ICON, dlap.getIcon());
			values.put(DatabaseHelper.NAME, dlap.getName());
			values.put(DatabaseHelper.PACKAGENAME, dlap.getPackageName());
			values.put(DatabaseHelper.LOCALURL, dlap.getLocalUrl());
			values.put(DatabaseHelper.TOTALSIZE, dlap.getAppSize());
			values.put(DatabaseHelper.LOCALSIZE, dlap.getLocalSize());
			values.put(DatabaseHelper.DOWNLOADSTATE, dlap.getInstallStat());
			values.put(DatabaseHelper.VERSION, dlap.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, dlap.getVersionCode());
			// Nothing stops a second row for the same app id or path. The deletes by path, package
			// or app id remove all such rows at once.
			rowid = insert(DatabaseHelper.DOWNLOADAPP_TABLE, values);
		}
		return rowid;
	}

	public int deleteDownloadByPath(String apkpath) {
		// The path is quoted, so paths that contain apostrophes still match. Only the download
		// table changes, and INSTALLSTATE elsewhere is left as it was, unlike
		// deleteDownloadApp(String).
		String where = DatabaseHelper.LOCALURL + " = " + quote(apkpath);
		int linenum = delete(DatabaseHelper.DOWNLOADAPP_TABLE, where);
		return linenum;
	}

	public int updateDownloadAppSize(long id, long size) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.LOCALSIZE, size);
			// Matches by app id, so every download row of that app gets the new size.
			// DOWNLOADSTATE is not changed.
			String where = DatabaseHelper.APPID + " = " + id;
			linenum = update(DatabaseHelper.DOWNLOADAPP_TABLE, values, where);
		}
		return linenum;
	}

	/**
	 * Writes size and state to the download row, then copies the same state into INSTALLSTATE of
	 * both the update table and the app table, matched by app id. The three updates commit
	 * separately.
	 */
	public int updateDownloadApp(long id, long size, int state) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.LOCALSIZE, size);
			values.put(DatabaseHelper.DOWNLOADSTATE, state);
			String where = DatabaseHelper.APPID + " = " + id;
			linenum = update(DatabaseHelper.DOWNLOADAPP_TABLE, values, where);
			// Runs even when no download row matched, so the update table and the app table get
			// the state anyway. The returned count covers only the download table.
			updateAppState(id, state);
		}
		return linenum;
	}

	/**
	 * The int argument is written as INSTALLSTATE into both the update table and the app table,
	 * for every row with this package name.
	 */
	public void updateAppStateByPackageName(String pakage, int id) {
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.INSTALLSTATE, id);
			String where = DatabaseHelper.PACKAGENAME + "=" + quote(pakage);
			 // Both update counts are dropped, so the caller cannot tell whether either table held
			 // the package.
			 update(DatabaseHelper.CANUPDATE_TABLE, values, where);
			 update(DatabaseHelper.APP_TABLE, values,where);
		}
	}

	/**
	 * The state also goes into INSTALLSTATE of the update table and the app table through
	 * updateAppStateByPackageName.
	 */
	public int updateDownloadAppByPackage(String pakage, int state) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.DOWNLOADSTATE, state);
			String where = DatabaseHelper.PACKAGENAME + "=" + quote(pakage);
			linenum = update(DatabaseHelper.DOWNLOADAPP_TABLE, values, where);
			// Called whether or not any download row had this package.
			updateAppStateByPackageName(pakage, state);
		}
		return linenum;
	}

	/**
	 * After the download row is removed, the app's INSTALLSTATE goes back to 0 in both the update
	 * table and the app table.
	 */
	public int deleteDownloadApp(long appid) {
		String where = DatabaseHelper.APPID + " = " + appid;
		int linenum = delete(DatabaseHelper.DOWNLOADAPP_TABLE, where);
		// Here the order does not matter, because updateAppState(long, int) matches by app id and
		// does not look up the download rows.
		updateAppState(appid, 0);
		return linenum;
	}

	public int deleteDownloadApp(String localUrl) {
		String where = DatabaseHelper.LOCALURL + " = " + quote(localUrl);
		// This must run before the delete. updateAppState(String, int) finds the app ids through
		// the download rows at this path, and once those rows are gone its subquery matches
		// nothing, so no state would be reset.
		updateAppState(localUrl, 0);
		int linenum = delete(DatabaseHelper.DOWNLOADAPP_TABLE, where);
		return linenum;
	}

	/**
	 * INSTALLSTATE in the other tables is left as it was, unlike the other download delete methods
	 * here.
	 */
	public int deleteDownloadAppBypkg(String pkg) {
		// The package name is quoted, and every download row of that package is removed.
		String where = DatabaseHelper.PACKAGENAME + " = " + quote(pkg);
		int linenum = delete(DatabaseHelper.DOWNLOADAPP_TABLE, where);
		return linenum;
	}

	/**
	 * 根据路径，修改软件的状态
	 * The app ids are those of the download rows at this path, so it runs before those rows go.
	 */
	public void updateAppState(String localUrl, int id) {
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.INSTALLSTATE, id);
			// The path is bound as a ? argument rather than quoted in. Every app id that has a
			// download row at this path gets the state. Example: if rows for app ids 12 and 15
			// share the path, both apps are updated in both tables.
			String where = DatabaseHelper.APPID + " in (select " + DatabaseHelper.APPID + " from "
					+ DatabaseHelper.DOWNLOADAPP_TABLE + " where " + DatabaseHelper.LOCALURL + " = ?)";
			// The same where and argument serve both tables, since each has an APPID column. Each
			// update commits on its own.
			update(DatabaseHelper.CANUPDATE_TABLE, values, where, localUrl);
			update(DatabaseHelper.APP_TABLE, values, where, localUrl);
		}
	}

	/**
	 * Writes the list into a separate database file, copyphoneassistant.db, not the main database.
	 * Returns the row id of the last insert, or 0 for an empty list.
	 */
	public long insertLocaldata(ArrayList<AppParse> appal, long parentTypeid,
			long typeid, long parenttopid, long topid) {
		long rowid = 0;
		// This file is opened outside DatabaseHelper. Its app table must already exist, because
		// nothing here creates it, and the delete and inserts below depend on it.
		SQLiteDatabase db2 = mContext.openOrCreateDatabase(
				"copyphoneassistant.db", Context.MODE_PRIVATE, null);

		// The app table in the copy is emptied first, so after each call it holds only this list.
		db2.delete(DatabaseHelper.APP_TABLE, null, null);
		// There is no transaction around the loop, so each db2.insert commits on its own. A
		// rejected row gives -1 and the loop goes on with the next app.
		for (int i = 0; i < appal.size(); i++) {
			AppParse appparse = appal.get(i);

			ContentValues values = new ContentValues();
			// The four placement ids are the same for every row of one call, since they come from
			// the parameters, not from the list items.
			values.put(DatabaseHelper.PARENTTYPEID, parentTypeid);
			values.put(DatabaseHelper.TYPEID, typeid);
			values.put(DatabaseHelper.PARENTTOPID, parenttopid);
			values.put(DatabaseHelper.TOPID, topid);
			values.put(DatabaseHelper.APPID, appparse.getId());
			values.put(DatabaseHelper.ICON, appparse.getIcon());
			values.put(DatabaseHelper.NAME, appparse.getName());
			values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
			values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
			values.put(DatabaseHelper.DOWNLOADTIMES,
					appparse.getDownloadTimes());
			values.put(DatabaseHelper.DOWNLOADBASE, appparse.getDownLoadBase());
			values.put(DatabaseHelper.STARS, appparse.getStars());
			values.put(DatabaseHelper.COSTTYPE, appparse.getCostType());
			values.put(DatabaseHelper.URL, appparse.getUrl());
			values.put(DatabaseHelper.INSTALLSTATE, appparse.getInstallStat());
			values.put(DatabaseHelper.TYPENAME, appparse.getTypeName());
			values.put(DatabaseHelper.RECOMMNUM, appparse.getRecommNum());
			values.put(DatabaseHelper.UNRECOMMNUM, appparse.getUnRecommNum());

			values.put(DatabaseHelper.VERSION, appparse.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, appparse.getVersionCode());

			values.put(DatabaseHelper.PACKAGENAME, appparse.getPackageName());
			values.put(DatabaseHelper.CURRENTVERSION,
					appparse.getCurrentVersion());
			values.put(DatabaseHelper.UPDATEREMARK, appparse.getUpdateRemark());
			values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
			values.put(DatabaseHelper.AUTHOR, appparse.getAuthor());
			values.put(DatabaseHelper.SYSTEM, appparse.getSystem());

			rowid = db2.insert(DatabaseHelper.APP_TABLE, null, values);
			values = null;
			appparse = null;
		}
		// Each call opens and closes the file itself, and queryCopyLocalApp does the same, so no
		// handle to the copy is kept between calls.
		db2.close();
		return rowid;
	}

	/**
	 * Reads back every row of the copy database. DOWNLOADBASE, CURRENTVERSION, AUTHOR and SYSTEM
	 * are stored by insertLocaldata but not read here.
	 */
	public ArrayList<AppParse> queryCopyLocalApp() {
		Cursor mCursor = null;
		SQLiteDatabase db2 = mContext.openOrCreateDatabase(
				"copyphoneassistant.db", Context.MODE_PRIVATE, null);

		ArrayList<AppParse> appList = new ArrayList<AppParse>();
		// The table is named app here as literal text, while insertLocaldata writes to
		// DatabaseHelper.APP_TABLE. The two names must refer to the same table for the read to see
		// what was written.
		mCursor = db2.rawQuery("select * from app;", null);
		try {
			if (mCursor != null) {
				mCursor.moveToFirst();
				// Counting up to getCount after moveToFirst also works on an empty cursor, because
				// the loop body never runs.
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppParse appParse = new AppParse();
					appParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					appParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					appParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					appParse.setSubname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SUBNAME)));
					appParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPSIZE)));
					appParse.setDownloadTimes(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADTIMES)));
					appParse.setStars(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.STARS)));
					appParse.setCostType(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.COSTTYPE)));
					appParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					appParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.INSTALLSTATE)));
					appParse.setTypeName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.TYPENAME)));
					appParse.setRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.RECOMMNUM)));
					appParse.setUnRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.UNRECOMMNUM)));

					appParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					appParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));

					appParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					appParse.setUpdateDate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					appParse.setUpdateRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
					appList.add(appParse);
					appParse = null;
					// Advancing at the end of the body, with getCount as the bound, visits each
					// row exactly once.
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			// db2 is closed on every path that reaches finally, unlike the shared db, which stays
			// open.
			if (db2 != null) {
				db2.close();
				db2 = null;
			}
		}

		return appList;
	}

	public ArrayList<AppParse> queryApp(long parenttypeid, long typeid,
			long parenttopid, long topid) {
		Cursor mCursor = null;
		// All four ids must match exactly. They are the same four values that insertApp stores and
		// deleteApp matches, so one placement's list is written, read and cleared as a unit.
		String where = "";
		ArrayList<AppParse> appList = new ArrayList<AppParse>();

		where = DatabaseHelper.PARENTTYPEID
				+ "="
				+ parenttypeid
				+ " and "
				+ DatabaseHelper.TYPEID
				+ "="
				+ typeid
				+ " and "
				+ DatabaseHelper.PARENTTOPID
				+ "="
				+ parenttopid
				+ " and "
				+ DatabaseHelper.TOPID + "=" + topid;
		// Grouping by APPID keeps one row per app id even when the same app was inserted more than
		// once for these ids. Rows are ordered by ID.
		mCursor = query(DatabaseHelper.APP_TABLE, where,
				DatabaseHelper.APPID, DatabaseHelper.ID);
		try {
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppParse appParse = new AppParse();
					appParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					appParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					appParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					appParse.setSubname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SUBNAME)));
					appParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPSIZE)));
					appParse.setDownloadTimes(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADTIMES)));
					// DOWNLOADBASE, AUTHOR and SYSTEM are read here, unlike in queryCopyLocalApp.
					// CURRENTVERSION is stored by insertApp but not read back.
					appParse.setDownLoadBase(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADBASE)));
					appParse.setStars(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.STARS)));
					appParse.setCostType(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.COSTTYPE)));
					appParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					appParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.INSTALLSTATE)));
					appParse.setTypeName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.TYPENAME)));
					appParse.setRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.RECOMMNUM)));
					appParse.setUnRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.UNRECOMMNUM)));

					appParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					appParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));

					appParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					appParse.setUpdateDate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					appParse.setUpdateRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
					appParse.setAuthor(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.AUTHOR)));
					appParse.setSystem(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SYSTEM)));

					appList.add(appParse);
					appParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

		return appList;
	}

	public ArrayList<AppParse> queryApp(int installStat) {
		Cursor mCursor = null;
		ArrayList<AppParse> appList = new ArrayList<AppParse>();
		// An app stored under several placements keeps the same APPID each time, so the grouping
		// returns it once, with the columns of one of those rows.
		String where = DatabaseHelper.INSTALLSTATE + "=" + installStat;
		// Same grouping by APPID as above, filtered only by INSTALLSTATE.
		mCursor = query(DatabaseHelper.APP_TABLE, where,
				DatabaseHelper.APPID, DatabaseHelper.ID);
		try {
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppParse appParse = new AppParse();
					appParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					appParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					appParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					appParse.setSubname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SUBNAME)));
					appParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPSIZE)));
					appParse.setDownloadTimes(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADTIMES)));
					appParse.setDownLoadBase(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.DOWNLOADBASE)));
					appParse.setStars(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.STARS)));
					appParse.setCostType(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.COSTTYPE)));
					appParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					appParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.INSTALLSTATE)));
					appParse.setTypeName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.TYPENAME)));
					appParse.setRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.RECOMMNUM)));
					appParse.setUnRecommNum(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.UNRECOMMNUM)));

					appParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					appParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));

					appParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					appParse.setUpdateDate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					appParse.setUpdateRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
					appParse.setAuthor(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.AUTHOR)));
					appParse.setSystem(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SYSTEM)));

					appList.add(appParse);
					appParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return appList;
	}

	public long insertApp(AppParse appparse, long parentTypeid,
			long typeid, long parenttopid, long topid) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// The placement ids are stored with the app so that queryApp and deleteApp can find
			// the row. APPPICTUREARRAY and REMARK are not set here; updateApp(long,
			// AppDetailParse) fills them later.
			values.put(DatabaseHelper.PARENTTYPEID, parentTypeid);
			values.put(DatabaseHelper.TYPEID, typeid);
			values.put(DatabaseHelper.PARENTTOPID, parenttopid);
			values.put(DatabaseHelper.TOPID, topid);
			values.put(DatabaseHelper.APPID, appparse.getId());
			values.put(DatabaseHelper.ICON, appparse.getIcon());
			values.put(DatabaseHelper.NAME, appparse.getName());
			values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
			values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
			values.put(DatabaseHelper.DOWNLOADTIMES,
					appparse.getDownloadTimes());
			values.put(DatabaseHelper.DOWNLOADBASE, appparse.getDownLoadBase());
			values.put(DatabaseHelper.STARS, appparse.getStars());
			values.put(DatabaseHelper.COSTTYPE, appparse.getCostType());
			values.put(DatabaseHelper.URL, appparse.getUrl());
			values.put(DatabaseHelper.INSTALLSTATE, appparse.getInstallStat());
			values.put(DatabaseHelper.TYPENAME, appparse.getTypeName());
			values.put(DatabaseHelper.RECOMMNUM, appparse.getRecommNum());
			values.put(DatabaseHelper.UNRECOMMNUM, appparse.getUnRecommNum());

			values.put(DatabaseHelper.VERSION, appparse.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, appparse.getVersionCode());

			values.put(DatabaseHelper.PACKAGENAME, appparse.getPackageName());
			values.put(DatabaseHelper.CURRENTVERSION,
					appparse.getCurrentVersion());
			values.put(DatabaseHelper.UPDATEREMARK, appparse.getUpdateRemark());
			values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
			values.put(DatabaseHelper.AUTHOR, appparse.getAuthor());
			values.put(DatabaseHelper.SYSTEM, appparse.getSystem());
			// No existing row is checked for. Inserting the same app twice under one placement
			// gives two rows, which the grouping in queryApp folds into one.
			rowid = insert(DatabaseHelper.APP_TABLE, values);
		}
		return rowid;
	}

	public int updateApp(long id, int state) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.INSTALLSTATE, state);
			// Matches by app id, so every placement row of the app changes. CANUPDATE_TABLE is
			// left as it was, unlike in updateAppState(long, int).
			String where = DatabaseHelper.APPID + " = " + id;
			linenum = update(DatabaseHelper.APP_TABLE, values, where);
		}
		return linenum;
	}

	public int updateAppByPackage(String packageName, int state) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.INSTALLSTATE, state);
			// The package name is quoted, and only APP_TABLE changes.
			String where = DatabaseHelper.PACKAGENAME + "=" + quote(packageName);
			linenum = update(DatabaseHelper.APP_TABLE, values, where);
		}
		return linenum;
	}

	/**
	 * type 0 sets RECOMMNUM; any other value sets UNRECOMMNUM.
	 */
	public int updateApp(long appid, int type, int num) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			if (type == 0) {
				values.put(DatabaseHelper.RECOMMNUM, num);
			} else {
				values.put(DatabaseHelper.UNRECOMMNUM, num);
			}

			String where = DatabaseHelper.APPID + " = " + appid;
			// The number replaces the stored count rather than adding to it, and it goes into
			// every row with this app id.
			linenum = update(DatabaseHelper.APP_TABLE, values, where);
		}
		return linenum;
	}

	public int deleteApp(long parenttypeid, long typeid, long parenttopid, long topid) {
		String where = "";
		where = DatabaseHelper.PARENTTYPEID
				+ "="
				+ parenttypeid
				+ " and "
				+ DatabaseHelper.TYPEID
				+ "="
				+ typeid
				+ " and "
				+ DatabaseHelper.PARENTTOPID
				+ "="
				+ parenttopid
				+ " and "
				+ DatabaseHelper.TOPID + "=" + topid;
		// Removes every app row stored under exactly these four ids. Rows of other placements
		// stay, even for the same app.
		int linenum = delete(DatabaseHelper.APP_TABLE, where);
		return linenum;
	}

	/**
	 * Always returns an object, never null. When no row matches, reading the first row throws, the
	 * exception is caught, and the object comes back with no AppParse and no detail fields set.
	 */
	public AppDetailParse queryAppDetail(long appid) {
		AppDetailParse appDetailParse = new AppDetailParse();
		Cursor mCursor = null;
		String where = DatabaseHelper.APPID + "=" + appid;
		// If several rows share this app id, the one with the smallest ID is used.
		mCursor = query(DatabaseHelper.APP_TABLE, where, DatabaseHelper.ID);
		try {
			if (mCursor != null) {
				mCursor.moveToFirst();
				AppParse appParse = new AppParse();
				appParse.setId(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.APPID)));
				appParse.setIcon(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.ICON)));
				appParse.setName(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.NAME)));
				appParse.setSubname(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.SUBNAME)));
				appParse.setAppSize(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.APPSIZE)));
				appParse.setDownloadTimes(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.DOWNLOADTIMES)));
				appParse.setDownLoadBase(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.DOWNLOADBASE)));
				appParse.setStars(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.STARS)));
				appParse.setCostType(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.COSTTYPE)));
				appParse.setUrl(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.URL)));
				appParse.setInstallStat(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.INSTALLSTATE)));
				appParse.setTypeName(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.TYPENAME)));
				appParse.setRecommNum(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.RECOMMNUM)));
				appParse.setUnRecommNum(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.UNRECOMMNUM)));

				appParse.setVersion(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.VERSION)));
				appParse.setVersionCode(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.VERSIONCODE)));

				appParse.setPackageName(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.PACKAGENAME)));
				appParse.setUpdateDate(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.UPDATEDATE)));
				appParse.setUpdateRemark(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
				appParse.setAuthor(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.AUTHOR)));
				appParse.setSystem(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.SYSTEM)));
				// The AppParse is attached before the detail columns are read. If reading
				// APPPICTUREARRAY or REMARK throws, the result still carries the app but has no
				// detail fields.
				appDetailParse.setAppParse(appParse);

				appDetailParse.setAppID(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.APPID)));
				// The picture array is kept as a single string and passed to setAppPictureArray as
				// read. updateApp(long, AppDetailParse) writes it from getAppPictureArrayS.
				appDetailParse.setAppPictureArray(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.APPPICTUREARRAY)));
				appDetailParse.setRemark(mCursor.getString(mCursor
						.getColumnIndex(DatabaseHelper.REMARK)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return appDetailParse;
	}

	public int updateApp(long appid, AppDetailParse appDetailParse) {
		int linenum = 0;
		{
			// appDetailParse itself must not be null. Its AppParse may be, which narrows the
			// update to the two detail columns.
			AppParse appparse = appDetailParse.getAppParse();
			ContentValues values = new ContentValues();
			// With no AppParse, only the picture array and the remark change. INSTALLSTATE and
			// APPID are never written here, so they keep their stored values.
			if (appparse != null) {
				values.put(DatabaseHelper.ICON, appparse.getIcon());
				values.put(DatabaseHelper.NAME, appparse.getName());
				values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
				values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
				values.put(DatabaseHelper.DOWNLOADTIMES,
						appparse.getDownloadTimes());
				values.put(DatabaseHelper.DOWNLOADBASE,
						appparse.getDownLoadBase());
				values.put(DatabaseHelper.STARS, appparse.getStars());
				values.put(DatabaseHelper.COSTTYPE, appparse.getCostType());
				values.put(DatabaseHelper.URL, appparse.getUrl());
				values.put(DatabaseHelper.TYPENAME, appparse.getTypeName());
				values.put(DatabaseHelper.RECOMMNUM, appparse.getRecommNum());
				values.put(DatabaseHelper.UNRECOMMNUM,
						appparse.getUnRecommNum());

				values.put(DatabaseHelper.VERSION, appparse.getVersion());
				values.put(DatabaseHelper.VERSIONCODE,
						appparse.getVersionCode());

				values.put(DatabaseHelper.PACKAGENAME,
						appparse.getPackageName());
				values.put(DatabaseHelper.CURRENTVERSION,
						appparse.getCurrentVersion());
				values.put(DatabaseHelper.UPDATEREMARK,
						appparse.getUpdateRemark());
				values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
				values.put(DatabaseHelper.AUTHOR, appparse.getAuthor());
				values.put(DatabaseHelper.SYSTEM, appparse.getSystem());
			}
			// A null picture string or remark is stored as SQL NULL, which clears the old value
			// rather than keeping it.
			values.put(DatabaseHelper.APPPICTUREARRAY,
					appDetailParse.getAppPictureArrayS());
			values.put(DatabaseHelper.REMARK, appDetailParse.getRemark());

			// Every placement row of this app id gets the same values, so queryAppDetail sees them
			// whichever of those rows it reads.
			String where = DatabaseHelper.APPID + " = " + appid;
			linenum = update(DatabaseHelper.APP_TABLE, values, where);

		}
		return linenum;
	}

	public ArrayList<AppCommentParse> queryAppComment(long parappID) {
		Cursor mCursor = null;
		ArrayList<AppCommentParse> commentList = new ArrayList<AppCommentParse>();
		try {
			// Comments are filed under the app id given to insertAppComment. They come back in
			// ascending ID order.
			String where = DatabaseHelper.APPID + "=" + parappID;
			mCursor = query(DatabaseHelper.COMMENT_TABLE, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppCommentParse commentParse = new AppCommentParse();
					// The object's id comes from COMMENTID, not from the row's own ID column.
					commentParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.COMMENTID)));
					commentParse.setMobileUserId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILEUSERID)));
					commentParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					commentParse.setNickname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NICKNAME)));
					commentParse.setUpdatedate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					commentParse.setRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.REMARK)));
					commentParse.setGrade(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.GRADE)));
					commentList.add(commentParse);
					commentParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return commentList;
	}

	public long insertAppComment(long parappID, AppCommentParse acp) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// The app id comes from the parameter, not from the comment object, so the caller
			// decides which app the comment is filed under.
			values.put(DatabaseHelper.APPID, parappID);
			values.put(DatabaseHelper.COMMENTID, acp.getId());
			values.put(DatabaseHelper.MOBILEUSERID, acp.getMobileUserId());
			values.put(DatabaseHelper.ICON, acp.getIcon());
			values.put(DatabaseHelper.NICKNAME, acp.getNickname());
			values.put(DatabaseHelper.UPDATEDATE, acp.getUpdatedate());
			values.put(DatabaseHelper.REMARK, acp.getRemark());
			values.put(DatabaseHelper.GRADE, acp.getGrade());

			rowid = insert(DatabaseHelper.COMMENT_TABLE, values);
		}
		return rowid;
	}

	public int deleteAppComment(long parappID) {
		// Removes all comments of the app at once. Together with insertAppComment, this lets a
		// caller replace an app's whole comment list.
		String where = DatabaseHelper.APPID + " = " + parappID;
		int linenum = delete(DatabaseHelper.COMMENT_TABLE, where);
		return linenum;
	}

	public ArrayList<PictureParse> queryPicture() {
		Cursor mCursor = null;
		ArrayList<PictureParse> pictureList = new ArrayList<PictureParse>();
		try {
			// A null selection reads every picture row, ordered by ID. PARENTID and TYPE are read
			// into the objects but are not filtered on.
			mCursor = query(DatabaseHelper.PICTURE_TABLE, null,
					DatabaseHelper.ID);
			if (mCursor != null) {
				// moveToNext starting before the first row visits each row once and ends at once
				// on an empty cursor.
				while (mCursor.moveToNext()) {
					PictureParse pictureParse = new PictureParse();
					pictureParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.PICTUREID)));
					pictureParse.setParentID(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.PARENTID)));
					pictureParse.setImage(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.IMAGE)));
					pictureParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					pictureParse.setSort(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.SORT)));
					pictureParse.setType(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.TYPE)));
					pictureList.add(pictureParse);
					pictureParse = null;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return pictureList;
	}

	public long insertPicture(PictureParse pictureParse) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// PICTUREID holds the object's id. The table's own ID is left to the database.
			values.put(DatabaseHelper.PICTUREID, pictureParse.getId());
			values.put(DatabaseHelper.PARENTID, pictureParse.getParentID());
			values.put(DatabaseHelper.IMAGE, pictureParse.getImage());
			values.put(DatabaseHelper.URL, pictureParse.getUrl());
			values.put(DatabaseHelper.SORT, pictureParse.getSort());
			values.put(DatabaseHelper.TYPE, pictureParse.getType());
			rowid = insert(DatabaseHelper.PICTURE_TABLE, values);
		}
		return rowid;
	}

	public int deletePicture() {
		int linenum = 0;
		// A null where empties the whole picture table. There is no delete limited to one parent.
		linenum = delete(DatabaseHelper.PICTURE_TABLE, null);
		return linenum;
	}

	public ArrayList<AppTypeItemParse> queryType(long parenttypeid) {
		Cursor mCursor = null;
		ArrayList<AppTypeItemParse> typeList = new ArrayList<AppTypeItemParse>();
		// Selects the child types of one parent, ordered by ID.
		String where = DatabaseHelper.PARENTTYPEID + " = " + parenttypeid;
		try {
			mCursor = query(DatabaseHelper.TYPE_TABLE, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppTypeItemParse typeParse = new AppTypeItemParse();
					// The object's id comes from TYPEID, the value insertType stored, not from the
					// row's ID.
					typeParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.TYPEID)));
					typeParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					typeParse.setSort(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.SORT)));
					typeList.add(typeParse);
					typeParse = null;
					mCursor.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return typeList;
	}

	public long insertType(long parenttypeid, AppTypeItemParse typeParse) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.TYPEID, typeParse.getId());
			// The parent is passed in separately, not taken from the item. queryType and
			// deleteType select on this same value.
			values.put(DatabaseHelper.PARENTTYPEID, parenttypeid);
			values.put(DatabaseHelper.NAME, typeParse.getName());
			values.put(DatabaseHelper.SORT, typeParse.getSort());
			rowid = insert(DatabaseHelper.TYPE_TABLE, values);
		}
		return rowid;
	}

	public int deleteType(long parenttypeid) {
		int linenum = 0;
		// Removes every child type of this parent, usually so the list can be inserted again in
		// full.
		String where = DatabaseHelper.PARENTTYPEID + " = " + parenttypeid;
		linenum = delete(DatabaseHelper.TYPE_TABLE, where);
		return linenum;
	}

	public ArrayList<AppTopItemParse> queryTop(long parenttopid) {
		Cursor mCursor = null;
		ArrayList<AppTopItemParse> topList = new ArrayList<AppTopItemParse>();
		try {
			// Selects the top-list entries under one parent, in ascending ID order.
			String where = DatabaseHelper.PARENTTOPID + "=" + parenttopid;
			mCursor = query(DatabaseHelper.TOP_TABLE, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppTopItemParse topParse = new AppTopItemParse();
					// The object's id comes from TOPID, the value insertTop stored.
					topParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.TOPID)));
					topParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					topParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					topParse.setSort(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.SORT)));
					topList.add(topParse);
					topParse = null;
					mCursor.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return topList;
	}

	public long insertTop(long parenttopid, AppTopItemParse topParse) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// TOPID holds the item's own id, and PARENTTOPID holds the parent given by the caller.
			values.put(DatabaseHelper.TOPID, topParse.getId());
			values.put(DatabaseHelper.PARENTTOPID, parenttopid);
			values.put(DatabaseHelper.NAME, topParse.getName());
			values.put(DatabaseHelper.ICON, topParse.getIcon());
			values.put(DatabaseHelper.SORT, topParse.getSort());
			rowid = insert(DatabaseHelper.TOP_TABLE, values);
		}
		return rowid;
	}

	public int deleteTop(long parenttopid) {
		int linenum = 0;
		// Removes every top-list entry under this parent. Entries of other parents stay.
		String where = DatabaseHelper.PARENTTOPID + " = " + parenttopid;
		linenum = delete(DatabaseHelper.TOP_TABLE, where);
		return linenum;
	}

	public ArrayList<KeywordParse> queryKeyword() {
		Cursor mCursor = null;
		ArrayList<KeywordParse> keywordList = new ArrayList<KeywordParse>();
		try {
			// Reads every keyword row, ordered by ID. KEYWORDID becomes the object's id.
			mCursor = query(DatabaseHelper.KEYWORD_TABLE, null,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					KeywordParse keywordParse = new KeywordParse();
					keywordParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.KEYWORDID)));
					keywordParse.setKeyword(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.KEYWORD)));
					keywordList.add(keywordParse);
					keywordParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return keywordList;
	}

	public long insertKeyword(KeywordParse keywordParse) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// No existing keyword is checked for. The caller clears the table through
			// deleteKeyword when it replaces the whole set.
			values.put(DatabaseHelper.KEYWORDID, keywordParse.getId());
			values.put(DatabaseHelper.KEYWORD, keywordParse.getKeyword());
			rowid = insert(DatabaseHelper.KEYWORD_TABLE, values);
		}

		return rowid;
	}

	public int deleteKeyword() {
		int linenum = 0;
		// A null where removes every keyword row.
		linenum = delete(DatabaseHelper.KEYWORD_TABLE, null);
		return linenum;
	}

	public ArrayList<AppParse> queryCanUpdateApp(int state) {
		Cursor mCursor = null;
		ArrayList<AppParse> appList = new ArrayList<AppParse>();
		try {
			String where = null;
			if (state == 6) {
				where = DatabaseHelper.INSTALLSTATE + "=" + 6;
			} else if (state == 7) {
				where = DatabaseHelper.INSTALLSTATE + "=" + 7;
			}
			// 6 or 7 filters on that state. Any other value leaves where null and returns every
			// row, ordered by state.
			mCursor = query(DatabaseHelper.CANUPDATE_TABLE, where,
					DatabaseHelper.INSTALLSTATE);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					// Only the update-related columns are read. insertCanupdateApp does not store
					// download counts, stars or cost type in this table.
					AppParse appParse = new AppParse();
					appParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					appParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					appParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					appParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					appParse.setSubname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SUBNAME)));
					appParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPSIZE)));

					appParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.INSTALLSTATE)));

					appParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					appParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));

					appParse.setCurrentVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.CURRENTVERSION)));
					appParse.setUpdateRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
					appParse.setUpdateDate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					appParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					appList.add(appParse);
					appParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();

			}
		}

		return appList;
	}

	public ArrayList<AppParse> queryCanUpdateApp(long appid, int state) {
		Cursor mCursor = null;
		ArrayList<AppParse> appList = new ArrayList<AppParse>();

		try {
			String where = null;
			// 7 selects only that state for this app; any other value selects every row of this
			// app except state 7.
			if (state != 7) {
				where = DatabaseHelper.APPID + "=" + appid + " and "
						+ DatabaseHelper.INSTALLSTATE + " <> " + 7;
			} else {
				where = DatabaseHelper.APPID + "=" + appid + " and "
						+ DatabaseHelper.INSTALLSTATE + " = " + 7;
			}
			mCursor = query(DatabaseHelper.CANUPDATE_TABLE, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppParse appParse = new AppParse();
					appParse.setId(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPID)));
					appParse.setUrl(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.URL)));
					appParse.setIcon(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.ICON)));
					appParse.setName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.NAME)));
					appParse.setSubname(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.SUBNAME)));
					appParse.setAppSize(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.APPSIZE)));
					appParse.setInstallStat(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.INSTALLSTATE)));

					appParse.setVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.VERSION)));
					appParse.setVersionCode(mCursor.getInt(mCursor
							.getColumnIndex(DatabaseHelper.VERSIONCODE)));

					appParse.setCurrentVersion(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.CURRENTVERSION)));
					appParse.setUpdateRemark(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEREMARK)));
					appParse.setUpdateDate(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.UPDATEDATE)));
					appParse.setPackageName(mCursor.getString(mCursor
							.getColumnIndex(DatabaseHelper.PACKAGENAME)));

					appList.add(appParse);
					appParse = null;
					mCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return appList;
	}

	public long insertCanupdateApp(AppParse appparse, int state) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.APPID, appparse.getId());
			values.put(DatabaseHelper.URL, appparse.getUrl());
			values.put(DatabaseHelper.ICON, appparse.getIcon());
			values.put(DatabaseHelper.NAME, appparse.getName());
			values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
			values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
			// State 0 is stored as 6 and 7 as 7. With any other value, INSTALLSTATE is left out of
			// the row.
			if (state == 0) {
				values.put(DatabaseHelper.INSTALLSTATE, 6);
			} else if (state == 7) {
				values.put(DatabaseHelper.INSTALLSTATE, 7);
			}
			values.put(DatabaseHelper.VERSION, appparse.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, appparse.getVersionCode());

			values.put(DatabaseHelper.CURRENTVERSION,
					appparse.getCurrentVersion());
			values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
			values.put(DatabaseHelper.UPDATEREMARK, appparse.getUpdateRemark());
			values.put(DatabaseHelper.PACKAGENAME, appparse.getPackageName());

			// There is no check for an existing row of the same app. updateCanupdateAppAsCanUpdate
			// and updateCanupdateAppAsIgnored change existing rows instead of adding new ones.
			rowid = insert(DatabaseHelper.CANUPDATE_TABLE, values);
		}
		return rowid;
	}

	/**
	 * Sets INSTALLSTATE to 6 and can also change the stored APPID to appparse's id. The long
	 * result is the update's row count, not a row id.
	 */
	public long updateCanupdateAppAsCanUpdate(AppParse appparse, long id) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.APPID, appparse.getId());
			values.put(DatabaseHelper.URL, appparse.getUrl());
			values.put(DatabaseHelper.ICON, appparse.getIcon());
			values.put(DatabaseHelper.NAME, appparse.getName());
			values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
			values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
			values.put(DatabaseHelper.INSTALLSTATE, 6);

			values.put(DatabaseHelper.VERSION, appparse.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, appparse.getVersionCode());

			values.put(DatabaseHelper.CURRENTVERSION,
					appparse.getCurrentVersion());
			values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
			values.put(DatabaseHelper.UPDATEREMARK, appparse.getUpdateRemark());
			values.put(DatabaseHelper.PACKAGENAME, appparse.getPackageName());

			// id selects the rows, while the APPID written is appparse.getId(). Example: id 30
			// with an appparse id of 31 moves app 30's rows to app id 31, and a later lookup by 30
			// finds nothing.
			String where = DatabaseHelper.APPID + " = " + id;
			rowid = update(DatabaseHelper.CANUPDATE_TABLE, values, where);
		}

		return rowid;
	}

	/**
	 * Same as updateCanupdateAppAsCanUpdate but with INSTALLSTATE 7.
	 */
	public long updateCanupdateAppAsIgnored(AppParse appparse, long id) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.APPID, appparse.getId());
			values.put(DatabaseHelper.URL, appparse.getUrl());
			values.put(DatabaseHelper.ICON, appparse.getIcon());
			values.put(DatabaseHelper.NAME, appparse.getName());
			values.put(DatabaseHelper.SUBNAME, appparse.getSubname());
			values.put(DatabaseHelper.APPSIZE, appparse.getAppSize());
			values.put(DatabaseHelper.INSTALLSTATE, 7);

			values.put(DatabaseHelper.VERSION, appparse.getVersion());
			values.put(DatabaseHelper.VERSIONCODE, appparse.getVersionCode());

			values.put(DatabaseHelper.CURRENTVERSION,
					appparse.getCurrentVersion());
			values.put(DatabaseHelper.UPDATEDATE, appparse.getUpdateDate());
			values.put(DatabaseHelper.UPDATEREMARK, appparse.getUpdateRemark());
			values.put(DatabaseHelper.PACKAGENAME, appparse.getPackageName());

			String where = DatabaseHelper.APPID + " = " + id;
			rowid = update(DatabaseHelper.CANUPDATE_TABLE, values, where);
		}

		return rowid;
	}

	public int updateCanUpdateApp(long appid, int state) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();
			// Changes only this table. updateAppState(long, int) writes the same kind of state
			// into APP_TABLE as well.
			values.put(DatabaseHelper.INSTALLSTATE, state);
			String where = DatabaseHelper.APPID + " = " + appid;
			linenum = update(DatabaseHelper.CANUPDATE_TABLE, values, where);
		}
		return linenum;
	}

	/**
	 * Mirrors the selection of queryCanUpdateApp(long, int): 7 deletes only state 7 rows, and
	 * anything else deletes every row except state 7.
	 */
	public int deleteCanUpdateApp(int state) {
		int linenum = 0;
		String where = null;
		if (state != 7) {
			where = DatabaseHelper.INSTALLSTATE + " <> " + 7;
		} else {
			where = DatabaseHelper.INSTALLSTATE + " = " + 7;
		}

		linenum = delete(DatabaseHelper.CANUPDATE_TABLE, where);
		return linenum;
	}

	public int deleteCanUpdateApp(String packagename) {
		int linenum = 0;
		// The package name is quoted. Every update row of that package is removed, whatever its
		// state.
		String where = DatabaseHelper.PACKAGENAME + "=" + quote(packagename);
		linenum = delete(DatabaseHelper.CANUPDATE_TABLE, where);
		return linenum;
	}

	public int deleteCanUpdateApp(long appID) {
		int linenum = 0;
		// Removes every update row of this app, ignored ones included.
		String where = DatabaseHelper.APPID + " = " + appID;
		linenum = delete(DatabaseHelper.CANUPDATE_TABLE, where);
		return linenum;
	}

	public int deleteCanUpdateAppByInstall(int installState) {
		int linenum = 0;
		// Accepts any state value, unlike deleteCanUpdateApp(int), which only tells 7 apart from
		// the rest.
		String where = DatabaseHelper.INSTALLSTATE + "=" + installState;
		linenum = delete(DatabaseHelper.CANUPDATE_TABLE, where);
		return linenum;
	}

	public int deleteCanUpdateAppByInstall(long appID, int installState) {
		int linenum = 0;
		// Both conditions must hold, so other states of the same app stay.
		String where = DatabaseHelper.APPID + "=" + appID + " and "
				+ DatabaseHelper.INSTALLSTATE + "=" + installState;
		linenum = delete(DatabaseHelper.CANUPDATE_TABLE, where);
		return linenum;
	}

	/**
	 * Writes the same state into both tables. A missing row in either one just leaves that update
	 * at 0.
	 */
	public void updateAppState(long id, int state) {
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.INSTALLSTATE, state);
			String where = DatabaseHelper.APPID + " = " + id;
			update(DatabaseHelper.CANUPDATE_TABLE, values, where);
			update(DatabaseHelper.APP_TABLE, values, where);
		}
	}

	public long insertDownloadStatistic(AppDownloadStatistic downloadStatistic) {
		long rowid = 0;
		{
			// Each call adds a row, so repeated downloads of one app add rows rather than raising
			// a stored count.
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.APPID, downloadStatistic.getAppID());
			values.put(DatabaseHelper.PACKAGENAME,
					downloadStatistic.getPackageName());
			values.put(DatabaseHelper.DOWLOAD_COUNT,
					downloadStatistic.getCount());
			values.put(DatabaseHelper.DOWLOAD_IMEI,
					downloadStatistic.getImei());
			values.put(DatabaseHelper.DOWNLOAD_NUMBER,
					downloadStatistic.getmNumber());
			// Returns the row id, -1 when the database rejects the row, or 0 when no database is
			// open.
			rowid = insert(DatabaseHelper.TABLE_DOWNLOAD_STATISTICS, values);
		}
		return rowid;
	}

	public int deleteDownloadStatistic() {
		int linenum = 0;
		// A null where clears the statistic rows of every app.
		linenum = delete(DatabaseHelper.TABLE_DOWNLOAD_STATISTICS, null);
		return linenum;
	}

	public ArrayList<AppDownloadStatistic> queryDownloadStatistic(long appID) {
		ArrayList<AppDownloadStatistic> list = new ArrayList<AppDownloadStatistic>();
		Cursor mCursor = null;
		// Reads all rows of one app in ascending ID order. Nothing is summed here, so a caller
		// wanting a total must add the counts up itself.
		String where = DatabaseHelper.APPID + "=" + appID;
		try {
			mCursor = query(DatabaseHelper.TABLE_DOWNLOAD_STATISTICS, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					AppDownloadStatistic downloadStatistic = new AppDownloadStatistic();
					downloadStatistic
							.setAppID(mCursor.getLong(mCursor
									.getColumnIndex(DatabaseHelper.APPID)));
					downloadStatistic
							.setCount(mCursor
									.getInt(mCursor
											.getColumnIndex(DatabaseHelper.DOWLOAD_COUNT)));
					downloadStatistic
							.setImei(mCursor.getString(mCursor
									.getColumnIndex(DatabaseHelper.DOWLOAD_IMEI)));
					downloadStatistic.setmNumber(mCursor
							.getString(mCursor
									.getColumnIndex(DatabaseHelper.DOWNLOAD_NUMBER)));
					downloadStatistic
							.setPackageName(mCursor.getString(mCursor
									.getColumnIndex(DatabaseHelper.PACKAGENAME)));
					list.add(downloadStatistic);
					mCursor.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return list;
	}

	/**
	 * 返回图片点击ID
	 * 
	 * @param statistic
	 *            图片点击数据
	 */
	public long insertPictureStatistic(PictureStatistic statistic) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.PICTURE_ID, statistic.getPicture_id());
			values.put(DatabaseHelper.PICTURE_COUNT,
					statistic.getPicture_count());
			values.put(DatabaseHelper.PICTURE_TIME, statistic.getPicture_time());
			// No existing row with this picture id is checked for. queryPictureStatistic(long)
			// reads only the first of several such rows.
			rowid = insert(DatabaseHelper.PICTURE_STATISTICS, values);
		}
		return rowid;
	}

	/**
	 * 更新图片点击次数
	 * 
	 * @param pictureID
	 *            点击图片ID
	 * @param count
	 *            点击次数
	 */
	public void updatePictureStatistic(long pictureID, int count, String time) {
		{
			// Update only. When no row has this picture id, nothing is stored and the caller is
			// not told.
			ContentValues values = new ContentValues();
			// count replaces the stored value. Any incrementing happens before this call.
			values.put(DatabaseHelper.PICTURE_COUNT, count);
			values.put(DatabaseHelper.PICTURE_TIME, time);
			String where = DatabaseHelper.PICTURE_ID + "=" + pictureID;
			update(DatabaseHelper.PICTURE_STATISTICS, values, where);
		}
	}

	public int deletePictureStatistic() {
		int linenum = 0;
		// A null where removes every picture statistic row.
		linenum = delete(DatabaseHelper.PICTURE_STATISTICS, null);
		return linenum;
	}

	public PictureStatistic queryPictureStatistic(long pictureID) {
		PictureStatistic pictureStatistic = null;
		Cursor mCursor = null;
		String where = DatabaseHelper.PICTURE_ID + "=" + pictureID;
		try {
			// No order is given, so which row comes first among rows with the same picture id is
			// left to SQLite.
			mCursor = query(DatabaseHelper.PICTURE_STATISTICS, where, null);
			// Returns null when no row has this picture id; with several, only the first is read.
			if (mCursor != null && mCursor.moveToFirst()) {
				pictureStatistic = new PictureStatistic();
				pictureStatistic
						.setPicture_id(mCursor.getLong(mCursor
								.getColumnIndex(DatabaseHelper.PICTURE_ID)));
				pictureStatistic
						.setPicture_count(mCursor.getInt(mCursor
								.getColumnIndex(DatabaseHelper.PICTURE_COUNT)));
				pictureStatistic.setPicture_time(mCursor
						.getString(mCursor
								.getColumnIndex(DatabaseHelper.PICTURE_TIME)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return pictureStatistic;
	}

	public ArrayList<PictureStatistic> queryPictureStatistic(String time) {
		ArrayList<PictureStatistic> list = new ArrayList<PictureStatistic>();
		Cursor mCursor = null;
		// time is matched as exact text.
		String where = DatabaseHelper.PICTURE_TIME + "=" + quote(time);
		try {
			// Matching rows come back in ascending ID order.
			mCursor = query(DatabaseHelper.PICTURE_STATISTICS, where,
					DatabaseHelper.ID);
			if (mCursor != null) {
				mCursor.moveToFirst();
				for (int i = 0; i < mCursor.getCount(); i++) {
					PictureStatistic pictureStatistic = new PictureStatistic();
					pictureStatistic
							.setPicture_id(mCursor.getLong(mCursor
									.getColumnIndex(DatabaseHelper.PICTURE_ID)));
					pictureStatistic
							.setPicture_count(mCursor
									.getInt(mCursor
											.getColumnIndex(DatabaseHelper.PICTURE_COUNT)));
					pictureStatistic
							.setPicture_time(mCursor.getString(mCursor
									.getColumnIndex(DatabaseHelper.PICTURE_TIME)));
					list.add(pictureStatistic);
					mCursor.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return list;
	}

	/*
	 * Traffic{app_uid != 1 (app) } *uid rx_bytes tx_bytes
	 * 
	 * {app_uid = 1 (summary) } *uid mobile_rx_bytes mobile_rx_packets
	 * mobile_tx_bytes mobile_tx_packets total_rx_bytes total_rx_packets
	 * total_tx_bytes total_tx_packets
	 * 
	 * date
	 */
	public long insertTraffic(TrafficInfo info) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// APP_UID, DATE and RESET_DATE are always written. Which counter columns get values
			// depends on the uid.
			values.put(DatabaseHelper.APP_UID, info.getUid());
			values.put(DatabaseHelper.DATE, info.getDate());
			// queryReset later picks the newest uid 1 row whose value here is positive, so a
			// summary row with a positive reset date marks where a new count starts.
			values.put(DatabaseHelper.RESET_DATE, info.getReset_date());
			// uid 1 is the summary row and fills the mobile and total columns. Any other uid fills
			// only UIDRXBYTES and UIDTXBYTES. A negative counter is left out, so that column gets
			// no value from this row.
			if (info.getUid() == 1) {
				if (info.getMobilerxbytes() >= 0) {
					values.put(DatabaseHelper.MOBILERXBYTES,
							info.getMobilerxbytes());
				}
				if (info.getMobilerxpackets() >= 0) {
					values.put(DatabaseHelper.MOBILERXPACKETS,
							info.getMobilerxpackets());
				}

				// This check is "> 0" while the others are ">= 0", so a mobile tx byte count of
				// zero is also left out of the row.
				if (info.getMobiletxbytes() > 0) {
					values.put(DatabaseHelper.MOBILETXBYTES,
							info.getMobiletxbytes());
				}
				if (info.getMobiletxpackets() >= 0) {
					values.put(DatabaseHelper.MOBILETXPACKETS,
							info.getMobiletxpackets());
				}

				if (info.getTotalrxbytes() >= 0) {
					values.put(DatabaseHelper.TOTALRXBYTES,
							info.getTotalrxbytes());
				}
				if (info.getTotalrxpackets() >= 0) {
					values.put(DatabaseHelper.TOTALRXPACKETS,
							info.getTotalrxpackets());
				}

				if (info.getTotaltxbytes() >= 0) {
					values.put(DatabaseHelper.TOTALTXBYTES,
							info.getTotaltxbytes());
				}
				if (info.getTotaltxpackets() >= 0) {
					values.put(DatabaseHelper.TOTALTXPACKETS,
							info.getTotaltxpackets());
				}
			} else {
				if (info.getUidrxbytes() >= 0) {
					values.put(DatabaseHelper.UIDRXBYTES, info.getUidrxbytes());
				}
				if (info.getUidtxbytes() >= 0) {
					values.put(DatabaseHelper.UIDTXBYTES, info.getUidtxbytes());
				}

			}
			// A counter left out of the row is NULL. SQL sum skips NULLs, and Cursor.getLong reads
			// a NULL as 0, so the query methods treat such a counter as zero.
			rowid = insert(DatabaseHelper.TABLE_TRAFFIC, values);
		}
		return rowid;
	}

	/**
	 * Overwrites every row of this uid dated at or after time with the reading. When no row
	 * matches, the same values are inserted as a new row. RESET_DATE is written only by
	 * insertTraffic, never here. The result is the update count, so it is also 0 when a row was
	 * inserted.
	 */
	public int updateTraffic(TrafficInfo info, long time) {
		int linenum = 0;
		{
			ContentValues values = new ContentValues();

			// APP_UID and DATE are written as well, so every matched row is given the reading's
			// date.
			values.put(DatabaseHelper.APP_UID, info.getUid());
			values.put(DatabaseHelper.DATE, info.getDate());
			if (info.getUid() == 1) {
				if (info.getMobilerxbytes() >= 0) {
					values.put(DatabaseHelper.MOBILERXBYTES,
							info.getMobilerxbytes());
				}
				if (info.getMobilerxpackets() >= 0) {
					values.put(DatabaseHelper.MOBILERXPACKETS,
							info.getMobilerxpackets());
				}

				if (info.getMobiletxbytes() > 0) {
					values.put(DatabaseHelper.MOBILETXBYTES,
							info.getMobiletxbytes());
				}
				if (info.getMobiletxpackets() >= 0) {
					values.put(DatabaseHelper.MOBILETXPACKETS,
							info.getMobiletxpackets());
				}

				if (info.getTotalrxbytes() >= 0) {
					values.put(DatabaseHelper.TOTALRXBYTES,
							info.getTotalrxbytes());
				}
				if (info.getTotalrxpackets() >= 0) {
					values.put(DatabaseHelper.TOTALRXPACKETS,
							info.getTotalrxpackets());
				}

				if (info.getTotaltxbytes() >= 0) {
					values.put(DatabaseHelper.TOTALTXBYTES,
							info.getTotaltxbytes());
				}
				if (info.getTotaltxpackets() >= 0) {
					values.put(DatabaseHelper.TOTALTXPACKETS,
							info.getTotaltxpackets());
				}
			} else {
				if (info.getUidrxbytes() >= 0) {
					values.put(DatabaseHelper.UIDRXBYTES, info.getUidrxbytes());
				}
				if (info.getUidtxbytes() >= 0) {
					values.put(DatabaseHelper.UIDTXBYTES, info.getUidtxbytes());
				}

			}

			// Because of ">=", every row of the uid from time onward gets the same values, not
			// only the newest one.
			String where = DatabaseHelper.APP_UID + " = " + info.getUid()
					+ " and " + DatabaseHelper.DATE + " >= " + time;
			linenum = update(DatabaseHelper.TABLE_TRAFFIC, values, where);
			// The insert result is not passed back. Callers cannot tell an inserted row from a
			// failed insert.
			if (linenum == 0) {
				insert(DatabaseHelper.TABLE_TRAFFIC, values);
			}
		}
		return linenum;
	}

	/**
	 * Stores a batch of traffic readings. Each reading is treated as a total counted since the
	 * last reset. Before a reading is stored, the amounts already recorded from the reset date up
	 * to today's midnight are subtracted, so the row holds only what is new. A null or empty list
	 * does nothing.
	 */
	public void update_insertTraffic(List<TrafficInfo> infolist) {
		Cursor cursor = null;
		try {
			if (infolist != null && infolist.size() > 0) {
				// Only the first entry's reset date is checked. When it is positive, the whole
				// batch is inserted as read, with nothing subtracted. Its summary row then becomes
				// a candidate for what queryReset returns next.
				if (infolist.get(0).getReset_date() > 0) {
					for (TrafficInfo info : infolist) {
						insertTraffic(info);
					}
				} else {
					// queryLast gives the date of the newest summary row. queryReset gives the
					// reset date of the newest summary row that has one. Both must be present, or
					// nothing is stored.
					TrafficInfo info = queryLast();
					TrafficInfo info_reset = queryReset();
					// c starts at the current time. It is cut back to today's midnight only after
					// both summary lookups have found a row.
					Calendar c = Calendar.getInstance();
					if (info != null && info_reset != null) {
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						// The newest summary row is older than today's midnight, so today has no
						// row yet. The amounts stored from the reset date up to midnight are
						// subtracted and new rows are inserted. Example: a uid reading of 1,500 rx
						// bytes, with 1,200 already summed since the reset, is stored as 300.
						if (info.getDate() < c.getTimeInMillis()) {
							cursor = queryBetween(info_reset.getReset_date(),
									c.getTimeInMillis());
							for (TrafficInfo info2 : infolist) {
								// subByUid changes info2 in place and returns it, so the caller's
								// list objects end up holding the differences, not the raw
								// readings.
								info2 = subByUid(info2, cursor);
								insertTraffic(info2);
							}

						} else if (info_reset.getReset_date() < c
								.getTimeInMillis()) {
							// Today already has rows and the reset happened before today. The
							// stored amounts up to midnight are subtracted, and today's rows are
							// overwritten, because updateTraffic matches rows dated at or after
							// midnight.
							cursor = queryBetween(info_reset.getReset_date(),
									c.getTimeInMillis());
							for (TrafficInfo info2 : infolist) {
								info2 = subByUid(info2, cursor);
								// Each uid's rows dated at or after midnight are rewritten with
								// the difference. A uid with no such row gets a new row from
								// updateTraffic's insert.
								updateTraffic(info2, c.getTimeInMillis());
							}
						} else {
							// The reset happened today, so there is nothing before it to subtract.
							// The rows dated from the reset on are overwritten with the raw
							// readings.
							for (TrafficInfo info2 : infolist) {
								updateTraffic(info2, info_reset.getReset_date());
							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only one queryBetween cursor is opened per call, and it is closed here whichever
			// branch opened it.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	// subtracts the summed traffic of the same uid in the cursor from info
	public TrafficInfo subByUid(TrafficInfo info, Cursor c) {

		// Looks for the cursor row with the same uid, subtracts it once and returns. The cursor is
		// rewound on every call, so one cursor can serve a whole list. With a null cursor or no
		// matching uid, the reading comes back unchanged.
		try {
			if (c != null) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					// The uid is compared with the value read from the cursor's APP_UID column, as
					// an int.
					if (info.getUid() == c.getInt(c
							.getColumnIndex(DatabaseHelper.APP_UID))) {

						// The summary row (uid 1) subtracts both the mobile and the total
						// counters, but only when its total counters add up to more than zero. If
						// the totals are zero, the mobile values are kept as read.
						if (info.getUid() == 1) {
							if ((info.getTotalrxbytes()
									+ info.getTotalrxpackets()
									+ info.getTotaltxbytes() + info
										.getTotaltxpackets()) > 0) {
								// Example: a summary reading of 5,000 mobile rx bytes against a
								// cursor sum of 3,200 is left at 1,800. The same subtraction is
								// applied to each of the eight counters.
								info.setMobilerxbytes(info.getMobilerxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.MOBILERXBYTES)));
								info.setMobiletxbytes(info.getMobiletxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.MOBILETXBYTES)));

								info.setMobilerxpackets(info
										.getMobilerxpackets()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.MOBILERXPACKETS)));
								info.setMobiletxpackets(info
										.getMobiletxpackets()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.MOBILETXPACKETS)));

								info.setTotalrxbytes(info.getTotalrxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.TOTALRXBYTES)));
								info.setTotaltxbytes(info.getTotaltxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.TOTALTXBYTES)));

								info.setTotaltxpackets(info.getTotaltxpackets()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.TOTALTXPACKETS)));
								info.setTotalrxpackets(info.getTotalrxpackets()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.TOTALRXPACKETS)));
								// Returning here stops at the first match. queryBetween groups by
								// uid, so the cursor holds at most one row per uid.
								return info;
							}
						} else {
							// A per-app reading whose rx and tx bytes add up to zero is returned
							// unchanged, so an empty reading is never reduced.
							if ((info.getUidrxbytes() + info.getUidtxbytes()) > 0) {
								info.setUidrxbytes(info.getUidrxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.UIDRXBYTES)));
								info.setUidtxbytes(info.getUidtxbytes()
										- c.getLong(c
												.getColumnIndex(DatabaseHelper.UIDTXBYTES)));
								return info;
							}
						}
					}
					// Reached when the uid differs, or when the reading's counters add up to zero.
					// Since each uid appears once in the cursor, the loop then finds no further
					// match and the reading comes back unchanged.
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public TrafficInfo queryReset() {

		// Newest summary row (uid 1) with a positive reset date; only its RESET_DATE is read.
		String sql = "SELECT * from " + DatabaseHelper.TABLE_TRAFFIC
				+ " where " + DatabaseHelper.RESET_DATE + ">0 and "
				+ DatabaseHelper.APP_UID + " =1 ORDER BY "
				+ DatabaseHelper.DATE + " DESC;";
		// Goes to db directly, outside the wrappers' transactions.
		Cursor mCursor = db.rawQuery(sql, null);
		TrafficInfo info = new TrafficInfo();
		if (mCursor != null) {
			mCursor.getCount();
			if (mCursor.moveToFirst()) {
				info.setReset_date(mCursor.getLong(mCursor
						.getColumnIndex(DatabaseHelper.RESET_DATE)));
			} else {
				// no such row: null, as the callers expect
				info = null;
			}
			mCursor.close();
			mCursor = null;
		} else {
			// When rawQuery gives no cursor, FunctionUtil.queryTrafficInfo(true, mContext) is
			// called and the lookup runs again by calling this method.
			FunctionUtil.queryTrafficInfo(true,mContext);
			info = queryReset();
		}

		return info;
	}

	public TrafficInfo queryLast() {
		TrafficInfo info = null;

		// Newest summary row by DATE; only its date is read.
		String sql = "SELECT * from " + DatabaseHelper.TABLE_TRAFFIC
				+ " where " + DatabaseHelper.APP_UID + "=1 ORDER BY "
				+ DatabaseHelper.DATE + " DESC;";
		Cursor mCursor = db.rawQuery(sql, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
			info = new TrafficInfo();
			// Only DATE is set. The other fields of the returned object keep TrafficInfo's
			// defaults.
			info.setDate(mCursor.getLong(mCursor
					.getColumnIndex(DatabaseHelper.DATE)));
		}
		mCursor.close();
		mCursor = null;

		return info;
	}

	// sums the traffic columns per uid between start and stop
	public Cursor queryBetween(long start, long stop) {

		// Each sum is aliased to its column's own name, so callers can read the grouped rows with
		// getColumnIndex and the usual constants. Both bounds are inclusive. Returns null when the
		// database is not open. The caller owns the cursor and must close it.
		String sql = "SELECT " + DatabaseHelper.APP_UID + " ,sum("
				+ DatabaseHelper.UIDRXBYTES + ") " + DatabaseHelper.UIDRXBYTES
				+ "," + "sum(" + DatabaseHelper.UIDTXBYTES + ") "
				+ DatabaseHelper.UIDTXBYTES + "," + "sum("
				+ DatabaseHelper.MOBILERXBYTES + ") "
				+ DatabaseHelper.MOBILERXBYTES + "," + "sum("
				+ DatabaseHelper.MOBILERXPACKETS + ") "
				+ DatabaseHelper.MOBILERXPACKETS + "," + "sum("
				+ DatabaseHelper.MOBILETXBYTES + ") "
				+ DatabaseHelper.MOBILETXBYTES + "," + "sum("
				+ DatabaseHelper.MOBILETXPACKETS + ") "
				+ DatabaseHelper.MOBILETXPACKETS + "," + "sum("
				+ DatabaseHelper.TOTALRXBYTES + ") "
				+ DatabaseHelper.TOTALRXBYTES + "," + "sum("
				+ DatabaseHelper.TOTALRXPACKETS + ") "
				+ DatabaseHelper.TOTALRXPACKETS + "," + "sum("
				+ DatabaseHelper.TOTALTXBYTES + ") "
				+ DatabaseHelper.TOTALTXBYTES + "," + "sum("
				+ DatabaseHelper.TOTALTXPACKETS + ") "
				+ DatabaseHelper.TOTALTXPACKETS + " from "
				+ DatabaseHelper.TABLE_TRAFFIC + " WHERE "
				+ DatabaseHelper.DATE + " >= " + start + " AND "
				+ DatabaseHelper.DATE + " <= " + stop + " GROUP BY "
				+ DatabaseHelper.APP_UID + " ;";

		Cursor mCursor = null;
		if (db != null) {
			// Both bounds are written into the SQL as numbers, so no arguments are bound.
			mCursor = db.rawQuery(sql, null);
		}

		return mCursor;
	}

	/**
	 * Totals per uid from today's midnight to now.
	 */
	public ArrayList<TrafficInfo> queryToday() {
		Calendar c = Calendar.getInstance();
		// stop is read before the calendar moves back to midnight, so the range ends at the moment
		// of the call.
		long stop = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();

		Cursor mCursor = queryBetween(start, stop);
		if (mCursor != null) {
			ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
			mCursor.moveToFirst();
			// moveToFirst on an empty result leaves isAfterLast true, so the list comes back
			// empty. Null is returned only when there is no cursor at all.
			while (!mCursor.isAfterLast()) {
				TrafficInfo tinfo = new TrafficInfo();
				// Every row of the grouped cursor becomes one TrafficInfo, so the list has one
				// entry per uid that has rows today.
				tinfo.setUid(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.APP_UID)));
				// Summary rows get only the mobile counters and other uids get only their rx and
				// tx bytes, matching what insertTraffic stores for each kind.
				if (tinfo.getUid() == 1) {
					tinfo.setMobilerxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXBYTES)));
					tinfo.setMobilerxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXPACKETS)));
					tinfo.setMobiletxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXBYTES)));
					tinfo.setMobiletxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXPACKETS)));
				} else {
					tinfo.setUidrxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDRXBYTES)));
					tinfo.setUidtxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDTXBYTES)));
				}
				list.add(tinfo);
				mCursor.moveToNext();
			}
			return list;
		}
		return null;
	}

	public ArrayList<TrafficInfo> queryWeek() {
		Calendar c = Calendar.getInstance();
		long stop = c.getTimeInMillis();
		// Calendar.SUNDAY is 1 and MONDAY is 2. In a week that begins on Sunday, setting MONDAY on
		// a Sunday would land on the next day. So on a Sunday the calendar first steps back one
		// week, and the range starts six days earlier. The outcome depends on the calendar's first
		// day of the week.
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			c.add(Calendar.WEEK_OF_MONTH, -1);
		}
		c.set(Calendar.DAY_OF_WEEK, 2);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Example: on a Wednesday, start is Monday's midnight and the range runs from then to the
		// moment of the call.
		long start = c.getTimeInMillis();
		Cursor mCursor = queryBetween(start, stop);
		// Maps rows the same way as queryToday: mobile counters for uid 1, rx and tx bytes for
		// other uids.
		if (mCursor != null) {
			ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				TrafficInfo tinfo = new TrafficInfo();
				tinfo.setUid(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.APP_UID)));
				if (tinfo.getUid() == 1) {
					tinfo.setMobilerxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXBYTES)));
					tinfo.setMobilerxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXPACKETS)));
					tinfo.setMobiletxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXBYTES)));
					tinfo.setMobiletxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXPACKETS)));
				} else {
					tinfo.setUidrxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDRXBYTES)));
					tinfo.setUidtxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDTXBYTES)));
				}
				list.add(tinfo);
				mCursor.moveToNext();
			}
			return list;
		}

		return null;
	}

	/**
	 * Totals per uid from midnight on the 1st of this month to now.
	 */
	public ArrayList<TrafficInfo> queryMonth() {
		Calendar c = Calendar.getInstance();
		long stop = c.getTimeInMillis();
		// On the 1st of the month this range is the same as today's.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();

		Cursor mCursor = queryBetween(start, stop);
		if (mCursor != null) {
			ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				TrafficInfo tinfo = new TrafficInfo();
				tinfo.setUid(mCursor.getInt(mCursor
						.getColumnIndex(DatabaseHelper.APP_UID)));
				if (tinfo.getUid() == 1) {
					tinfo.setMobilerxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXBYTES)));
					tinfo.setMobilerxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXPACKETS)));
					tinfo.setMobiletxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXBYTES)));
					tinfo.setMobiletxpackets(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXPACKETS)));
				} else {
					tinfo.setUidrxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDRXBYTES)));
					tinfo.setUidtxbytes(mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.UIDTXBYTES)));
				}
				list.add(tinfo);
				mCursor.moveToNext();
			}
			return list;
		}

		return null;
	}

	public ArrayList<TrendInfo> queryTrend() {


		Calendar c = Calendar.getInstance();
		long stop = c.getTimeInMillis();
		// Start is midnight four days back, so the five buckets below run from that day through
		// today.
		c.add(Calendar.DAY_OF_MONTH, -4);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		// Only summary rows count, and below only their mobile rx and tx bytes are added.
		String where = DatabaseHelper.APP_UID + "=1 and " + DatabaseHelper.DATE
				+ ">=" + start + " and " + DatabaseHelper.DATE + "<=" + stop;

		Cursor mCursor = null;
		try {
			// Sorted by DATE, but every day rescans the whole cursor, so the order does not change
			// the sums.
			mCursor = query(DatabaseHelper.TABLE_TRAFFIC, where,
					DatabaseHelper.DATE);
			if (mCursor != null) {
				ArrayList<TrendInfo> list = new ArrayList<TrendInfo>();
				TrendInfo tinfo;
				// For each of the five days, the whole cursor is rescanned and the mobile rx and
				// tx bytes are summed for rows dated between that day's midnight and the next one.
				// The label is only the day of the month. If today is the 3rd and last month had
				// 28 days, the labels run 27, 28, 1, 2, 3.
				for (int i = 0; i < 5; i++) {
					tinfo = new TrendInfo();
					tinfo.setDate(c.get(Calendar.DAY_OF_MONTH) + "");
					long dayStart = c.getTimeInMillis();
					c.add(Calendar.DAY_OF_MONTH, 1);
					mCursor.moveToFirst();
					while (!mCursor.isAfterLast()) {
						long date = mCursor.getLong(mCursor
								.getColumnIndex(DatabaseHelper.DATE));
						long mrxb = mCursor.getLong(mCursor
								.getColumnIndex(DatabaseHelper.MOBILERXBYTES));
						long mtxb = mCursor.getLong(mCursor
								.getColumnIndex(DatabaseHelper.MOBILETXBYTES));
						if (date >= dayStart && date <= c.getTimeInMillis()) {
							// Example: two rows on one day with 2,000 + 500 and 1,000 + 0 mobile
							// bytes give that day a flow of 3,500.
							tinfo.setFlow(tinfo.getFlow() + mrxb + mtxb);
						}
						mCursor.moveToNext();
					}
					list.add(tinfo);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return null;
	}

	/**
	 * Today's mobile traffic is the sum of mobile rx and tx bytes over summary rows dated from
	 * midnight to now. Without a cursor, it asks FunctionUtil.queryTrafficInfo for a refresh and
	 * returns 0.
	 */
	public long queryNow() {

		Calendar c = Calendar.getInstance();
		long stop = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		long today_flow = 0;
		// Same window as queryToday, but limited to the summary uid.
		String where = DatabaseHelper.APP_UID + "=1 and " + DatabaseHelper.DATE
				+ ">=" + start + " and " + DatabaseHelper.DATE + "<=" + stop;

		Cursor mCursor = null;
		try {
			mCursor = query(DatabaseHelper.TABLE_TRAFFIC, where,
					DatabaseHelper.DATE);
			if (mCursor != null) {
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					long mrxb = mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILERXBYTES));
					long mtxb = mCursor.getLong(mCursor
							.getColumnIndex(DatabaseHelper.MOBILETXBYTES));
					// Example: two summary rows today of 400 + 100 and 250 + 50 bytes give 800.
					today_flow += (mrxb + mtxb);
					mCursor.moveToNext();
				}
				return today_flow;
			}else{
				FunctionUtil.queryTrafficInfo(true,mContext);
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		// Reached only after an exception, which is printed and reported as 0.
		return 0;
	}

	/**
	 * Removes every traffic row of this uid, across all dates.
	 */
	public void deleteByUid(int uid) {
		// The uid is written in as a number. Passing 1 removes the summary history, which
		// queryReset, queryLast, queryTrend and queryNow read.
		String where = DatabaseHelper.APP_UID + " = " + uid;
		 delete(DatabaseHelper.TABLE_TRAFFIC, where);
	}

	public void deleteLastMonth() {
		Calendar c = Calendar.getInstance();
		// On days 1 to 5 of the month nothing happens, so last month's rows are still there during
		// those days.
		if (c.get(Calendar.DAY_OF_MONTH) > 5) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// With no summary row that carries a reset date, nothing is rolled up and nothing is
			// deleted.
			TrafficInfo info_reset = queryReset();
			if (info_reset != null) {
				// The 1 ms step back (see below) comes first: a reset at that instant is an
				// earlier roll-up, which is not summed again.
				c.add(Calendar.MILLISECOND, -1);
				if (info_reset.getReset_date() < c.getTimeInMillis()) {
					// Stepping back 1 ms dates the rolled-up rows at the last millisecond of last
					// month. That keeps them out of queryMonth and queryToday, whose ranges start
					// at midnight on the 1st and include that instant. The delete below uses "<"
					// on the same instant, so the new rows survive while the rows they summed are
					// removed.
					Cursor c1 = queryBetween(info_reset.getReset_date(),
							c.getTimeInMillis());
					if (c1 != null) {
						c1.moveToFirst();
						while (!c1.isAfterLast()) {
							TrafficInfo tinfo = new TrafficInfo();
							tinfo.setUid(c1.getInt(c1
									.getColumnIndex(DatabaseHelper.APP_UID)));
							tinfo.setDate(c.getTimeInMillis());
							// Each rolled-up row carries a reset date equal to its own date. The
							// summary one can therefore become what queryReset returns, since
							// queryReset picks the newest-dated summary row with a reset date.
							tinfo.setReset_date(c.getTimeInMillis());
							// Only the mobile counters are carried into the rolled-up summary row;
							// the total counters are not copied.
							if (tinfo.getUid() == 1) {
								tinfo.setMobilerxbytes(c1
										.getLong(c1
												.getColumnIndex(DatabaseHelper.MOBILERXBYTES)));
								tinfo.setMobilerxpackets(c1
										.getLong(c1
												.getColumnIndex(DatabaseHelper.MOBILERXPACKETS)));
								tinfo.setMobiletxbytes(c1
										.getLong(c1
												.getColumnIndex(DatabaseHelper.MOBILETXBYTES)));
								tinfo.setMobiletxpackets(c1
										.getLong(c1
												.getColumnIndex(DatabaseHelper.MOBILETXPACKETS)));
							} else {
								tinfo.setUidrxbytes(c1.getLong(c1
										.getColumnIndex(DatabaseHelper.UIDRXBYTES)));
								tinfo.setUidtxbytes(c1.getLong(c1
										.getColumnIndex(DatabaseHelper.UIDTXBYTES)));
							}
							// Each grouped uid gets one new row through insertTraffic. A sum that
							// is NULL reads as 0 through getLong and is stored as 0.
							insertTraffic(tinfo);
							c1.moveToNext();
						}
					}
				}
				// Rows dated before the reset date are deleted here without having been summed. If
				// the reset date is at or after the last millisecond of last month, no roll-up
				// happens, and the rows of an earlier roll-up at that instant stay.
				String where = DatabaseHelper.DATE + "<" + c.getTimeInMillis();
				 delete(DatabaseHelper.TABLE_TRAFFIC, where);
			}
		}
	}

	public long insertWhite(AppInfo appinfo) {
		long rowid = 0;
		{
			ContentValues values = new ContentValues();
			// No existing package name is checked for. Repeated calls store duplicate rows, and
			// deleteWhiteApp removes all of them at once.
			values.put(DatabaseHelper.PACKAGENAME, appinfo.getPackageName());
			values.put(DatabaseHelper.NAME, appinfo.getAppName());
			rowid = insert(DatabaseHelper.WHITE_TABLE, values);
		}

		return rowid;
	}

	public int deleteWhiteApp(String pName) {
		int linenum = 0;
		// The package name is quoted and matched exactly.
		String where = DatabaseHelper.PACKAGENAME + " = " + quote(pName);
		linenum = delete(DatabaseHelper.WHITE_TABLE, where);
		return linenum;
	}

	/**
	 * Only package names are filled in; getWhiteList also reads NAME.
	 */
	public ArrayList<AppInfo> getWhitePackList() {
		ArrayList<AppInfo> packlist = new ArrayList<AppInfo>();
		// Reads every white-list row, in no fixed order. A failed query gives back the empty list.
		Cursor c = query(DatabaseHelper.WHITE_TABLE, null,null);
		if (c != null) {
			while (c.moveToNext()) {
				AppInfo appinfo = new AppInfo();
				appinfo.setPackageName(c.getString(c
						.getColumnIndex(DatabaseHelper.PACKAGENAME)));
				packlist.add(appinfo);
			}
			return packlist;
		}
		return packlist;
	}

	public ArrayList<AppInfo> getWhiteList() {
		ArrayList<AppInfo> wList = new ArrayList<AppInfo>();
		// Returns an empty list, never null, when the query fails or the database is not open.
		Cursor c = query(DatabaseHelper.WHITE_TABLE, null,null);
		if (c != null) {
			while (c.moveToNext()) {
				AppInfo appinfo = new AppInfo();
				appinfo.setPackageName(c.getString(c
						.getColumnIndex(DatabaseHelper.PACKAGENAME)));
				appinfo.setAppName(c.getString(c
						.getColumnIndex(DatabaseHelper.NAME)));
				wList.add(appinfo);
			}
			return wList;
		}
		return wList;
	}


}
