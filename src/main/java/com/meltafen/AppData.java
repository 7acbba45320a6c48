/*
 * Gives each subclass a key/value view over one table of the single database file sdk.db, chosen
 * by mTable, and lets Comm_Order reach the same handle through getDB. Every read and write calls
 * getDB first, so the first call anywhere creates the file with all four tables at version 1.
 * Writes replace an existing key instead of failing, and reads map SQL NULL values to "".
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's stored key/value pairs (device, user and role data). AppConfig, AppData, Users and
 * Comm_Order are tables of one SQLite database. A missing key reads as "".
 */
public class AppData {
    /**
     * Static, so every instance and subclass shares one open handle for the process.
     */
    private static SQLiteDatabase DB;

    protected Context mContext;
    protected String mTable;

    public AppData(Context context) {
        this(context, "AppData");
    }

    protected AppData(Context context, String table) {
        mContext = context;
        mTable = table;
    }

    public static AppData init() {
        return new AppData(SDKApp.mContext);
    }

    /**
     * Opens the database of this context, creating its tables on first use.
     */
    public SQLiteDatabase getDB() {
        String path = mContext.getDatabasePath("sdk.db").getPath();
        // Reopened only when there is no handle yet or this context resolves sdk.db to another
        // path; otherwise the cached handle is reused.
        if (DB == null || !DB.getPath().equals(path)) {
            DB = new SQLiteOpenHelper(mContext, "sdk.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE AppData (Key TEXT PRIMARY KEY, Value TEXT)");
                    db.execSQL("CREATE TABLE AppConfig (Key TEXT PRIMARY KEY, Value TEXT)");
                    db.execSQL("CREATE TABLE Users (UserId TEXT PRIMARY KEY, UserName TEXT, UserSign TEXT, UserKey TEXT, RegType TEXT)");
                    db.execSQL("CREATE TABLE Comm_Order (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId TEXT, ItemCode TEXT,"
                            + " OrderSN TEXT UNIQUE, GameOrderSN TEXT, ServerId TEXT, RoleId TEXT, RoleName TEXT, RoleLevel INTEGER,"
                            + " ChannelOrderSN TEXT DEFAULT '', VerifyJSON TEXT DEFAULT '', PurchaseToken TEXT DEFAULT '',"
                            + " IsUse INTEGER DEFAULT 0, handleCount INTEGER DEFAULT 0)");
                }

                // Empty because version 1 is the only schema; changing a table needs a higher
                // version number and migration code here.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return DB;
    }

    public String get(String key) {
        // mTable is spliced into the SQL, so it must name one of the Key/Value tables; only the
        // key is bound as a parameter.
        try (Cursor c = getDB().rawQuery("SELECT IFNULL(Value, '') FROM " + mTable + " WHERE Key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    public void set(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Value", value);
        // CONFLICT_REPLACE on the Key primary key turns set into an upsert.
        getDB().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Map<String, String> getAll() {
        Map<String, String> map = new HashMap<>();
        try (Cursor c = getDB().rawQuery("SELECT Key, IFNULL(Value, '') FROM " + mTable, null)) {
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getString(1));
            }
        }
        return map;
    }
}
