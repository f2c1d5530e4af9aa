/*
 * Keeps the app's SQLite store of groups and serials, reached two ways. An instance, as a
 * SQLiteOpenHelper, creates the schema in onCreate and migrates it in onUpgrade, driven by
 * createDataBase and open. Static helpers instead call initDB to put a fresh handle in the shared
 * static db, run their SQL and close it, so no handle stays open between calls. Serials belong to
 * groups through gid, and each group's nums column is a counter raised and lowered by InsertSerial
 * and DeleteSerial rather than a live count.
 */
package com.jalderen.myserials.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper{


	private static final String TAG = "nice";
	/**
	 * Raising this makes the helper call onUpgrade with the old and new numbers, so each new value
	 * needs its own branch there.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "myserials_sqlite.db"; 
	/**
	 * Static but written by each constructor; checkDataBase reads it, so it stays empty until a
	 * DBHelper has been built.
	 */
	private static String DB_PATH = "";
	private SQLiteDatabase myDataBase; 

	/**
	 * Used only by the static helpers, apart from the instance's myDataBase; initDB overwrites it
	 * on every call.
	 */
	private static SQLiteDatabase db = null;

	public DBHelper(Context context)  throws IOException 
	{	
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	if(Build.VERSION.SDK_INT >= 17){
		DB_PATH = context.getApplicationInfo().dataDir  + "/databases/";
	}
	else
		DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
	}
/**
 * Static helpers open the file with openOrCreateDatabase, which never runs onCreate, so this is
 * what creates the tables: when the file is missing, getReadableDatabase makes the helper create
 * it and run onCreate, and close then drops that connection.
 */
public void createDataBase() throws IOException{

		boolean mDataBaseExist = checkDataBase();
		if(!mDataBaseExist)
		{
		    this.getReadableDatabase();
			this.close();
		}
	}

	private boolean checkDataBase(){

		File dbFile = new File(DB_PATH + DATABASE_NAME);

		return dbFile.exists();
	}
	 
	/**
	 * openDataBase opens or creates the file directly and close drops it at once; the handle kept
	 * afterwards comes from getReadableDatabase, which runs onCreate or onUpgrade when the stored
	 * version differs from DATABASE_VERSION.
	 */
	public void open() throws SQLException
	{
	    try {   
	        openDataBase();
	        close();
	        myDataBase = this.getReadableDatabase();
	        
	    } catch(SQLException mSQLException) {
	        throw mSQLException;
	    }
	}
	 
	/**
	 * Opens by full path with CREATE_IF_NECESSARY, bypassing onCreate, so a missing file comes
	 * back empty, without tables.
	 */
	public boolean openDataBase() throws SQLException
	{
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null,SQLiteDatabase.CREATE_IF_NECESSARY);
		return myDataBase != null;
	}
	 
	@Override
	public synchronized void close() 
	{
	    if(myDataBase != null)
	        myDataBase.close();
	    super.close();
	}
	
	private static final String SQL_CREATE_GROUP =
	    "CREATE TABLE IF NOT EXISTS  groups (gid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,nums INTEGER DEFAULT 0,icon INTEGER DEFAULT 0, added INTEGER );";

	private static final String SQL_CREATE_SERIALS =
		    "CREATE TABLE IF NOT EXISTS  serials (sid INTEGER PRIMARY KEY AUTOINCREMENT, gid INTEGER,name TEXT NOT NULL,description TEXT NOT NULL,note TEXT NOT NULL,season INTEGER DEFAULT 1,episode INTEGER DEFAULT 1,changed INTEGER DEFAULT 0, iswatch INTEGER DEFAULT 1, rating INTEGER DEFAULT 0,added INTEGER  DEFAULT 0);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_GROUP);
		db.execSQL(SQL_CREATE_SERIALS);
	}


	/**
	 * Each static helper calls this first; it replaces the shared handle with a newly opened one.
	 */
	public static void initDB(Context context)
	{
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Если миграция на новую версию
	    if (newVersion > oldVersion)
	    {
	        // Only the move to version 2 is handled: it adds groups.icon and serials.iswatch and
	        // rating, which onCreate already includes for new installs. An upgrade from 1 to 2
	        // runs all three ALTERs; any other target version runs none.
	        if(newVersion == 2){
	        	db.execSQL("ALTER TABLE groups ADD COLUMN icon INTEGER DEFAULT 0;");
	        	db.execSQL("ALTER TABLE serials ADD COLUMN iswatch INTEGER DEFAULT 1;");
	        	db.execSQL("ALTER TABLE serials ADD COLUMN rating INTEGER DEFAULT 0;");
	        }
	    }
	}

	/**
	 * Chooses the gid itself as MAX(gid) + 1, e.g. gids 1, 2 and 5 give 6, and returns it; on an
	 * empty table MAX yields NULL, so the id stays 1. added is the current time in seconds.
	 */
	public static int InsertGroup(Activity mContext,String name, int iconId)
	{
		initDB(mContext);
		int max = 1;

		String selectQuery = "SELECT MAX(gid) FROM groups";
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		if(cursor.getString(0)!=null)
		{
			String smax = cursor.getString(0).trim();
			max = Integer.parseInt(smax) + 1;
		}
		cursor.close();

		long now_time = System.currentTimeMillis()/1000;
		String sql = "INSERT INTO groups (gid,name,icon,added) VALUES("+max+", ?, "+iconId+","+now_time+" )";
		db.execSQL(sql, new Object[]{escape(name)});
		db.close();
		return max;
	}


	public static void DeleteGroup(Activity mContext,String id)
	{
		initDB(mContext);
		String sql = "DELETE FROM groups WHERE gid = ?";
		db.execSQL(sql, new Object[]{id});
		String sql2 = "DELETE FROM serials WHERE gid = ?";
		db.execSQL(sql2, new Object[]{id});
		db.close();
	}

	public static void DeleteSerial(Context mContext,String id,int gid)
	{
		initDB(mContext);
		String sql = "DELETE FROM serials WHERE sid = ?";
		db.execSQL(sql, new Object[]{id});
		// The shared handle is closed before minusSerialInGroup because that call's initDB
		// replaces it with a new one. The gid argument alone decides which group's counter drops.
		db.close();
		minusSerialInGroup(mContext, gid);
	}

	/**
	 * Subtracts one in SQL with no lower bound, e.g. a counter at 0 becomes -1.
	 */
	public static void minusSerialInGroup(Context mContext,int gid) {
		initDB(mContext);
		String sql = "UPDATE groups SET nums = nums - 1 WHERE gid = " + gid;
		db.execSQL(sql);
		db.close();
	}
	public static void plusSerialInGroup(Context mContext,int gid) {
		initDB(mContext);
		String sql =  "UPDATE groups SET nums = nums + 1 WHERE gid = "+gid;
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Builds each ModGroup from five strings in the order gid, name, nums, icon, added. The first
	 * four are trimmed directly and so must not be NULL; added has no default and is read as "0"
	 * when NULL. An empty table gives an empty list.
	 */
	public static ArrayList<ModGroup>   getGroup(Context context)
	{
		initDB(context);
		ArrayList<ModGroup> groups = new ArrayList<ModGroup>();

		String selectQuery = "SELECT gid, name, nums, icon, added FROM groups";
		Cursor cursor  = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				ArrayList<String> row = new ArrayList<String>();
				row.add(cursor.getString(0).trim());
				row.add(cursor.getString(1).trim());
				row.add(cursor.getString(2).trim());
				row.add(cursor.getString(3).trim());
				if(cursor.getString(4)!=null)
					row.add(cursor.getString(4).trim());
				else
					row.add("0");
				groups.add(new ModGroup(row));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return groups;
	}


	/**
	 * Filter precedence: a positive sid selects that one serial and ignores gid; otherwise a gid
	 * equal to Utils.KEY_WATCH or Utils.KEY_WATCHED selects by iswatch 1 or 0 across all groups;
	 * any other gid selects that group. Results are ordered by name.
	 */
	public static ArrayList<ModSerials>   getSerials(Context context,int gid,int sid)
	{
		initDB(context);
		ArrayList<ModSerials> serials = new ArrayList<ModSerials>();
		String selectQuery;
		if(sid>0)
			selectQuery = "SELECT sid,name,description,note,season,episode,gid,iswatch,rating,changed,added FROM serials WHERE sid = "+sid+"  ORDER BY name ASC;";
		else if(gid==Utils.KEY_WATCH)
			selectQuery = "SELECT sid,name,description,note,season,episode,gid,iswatch,rating,changed,added FROM serials WHERE iswatch = 1  ORDER BY name ASC;";
		else if(gid==Utils.KEY_WATCHED)
			selectQuery = "SELECT sid,name,description,note,season,episode,gid,iswatch,rating,changed,added FROM serials WHERE iswatch = 0  ORDER BY name ASC;";
		else
			selectQuery = "SELECT sid,name,description,note,season,episode,gid,iswatch,rating,changed,added FROM serials WHERE gid = "+gid+" ORDER BY name ASC;";

		Cursor cursor  = db.rawQuery(selectQuery, null);
		// Eleven trimmed strings go to ModSerials in the SELECT's column order, sid first and
		// added last; none may be NULL.
		if (cursor.moveToFirst()) {
			do {
				ArrayList<String> row = new ArrayList<String>();
				row.add(cursor.getString(0).trim());
				row.add(cursor.getString(1).trim());
				row.add(cursor.getString(2).trim());
				row.add(cursor.getString(3).trim());
				row.add(cursor.getString(4).trim());
				row.add(cursor.getString(5).trim());
				row.add(cursor.getString(6).trim());
				row.add(cursor.getString(7).trim());
				row.add(cursor.getString(8).trim());
				row.add(cursor.getString(9).trim());
				row.add(cursor.getString(10).trim());
				serials.add(new ModSerials(row));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return serials;
	}
	public static ArrayList<ModSerials>   getAllSerials(Context context)
	{
		initDB(context);
		ArrayList<ModSerials> serials = new ArrayList<ModSerials>();
		String selectQuery = "SELECT sid,name,description,note,season,episode,gid,iswatch,rating,changed,added FROM serials;";

		Cursor cursor  = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				ArrayList<String> row = new ArrayList<String>();
				row.add(cursor.getString(0).trim());
				row.add(cursor.getString(1).trim());
				row.add(cursor.getString(2).trim());
				row.add(cursor.getString(3).trim());
				row.add(cursor.getString(4).trim());
				row.add(cursor.getString(5).trim());
				row.add(cursor.getString(6).trim());
				row.add(cursor.getString(7).trim());
				row.add(cursor.getString(8).trim());
				row.add(cursor.getString(9).trim());
				row.add(cursor.getString(10).trim());
				serials.add(new ModSerials(row));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return serials;
	}

	/**
	 * Overwrites every editable field and sets changed to the current second. Name, description
	 * and note go through escape().
	 */
	public static void saveSerials(Context context,Integer sid,String mName,int iSeason,int iEpisode,String mNote,String mDescr,int mWatch,int mStar,int mGid) {
		initDB(context);
		long now_time = System.currentTimeMillis()/1000;
		// Changing mGid moves the serial but leaves both groups' nums counters as they were.
		String sql = "UPDATE serials SET name = ?,description = ?,note = ?,season = "+iSeason+",episode = "+iEpisode+",iswatch = "+mWatch+",rating = "+mStar+",gid = "+mGid+",changed = "+now_time +" WHERE sid = "+sid;
		db.execSQL(sql, new Object[]{escape(mName), escape(mDescr), escape(mNote)});
		db.close();
	}

	/**
	 * sid comes from AUTOINCREMENT and changed keeps its default 0; after the shared handle is
	 * closed, the group's nums counter is raised by one.
	 */
	public static void InsertSerial(Context mContext,Integer gid, String mName, int iSeason, int iEpisode, String mNote, String mDescr, int mWatch, int mStar) {

		initDB(mContext);
		long now_time = System.currentTimeMillis()/1000;
		String sql = "INSERT INTO serials (gid,name,description,note,season,episode,iswatch,rating,added) VALUES (" + gid + ",?,?,?," + iSeason + "," + iEpisode + "," + mWatch + "," + mStar+ "," + now_time + ")";
		db.execSQL(sql, new Object[]{escape(mName), escape(mDescr), escape(mNote)});
		db.close();
		plusSerialInGroup(mContext,gid);
	}

	// Prepares text for storage; double quotes become single ones.
	private static String escape(String str) {
		return str.replace("\"", "'");
	}


	public static void EditGroup(Activity mContext, String name, int gid) {
			initDB(mContext);
			String sql = "UPDATE groups SET name = ? WHERE gid = " + gid;
			db.execSQL(sql, new Object[]{escape(name)});
			db.close();
	}

	/**
	 * VACUUM rebuilds the file to reclaim the freed space; rows in serials are kept.
	 */
	public static void TruncateGroup(Context mContext)
	{
		initDB(mContext);
		db.execSQL("DELETE FROM groups");
		db.execSQL("VACUUM");
		db.close();
	}
	public static void TruncateSerial(Context mContext)
	{
		initDB(mContext);
		db.execSQL("DELETE FROM serials");
		db.execSQL("VACUUM");
		db.close();
	}

	/**
	 * Writes a group with every value supplied, including gid and nums, so the counter is set
	 * directly here; a gid already present breaks the primary key and execSQL throws.
	 */
	public static void ApiInsertGroup(Context mContext,int gid, String name, int nums, int icon, int added)
	{
		initDB(mContext);
		String sql = "INSERT INTO groups (gid,name,nums,icon,added) VALUES("+gid+", ?, "+nums+", "+icon+","+added+")";
		db.execSQL(sql, new Object[]{escape(name)});
		db.close();
	}
	/**
	 * Inserts with an explicit sid and given timestamps and, unlike InsertSerial, leaves the
	 * group's nums untouched; a duplicate sid makes execSQL throw.
	 */
	public static void ApiInsertSerial(Context mContext,int sid, int gid, String name,String description, String note, int season, int episode, int changed, int iswatch, int rating, int added)
	{
		initDB(mContext);
		String sql = "INSERT INTO serials (sid,gid,name,description,note,season,episode,changed,iswatch,rating,added) VALUES ("+sid+","+gid+",?,?,?,"+season+","+episode+","+changed+","+iswatch+","+rating+","+added +")";
		db.execSQL(sql, new Object[]{escape(name), escape(description), escape(note)});
		db.close();
	}

}
