package de.drarerix.spa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the login (the box's serial) and the flags of the app in its SharedPreferences, so they
 * persist across restarts.
 */
public class SPCredentials {

    private static SharedPreferences preferences(Context context) {
        // The application context makes every caller use the same default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A user is authenticated while a serial is stored.
     */
    public static boolean isAuthenticated(Context context) {
        return getStringForKey(context, SPCredentialKey.sSERIAL) != null;
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getStringForKey(Context context, SPCredentialKey key) {
        // The stored key is the constant's name, so renaming a constant loses the value stored
        // under it.
        return preferences(context).getString(key.name(), null);
    }

    public static void setStringForKey(Context context, SPCredentialKey key, String value) {
        // apply() updates the values in memory at once and saves them in the background, so a read
        // right afterwards already sees the new value.
        preferences(context).edit().putString(key.name(), value).apply();
    }

    /**
     * Returns false when the key is unset.
     */
    public static boolean getBoolForKey(Context context, SPCredentialKey key) {
        return preferences(context).getBoolean(key.name(), false);
    }

    public static void setBoolForKey(Context context, SPCredentialKey key, boolean value) {
        preferences(context).edit().putBoolean(key.name(), value).apply();
    }

    public static void removeKey(Context context, SPCredentialKey key) {
        preferences(context).edit().remove(key.name()).apply();
    }
}
