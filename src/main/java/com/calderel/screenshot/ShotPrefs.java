/*
 * Reads and writes the app's flags and rate counter in the private "shot_prefs" preferences. Until
 * they are written, the flags read as true and the count as 0. Writes use apply, so they reach
 * disk in the background, while reads in the same process see the new value at once.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

public class ShotPrefs {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("shot_prefs", Context.MODE_PRIVATE);
	}

	public static boolean isServiceEnabled(Context context) {
		return prefs(context).getBoolean("service_enabled", true);
	}

	public static void setServiceEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("service_enabled", enabled).apply();
	}

	public static boolean isNotifyEnabled(Context context) {
		return prefs(context).getBoolean("notify_enabled", true);
	}

	public static boolean isRateEnabled(Context context) {
		return prefs(context).getBoolean("rate_enabled", true);
	}

	public static void setRateEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("rate_enabled", enabled).apply();
	}

	public static int getRateCount(Context context) {
		return prefs(context).getInt("rate_count", 0);
	}

	public static void setRateCount(Context context, int count) {
		prefs(context).edit().putInt("rate_count", count).apply();
	}
}
