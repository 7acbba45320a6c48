/*
 * Stores logged-in users in the "Users" table of the database that AppData opens and reads them
 * back as maps from column name to string. The current login is the row with the largest rowid, so
 * the order of save calls decides who is current; getLoginUserId and getLoginUserName read that
 * row.
 */
package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltafen.AppData;
import com.meltafen.SDKApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The users that logged in on this device. The last saved is the current login.
 */
public class Users {
    private Context mContext;

    public Users(Context context) {
        mContext = context;
    }

    /**
     * Uses the application-wide SDKApp context instead of a caller's, so it can be built where no
     * context is at hand.
     */
    public static Users init() {
        return new Users(SDKApp.mContext);
    }

    public SQLiteDatabase getDB() {
        return new AppData(mContext).getDB();
    }

    /**
     * Saves the user as the current login.
     */
    public void save(String UserId, String UserName, String UserSign, String UserKey, int RegType) {
        ContentValues values = new ContentValues();
        values.put("UserId", UserId);
        values.put("UserName", UserName);
        values.put("UserSign", UserSign);
        values.put("UserKey", UserKey);
        values.put("RegType", String.valueOf(RegType));
        // A replaced row gets a new rowid, so the last saved user is always the largest rowid.
        getDB().insertWithOnConflict("Users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The user with that id, or the last login for "". Empty when there is none.
     */
    public Map<String, String> getCurrentLogin(String userId) {
        // Every column is read as a string, so RegType comes back as e.g. "2", and no matching row
        // gives an empty map rather than null.
        Map<String, String> user = new HashMap<>();
        try (Cursor c = userId.isEmpty()
                ? getDB().rawQuery("SELECT * FROM Users ORDER BY rowid DESC LIMIT 1", null)
                : getDB().rawQuery("SELECT * FROM Users WHERE UserId = ?", new String[]{userId})) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    user.put(c.getColumnName(i), c.getString(i));
                }
            }
        }
        return user;
    }

    /**
     * Gives 0 when no user has been saved.
     */
    public int getLoginUserId() {
        String userId = getCurrentLogin("").get("UserId");
        return userId == null ? 0 : Integer.parseInt(userId);
    }

    public String getLoginUserName() {
        String userName = getCurrentLogin("").get("UserName");
        return userName == null ? "" : userName;
    }
}
