/*
 * Resolves names within the app's own package through Resources.getIdentifier and the
 * application's manifest meta-data.
 */
package com.meltafen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks resources up by name. A missing name gives "" or 0.
 */
public class Res {

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which is why 0 is the not-found test.
        return id == 0 ? "" : context.getString(id);
    }

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // toString lets integer and boolean meta-data come back as text, e.g. an int 5 gives
            // "5".
            if (info.metaData != null && info.metaData.get(name) != null)
                return info.metaData.get(name).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int Id(Context context, String name) {
        // Returns 0 for an unknown id name.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
