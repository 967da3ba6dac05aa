/*
 * Opens the SQLite file named dbName in the app's database directory in read-write mode. If that
 * first open fails, it copies the file from assets and opens it again. In both cases it stores
 * version under DBVC in the CBX preferences. The constructor does this setup, so database is set
 * before query or the view-count updates use it. Those three methods log SQL errors and swallow
 * them, and query then returns null.
 */
package com.zalsalor.news.india.malayalam.newspaper.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * This class contains various method to fetch the database
 */
public class DatabaseManager {

    public String dbPath = "/data/data/com.zalsalor.news.india.malayalam.newspaper/databases/";

    public String dbName = "img.png";

    public int version = 1;


    public SQLiteDatabase database;


    public DatabaseManager(Context context) {
        // Replaces the default path with the parent of the context's database path. The trailing
        // slash is needed because dbName is appended directly after it.
        dbPath = context.getDatabasePath(dbName).getParent() + "/";
        initDatabase(context);

    }

    void initDatabase(Context context) {
        String myPath = dbPath + dbName;
        try {

            // Throws when the file cannot be opened, which sends control to the copy in the catch
            // below.
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            SharedPreferences usersharedpreferences = context.getSharedPreferences("CBX", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = usersharedpreferences.edit();
            editor.putInt("DBVC", version);
            editor.commit();

        } catch (Exception e) {
            copyDatabase(context);
            // If this second open also fails, the exception leaves the constructor.
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            SharedPreferences usersharedpreferences =
                    context.getSharedPreferences("CBX", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = usersharedpreferences.edit();
            editor.putInt("DBVC", version);
            editor.commit();

        }
    }

    /**
     * Passes the same dbPath and dbName, so the copy lands exactly where initDatabase opens the
     * file.
     */
    public void copyDatabase(Context context) {
        AssetDatabaseHelper adh = new AssetDatabaseHelper(context,
                this.dbPath, this.dbName);
        adh.prepareDatabase();
    }

    public Cursor query(String query) {
        Cursor c = null;
        try {
            // The caller owns the returned cursor and must close it.
            c = database.rawQuery(query, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;

    }

    public void incrementCatViewCount(int _id) {
        String q = "update cat set vc = vc+1 where _id = " + _id;
        try {
            database.execSQL(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void incrementNewsViewCount(int _id, long viewedTime) {
        // For _id 5 and viewedTime 1000, this runs: update nps set vc = vc+1, t = 1000 where _id =
        // 5.
        String q = "update nps set vc = vc+1, t = " + viewedTime + " where _id = " + _id;
        try {
            database.execSQL(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
