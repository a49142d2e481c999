/*
 * Stores the app's versionCode under app_version in notification_prefs, the same preferences file
 * FCMService keeps the push token in; a failed package lookup is only logged and leaves any
 * earlier value.
 */
package com.kb.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Notes which build of the app the push token was issued to.
 */
public class ApplicationVersionHelper
{
    static final String PREFS_NAME = "notification_prefs";
    private static final String VERSION_KEY = "app_version";

    public static void putCurrentPackageVersionInPreferences(Context context)
    {
        try
        {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(VERSION_KEY, versionCode).apply();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("ApplicationVersionHelper", e.toString());
        }
    }
}
