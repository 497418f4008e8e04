/*
 * Wraps one private SharedPreferences file, player_settings, with typed reads and writes, fetching
 * the file by name on each call. Writes use apply, which updates the in-memory values at once and
 * saves to disk in the background, so a read right after a write sees the new value.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings and saved progress, kept in one SharedPreferences file.
 */
public class PlayerSettings
{
    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue)
    {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void writeBoolean(Context context, String key, boolean value)
    {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static String readString(Context context, String key, String defaultValue)
    {
        return preferences(context).getString(key, defaultValue);
    }

    public static void writeString(Context context, String key, String value)
    {
        preferences(context).edit().putString(key, value).apply();
    }
}
