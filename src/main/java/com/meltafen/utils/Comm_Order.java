/*
 * Works on the Comm_Order table of AppData's shared sdk.db, addressing rows by OrderSN, which the
 * schema makes unique. Besides the store, receipt and remove cycle, USE flags a consumed purchase
 * and clear drops rows that never got a receipt, while checkAbnormalOrder counts receipted rows
 * and AbnormalOrder walks them one at a time in ID order, with AddhandleCount storing a retry
 * count per order.
 */
package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.meltafen.AppData;
import com.meltafen.SDKApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The local Google Play orders (table Comm_Order). An order is stored before Play charges,
 * gets its Play receipt in PurchaseSuccess and is removed once the platform closed it, so an
 * order with a receipt that is still here is abnormal and is resent by the next Payment.
 */
public class Comm_Order {
    private Context mContext;

    /**
     * Private, so instances come only from init, bound to SDKApp.mContext.
     */
    private Comm_Order(Context context) {
        mContext = context;
    }

    public static Comm_Order init() {
        return new Comm_Order(SDKApp.mContext);
    }

    public SQLiteDatabase getDB() {
        // A fresh AppData on each call, but it hands back AppData's static handle, so no new
        // connection opens unless the path differs.
        return new AppData(mContext).getDB();
    }

    /**
     * Stores a new order before the Play purchase starts.
     */
    public void startListener(String UserId, String ItemCode, String OrderSN, String GameOrderSN, String ServerId, String RoleId, String RoleName, int RoleLevel) {
        ContentValues values = new ContentValues();
        values.put("UserId", UserId);
        values.put("ItemCode", ItemCode);
        values.put("OrderSN", OrderSN);
        values.put("GameOrderSN", GameOrderSN);
        values.put("ServerId", ServerId);
        values.put("RoleId", RoleId);
        values.put("RoleName", RoleName);
        values.put("RoleLevel", RoleLevel);
        // Reusing an OrderSN replaces the row: SQLite deletes the old one and inserts anew, so it
        // gets a new ID and its receipt, IsUse and handleCount columns go back to their defaults.
        getDB().insertWithOnConflict("Comm_Order", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i("PurchaseView", "=== SDK Log ===: Comm_Order startListener " + OrderSN);
    }

    /**
     * Adds the Play receipt to the order.
     */
    public void PurchaseSuccess(String OrderSN, String ChannelOrderSN, String VerifyJSON, String PurchaseToken) {
        ContentValues values = new ContentValues();
        values.put("ChannelOrderSN", ChannelOrderSN);
        values.put("VerifyJSON", VerifyJSON);
        values.put("PurchaseToken", PurchaseToken);
        // Updates nothing when the OrderSN was never stored, so the receipt then has no row to
        // live in.
        getDB().update("Comm_Order", values, "OrderSN = ?", new String[]{OrderSN});
    }

    /**
     * Marks the order's purchase as consumed on Play.
     */
    public void USE(String OrderSN) {
        ContentValues values = new ContentValues();
        values.put("IsUse", 1);
        getDB().update("Comm_Order", values, "OrderSN = ?", new String[]{OrderSN});
    }

    public void Remove(String OrderSN) {
        getDB().delete("Comm_Order", "OrderSN = ?", new String[]{OrderSN});
    }

    /**
     * The order's Play purchase token, "" when none.
     */
    public String getPurchaseToken(String OrderSN) {
        try (Cursor c = getDB().rawQuery("SELECT IFNULL(PurchaseToken, '') FROM Comm_Order WHERE OrderSN = ?", new String[]{OrderSN})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Drops the orders that never got a Play receipt.
     */
    public void clear() {
        // VerifyJSON defaults to '' and IFNULL also covers NULL, so this removes exactly the rows
        // PurchaseSuccess never filled, including an order whose Play purchase has not finished
        // yet.
        getDB().delete("Comm_Order", "IFNULL(VerifyJSON, '') = ''", null);
    }

    /**
     * The number of orders with a Play receipt, i.e. paid on Play but not closed on the platform.
     */
    public int checkAbnormalOrder() {
        try (Cursor c = getDB().rawQuery("SELECT COUNT(*) FROM Comm_Order WHERE IFNULL(VerifyJSON, '') <> ''", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The next order with a Play receipt whose ID is larger than the given one; empty when none.
     */
    public Map<String, String> AbnormalOrder(int ID) {
        Map<String, String> order = new HashMap<>();
        // Pass 0 to get the lowest ID, then the returned ID to get the next; e.g. receipted rows 3
        // and 7 give row 3 for 0, row 7 for 3, and an empty map for 7.
        try (Cursor c = getDB().rawQuery("SELECT ID, OrderSN, ChannelOrderSN, GameOrderSN, VerifyJSON, ServerId, RoleId, RoleName, RoleLevel, handleCount"
                + " FROM Comm_Order WHERE IFNULL(VerifyJSON, '') <> '' AND ID > ? ORDER BY ID LIMIT 1", new String[]{String.valueOf(ID)})) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString returns the integer columns, such as ID, RoleLevel and
                    // handleCount, as decimal text, so callers parse them back.
                    String value = c.getString(i);
                    order.put(c.getColumnName(i), value == null ? "" : value);
                }
            }
        }
        return order;
    }

    /**
     * Sets how many times the order was resent.
     */
    public void AddhandleCount(String OrderSN, int n) {
        ContentValues values = new ContentValues();
        values.put("handleCount", n);
        getDB().update("Comm_Order", values, "OrderSN = ?", new String[]{OrderSN});
    }
}
