/*
 * Singleton over one SharedPreferences file that stores strings, booleans and ints under each
 * AppKey constant's name. Writes use apply, so they are visible in memory at once and reach disk
 * in the background.
 */
package com.IxmeRex.sdk_android.helpers.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * DatabaseHelper's store: the app's SharedPreferences keyed by AppKey, so a stored session
 * survives a restart. The first call fixes the context, like DatabaseHelper.
 */
public class AppPreferencesEnum {
	private static final String PREFS_NAME = "sdk_android_prefs";
	/**
	 * volatile, so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile AppPreferencesEnum _instance;
	private final SharedPreferences prefs;

	private AppPreferencesEnum(Context context) {
		// Keeps the application context rather than the caller's, so an activity passed in is not
		// held beyond its life.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call uses its context; later calls ignore the argument.
	 */
	public static AppPreferencesEnum getInstance(Context context) {
		if (_instance == null) {
			synchronized (AppPreferencesEnum.class) {
				if (_instance == null) _instance = new AppPreferencesEnum(context);
			}
		}
		return _instance;
	}

	public void put(AppKey key, String value) {
		// Keys are enum names, so renaming an AppKey constant loses the values stored under the
		// old name.
		prefs.edit().putString(key.name(), value).apply();
	}

	public void put(AppKey key, boolean value) {
		prefs.edit().putBoolean(key.name(), value).apply();
	}

	public void put(AppKey key, int value) {
		prefs.edit().putInt(key.name(), value).apply();
	}

	public String getString(AppKey key, String defValue) {
		return prefs.getString(key.name(), defValue);
	}

	/**
	 * Reading a key that was stored with another type throws ClassCastException from
	 * SharedPreferences.
	 */
	public boolean getBoolean(AppKey key, boolean defValue) {
		return prefs.getBoolean(key.name(), defValue);
	}

	public int getInt(AppKey key, int defValue) {
		return prefs.getInt(key.name(), defValue);
	}

	public void remove(AppKey key) {
		prefs.edit().remove(key.name()).apply();
	}

	public void clear() {
		// Removes every key in the file, not only the session ones.
		prefs.edit().clear().apply();
	}
}
