/*
 * Defines the local SQLite schema as shared string constants for table and column names and
 * creates it through one process-wide SQLiteOpenHelper. getInstance lazily builds the single
 * helper, onCreate issues one CREATE TABLE per table when the database file has no schema yet, and
 * onUpgrade drops those same tables and calls onCreate again whenever DATABASE_VERSION rises.
 * Queries elsewhere are meant to use the same constants, so changing one renames that column in
 * every table built from it. destroyInstance closes the shared helper's database.
 */
package com.velvitix.assistant.localdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which drops every
	 * table and so loses all stored rows, including downloads, traffic figures and the whitelist.
	 */
	public static final int DATABASE_VERSION = 8;
	private static DatabaseHelper databaseHelper = null;
	/**
	 * Column name constants; several, such as ID, APPID, URL, NAME and PACKAGENAME, appear in more
	 * than one table, so a change here alters every table that includes them.
	 */
	public static String ID = "id";
	public static String APPID = "appid";//软件编号
	public static String URL = "url";//下载软件url
	public static String ICON = "icon";//软件图标
	public static String NAME = "name";//软件名
	public static String LOCALURL = "localurl";//下载的本地地址
	public static String TOTALSIZE = "totalsize";//总的大小
	public static String LOCALSIZE = "localsize";//下载的容量
	public static String DOWNLOADSTATE = "downloadstate";//下载状态
	public static String VERSION = "version";//软件版本
	public static String VERSIONCODE = "versionCode";//软件版本号编码
	public static String SUBNAME = "subname";
	public static String APPSIZE = "appsize";
	public static String DOWNLOADTIMES = "downloadtimes";
	public static String DOWNLOADBASE = "downLoadBase";
	public static String STARS = "stars";
	public static String COSTTYPE = "costtype";
	public static String INSTALLSTATE = "installstate";
	public static String TYPENAME = "typename";
	public static String RECOMMNUM = "recommnum";
	public static String UNRECOMMNUM = "unrecommnum";
	public static String PACKAGENAME = "packagename";//包名
	public static String UPDATEDATE = "updatedate";
	public static String CURRENTVERSION = "currentVersion";
	public static String UPDATEREMARK = "updateRemark";
	public static String APPPICTUREARRAY = "appPictureArray";
	public static String PARENTTYPEID = "parenttypeid";
	public static String TYPEID = "typeid";
	public static String PARENTTOPID = "parenttopid";
	public static String TOPID = "topid";
	public static String AUTHOR = "author";  //软件作者
	public static String SYSTEM = "system";  //兼容版本
	
	public static String WHITEID = "whiteid";//白名单id
	
	/**
	 * Database file name and table names; each table created in onCreate has a matching DROP in
	 * onUpgrade, and the two lists have to stay in step.
	 */
	public static String DATABASE_NAME = "phoneassistant";//数据库名
	public static String DOWNLOADAPP_TABLE = "downloadapp";//下载的软件表
	public static String APP_TABLE = "app";//软件
	public static String APPTOP_TABLE = "apptop";
	public static String PICTURE_TABLE = "picture";//图片
	public static String COMMENT_TABLE = "comment";//评论
	public static String TYPE_TABLE = "type";//分类
	public static String TOP_TABLE = "top";//排行
	public static String KEYWORD_TABLE = "keyword";//搜索关键词
	public static String CANUPDATE_TABLE = "canupdate";//可更新的app
	
	public static String WHITE_TABLE = "whitelist";  //白名单
	/**
	 * Columns for the picture, type, comment and keyword tables.
	 */
	public static String PICTUREID = "pictureid";
	public static String IMAGE = "image";
	public static String SORT = "sort";
	public static String PARENTID = "parentID";
	public static String TYPE = "type";
	public static String COMMENTID = "commentid";
	public static String MOBILEUSERID = "mobileUserId";
	public static String NICKNAME = "nickname";
	public static String REMARK = "remark";
	public static String GRADE = "grade";
	public static String KEYWORDID = "keywordid";
	public static String KEYWORD = "keyword";
	
	public static String TABLE_DOWNLOAD_STATISTICS = "download_statistics";//软件下载次数统计
	public static String DOWLOAD_COUNT = "dowload_count";
	public static String DOWLOAD_IMEI = "dowload_imei";
	public static String DOWNLOAD_NUMBER = "download_number";//软件下载次数
	
	public static String PICTURE_STATISTICS = "picture_statistics";//图片增加统计
	public static String PICTURE_ID = "picture_id";
	public static String PICTURE_COUNT = "picture_count";
	public static String PICTURE_TIME = "picture_time";
	
	//流量表
	public static String TABLE_TRAFFIC = "traffic";
	
	/**
	 * Columns used only by the traffic table.
	 */
	public static String DATE = "date";
	public static String APP_UID = "appuid";
	public static String RESET_DATE = "resetdate";
	public static String UIDRXBYTES = "uidrxbytes";
	public static String UIDTXBYTES = "uidtxbytes";
	public static String MOBILERXBYTES = "mobilerxbytes";
	public static String MOBILERXPACKETS = "mobilerxpackets";
	public static String MOBILETXBYTES = "mobiletxbytes";
	public static String MOBILETXPACKETS = "mobiletxpackets";
	public static String TOTALRXBYTES = "totalrxbytes";
	public static String TOTALRXPACKETS = "totalrxpackets";
	public static String TOTALTXBYTES = "totaltxbytes";
	public static String TOTALTXPACKETS = "totaltxpackets";
	

	/**
	 * Synchronized so concurrent first calls still create one helper; the context passed on the
	 * first call is the one kept, and later arguments are ignored.
	 */
	public synchronized static DatabaseHelper getInstance(Context context){
		if(databaseHelper == null)
		{
			databaseHelper = new DatabaseHelper(context);	
		}
    	return databaseHelper;
	}
	
	
	/**
	 * 销毁该单例
	 */
	public synchronized static void destroyInstance(){
		// Closes the helper's open database but leaves the static reference in place, so a later
		// getInstance returns this same helper rather than a new one.
		if(databaseHelper != null)
		{
			databaseHelper.close();
		}
	}
	
	/**
	 * Public, so callers can also build separate helpers over the same file outside the singleton.
	 */
	public DatabaseHelper(Context context) {  
        // A null cursor factory selects the default cursor; the version given here is compared
        // with the stored one to decide whether onUpgrade runs.
        super(context,DATABASE_NAME, null, DATABASE_VERSION);  
    }  
  
    /**
     * SQLiteOpenHelper runs this inside a transaction, so a failing statement leaves none of the
     * tables behind.
     */
    @Override  
    public void onCreate(SQLiteDatabase db) {  
    	// Columns declared NUMBER get SQLite's NUMERIC affinity, so stored values are converted to
    	// integers or reals where that is possible.
    	String downloadapp_table = "CREATE TABLE " + DOWNLOADAPP_TABLE + "(" + ID + " INTEGER primary key autoincrement," + APPID + " NUMBER," + ICON + " TEXT," + URL + " TEXT," + NAME + " TEXT," 
    			+ PACKAGENAME + " TEXT," + LOCALURL + " TEXT," + TOTALSIZE + " NUMBER," + LOCALSIZE + " NUMBER," + DOWNLOADSTATE + " NUMBER," + VERSION + " TEXT," + VERSIONCODE + " INTEGER );";
		 db.execSQL(downloadapp_table);
    	
		 // LOCALSIZE is TEXT in this table but NUMBER in downloadapp, so the same constant holds
		 // differently typed values depending on the table.
		 String app_table = "CREATE TABLE " + APP_TABLE + " ("
					+ ID + " INTEGER primary key autoincrement, "
					+ PARENTTYPEID + " INTEGER, "
					+ TYPEID + " INTEGER, "
					+ PARENTTOPID + " INTEGER, "
					+ TOPID + " INTEGER, "
					+ APPID + " INTEGER, "
					+ ICON + " TEXT,"
					+ NAME + " TEXT,"
					+ SUBNAME + " TEXT, "
					+ APPSIZE + " INTEGER, "
					+ DOWNLOADTIMES + " INTEGER, "
					+ DOWNLOADBASE + " INTEGER, "
					+ STARS + " INTEGER, "
					+ COSTTYPE + " NUMBER, "
					+ URL + " TEXT,"
					+ INSTALLSTATE + " INTEGER, "
					+ TYPENAME + " TEXT, "
					+ RECOMMNUM + " INTEGER, "
					+ UNRECOMMNUM + " INTEGER, "
					+ VERSION + " TEXT, "
					+ VERSIONCODE + " INTEGER, "
					+ PACKAGENAME + " TEXT, "
					+ UPDATEDATE + " TEXT , "
					+ CURRENTVERSION + " TEXT , "
					+ UPDATEREMARK + " TEXT , "
					+ LOCALURL + " TEXT , "
					+ LOCALSIZE + " TEXT , "	
					+ AUTHOR + " TEXT , "
					+ SYSTEM + " TEXT , "					
					+ APPPICTUREARRAY + " TEXT ,"
					+ REMARK + " TEXT " + ");";
		 db.execSQL(app_table); 
		 
		 String picture_table = "CREATE TABLE " + PICTURE_TABLE + "(" + ID + " INTEGER primary key autoincrement," + PICTUREID + " NUMBER," 
				 + PARENTID + " NUMBER," + IMAGE + " TEXT," + URL + " TEXT," + SORT + " NUMBER," + TYPE + " NUMBER );";
		 db.execSQL(picture_table);
		 
		 String comment_table = "CREATE TABLE " + COMMENT_TABLE + "(" + ID + " INTEGER primary key autoincrement," + APPID + " NUMBER," 
				 + COMMENTID + " NUMBER," + MOBILEUSERID + " NUMBER," + ICON + " TEXT," + NICKNAME + " TEXT," + UPDATEDATE + " TEXT," + REMARK + " TEXT," + GRADE + " NUMBER );";
		 db.execSQL(comment_table);
		 
		 String type_table = "CREATE TABLE " + TYPE_TABLE + "(" + ID + " INTEGER primary key autoincrement," + TYPEID + " NUMBER," 
				 + PARENTTYPEID + " NUMBER," + NAME + " TEXT," + SORT + " NUMBER );";
		 db.execSQL(type_table);
		 
		 String top_table = "CREATE TABLE " + TOP_TABLE + "(" + ID + " INTEGER primary key autoincrement," + TOPID + " NUMBER," 
				 + PARENTTOPID + " NUMBER," + NAME + " TEXT," + ICON + " TEXT," + SORT + " NUMBER );";
		 db.execSQL(top_table);
		 
		 String keyword_table = "CREATE TABLE " + KEYWORD_TABLE + "(" + ID + " INTEGER primary key autoincrement," + KEYWORDID + " NUMBER," + KEYWORD + " TEXT );";	
		 db.execSQL(keyword_table);
    	 
		 // Reuses 14 of the app table's column constants with the same declared types.
		 String canupdate_table = "CREATE TABLE " + CANUPDATE_TABLE + " ("
					+ ID + " INTEGER primary key autoincrement, "
					+ APPID + " INTEGER, "
					+ ICON + " TEXT,"
					+ NAME + " TEXT,"
					+ SUBNAME + " TEXT, "
					+ APPSIZE + " INTEGER, "
					+ URL + " TEXT,"
					+ INSTALLSTATE + " INTEGER, "
					+ VERSION + " TEXT, "
					+ VERSIONCODE + " INTEGER, "
					+ UPDATEDATE + " TEXT , "
					+ CURRENTVERSION + " TEXT , "
					+ UPDATEREMARK + " TEXT ,"
					+ PACKAGENAME + " TEXT );";
		 db.execSQL(canupdate_table); 
		 
		 //软件下载次数统计
		 String download_statistic = "CREATE TABLE " + TABLE_DOWNLOAD_STATISTICS + "(" + ID + " INTEGER primary key autoincrement," + APPID + " NUMBER," + PACKAGENAME + " TEXT,"+ DOWLOAD_COUNT + " NUMBER," + DOWLOAD_IMEI + " TEXT," + DOWNLOAD_NUMBER + " TEXT);";
		 db.execSQL(download_statistic);
		 
		 //图片增加次数
		 String picture_statistic = "CREATE TABLE " + PICTURE_STATISTICS + "(" + ID + " INTEGER primary key autoincrement," + PICTURE_ID + " NUMBER," + PICTURE_COUNT + " NUMBER," + PICTURE_TIME + " TEXT);";
		 db.execSQL(picture_statistic);
		 //流量表
		 String traffic_table = "CREATE TABLE " + TABLE_TRAFFIC + "(" 
		         + DATE + " NUMBER," + APP_UID + " INTEGER,"
		         + RESET_DATE + " NUMBER," + UIDRXBYTES + " NUMBER," + UIDTXBYTES + " NUMBER,"
		         + MOBILERXBYTES + " NUMBER," + MOBILERXPACKETS + " NUMBER," + MOBILETXBYTES + " NUMBER," + MOBILETXPACKETS + " NUMBER,"
		           + TOTALRXBYTES + " NUMBER," + TOTALRXPACKETS + " NUMBER," + TOTALTXBYTES + " NUMBER," + TOTALTXPACKETS + " NUMBER);";
		 db.execSQL(traffic_table);
		 //白名单
		 String whitelist_table = "CREATE TABLE " + WHITE_TABLE + "(" + ID + " INTEGER primary key autoincrement," 
		 		+ PACKAGENAME + " TEXT," + NAME + " TEXT);";
		 db.execSQL(whitelist_table); 
    }  
  
    /**
     * Ignores oldVersion and newVersion: any rise in version, by one step or several, drops all
     * twelve tables and rebuilds them empty through onCreate.
     */
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
    	// IF EXISTS keeps the upgrade from failing when a table is absent from the old file.
    	db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADAPP_TABLE);  
    	db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + PICTURE_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + COMMENT_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + TYPE_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + TOP_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + KEYWORD_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + CANUPDATE_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_STATISTICS);
    	db.execSQL("DROP TABLE IF EXISTS " + PICTURE_STATISTICS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAFFIC);
    	db.execSQL("DROP TABLE IF EXISTS " + WHITE_TABLE);
        // Recreates the schema inside the same upgrade transaction, so a failure here rolls back
        // the drops as well.
        onCreate(db);  
    }  
}
