/*
 * Reads and writes booleans in the app's default shared preferences. Writes use apply, so a read
 * made right afterwards already sees the new value, as the purchase check in ExtrasAdsTest relies
 * on.
 */
package com.cydedex.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

public class Preferences {

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
