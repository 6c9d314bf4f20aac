package com.valdator.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdator.app.MChatApp;

/**
 * Static access to the private preferences file "mchat-store". The overloads without a context use
 * the application context from MChatApp.
 */
public abstract class MChatStore {
		
	/**
	 * Get string from storage
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		return getString(MChatApp.getInstance().getContext(), key);
	}
	/**
	 * Get Long from storage
	 * @param key
	 * @return
	 */
	public static Long getLong(String key) {
		return getLong(MChatApp.getInstance().getContext(), key);
	}
	/**
	 * Get Boolean fro mstorage
	 * @param key
	 * @return
	 */
	public static Boolean getBoolean(String key) {
		return getBoolean(MChatApp.getInstance().getContext(), key);
	}
	
	/**
	 * Get Integer fro mstorage
	 * @param key
	 * @return
	 */
	public static Integer getInt(String key) {
		return getInt(MChatApp.getInstance().getContext(), key);
	}	
	
	/**
	 * Put String to storage
	 * @param key
	 * @param value
	 */
	public static void putString(String key, String value) {
		putString(MChatApp.getInstance().getContext(), key, value);
	}
	
	/**
	 * Put Long to storage
	 * @param key
	 * @param value
	 */
	public static void putLong(String key, Long value) {
		putLong(MChatApp.getInstance().getContext(), key, value);
	}
	
	/**
	 * Put Boolean to storage 
	 * @param key
	 * @param value
	 */
	public static void putBoolean(String key, Boolean value) {
		putBoolean(MChatApp.getInstance().getContext(), key, value);
	}
	
	/**
	 * Put Integer to storage 
	 * @param key
	 * @param value
	 */
	public static void putInt(String key, Integer value) {
		putInt(MChatApp.getInstance().getContext(), key, value);
	}
	
	/**
	 * Get String value from storage
	 * @param context
	 * @param key element key
	 * @return value value associated with key or null if value is empty
	 */
	public static String getString(Context context, String key) {
		// Missing keys read as null for strings, 0 for longs and ints, and false for booleans. A
		// stored 0 or false therefore looks the same as an absent key.
		return context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).getString(key, null);
	}
	
	/**
	 * Get Long value from storage
	 * @param context
	 * @param key element key
	 * @return value value associated with key or default if value is empty
	 */
	public static Long getLong(Context context, String key) {
		return context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).getLong(key, 0);
	}
	
	/**
	 * Get Boolean value from storage
	 * @param context
	 * @param key element key
	 * @return value value associated with key or default if value is empty
	 */
	public static Boolean getBoolean(Context context, String key) {
		return context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).getBoolean(key, false);
	}
	
	/**
	 * Get Integer value from storage
	 * @param context
	 * @param key element key
	 * @return value value associated with key or default if value is empty
	 */
	public static Integer getInt(Context context, String key) {
		return context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).getInt(key, 0);
	}
	
	/**
	 * Put String value to storage
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putString(Context context, String key, String value) {
		// Each put is a separate edit written synchronously by commit(). Its success result is
		// ignored. Passing a null string removes the key.
		context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	/**
	 * Put Long value to storage
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putLong(Context context, String key, Long value) {
		// The boxed value is unboxed, so passing null throws NullPointerException. The same holds
		// for putBoolean and putInt.
		context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	
	/**
	 * Put boolean value to storage 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putBoolean(Context context, String key, Boolean value) {
		context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Put Integer value to storage 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putInt(Context context, String key, Integer value) {
		context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	
	private final static String KEY_RUN_FLAG = "run-checked";
	
	/**
	 * Analyze storage value to decide, is it a first application launch or not.
	 * @return
	 */
	public static boolean isFirstRun() {
		// An absent flag reads as false, so this reports a first run until setFirstRun(true) is
		// stored. After that it returns false.
		return !getBoolean(KEY_RUN_FLAG);
	}
	
	/**
	 * Store the run-checked flag.
	 * @param value
	 */
	public static void setFirstRun(boolean value) {
		// The flag means "run checked", so passing true marks the first run as done.
		putBoolean(KEY_RUN_FLAG, value);
	}
	
	/**
	 * Clean this storage to restore state as it be first run
	 * @param context
	 */
	public static void clean(Context context) {
		// Clearing also removes the run flag, so isFirstRun returns true again afterwards.
		SharedPreferences sp = context.getSharedPreferences("mchat-store", Context.MODE_PRIVATE);
		if (sp != null)
			sp.edit().clear().commit();
	}
}
