/*
 * Static getters and setters that read and write user settings in two private SharedPreferences
 * files, each call fetching the file by name and touching one key. Getters fall back to fixed
 * defaults when a key is absent, except the two language getters, which derive a value from the
 * device locale when nothing non-empty is stored. Nothing is cached here, so a getter called right
 * after its setter sees the new value through the in-memory SharedPreferences instance even before
 * apply() reaches disk.
 */
package com.pelrofen.salesforcecard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Every value is kept in "app_setting" except the first-start flag, which lives in "app_start".
 * MODE_PRIVATE keeps both files private to the app. Setters use apply(), so the disk write happens
 * asynchronously after the call returns.
 */
public class AppPreferences {

	public static boolean isAutoMode(Context context) {
		return context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("auto_mode", false);
	}

	/**
	 * Integer settings such as this one and the name style default to 0 when they have never been
	 * written.
	 */
	public static int getCardStyle(Context context) {
		return context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getInt("card_style", 0);
	}

	public static String getCurLanguage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		// A stored empty string counts as unset, so calling setCurLanguage with "" brings back the
		// locale-derived default below.
		String value = prefs.getString("cur_language", "");
		if (TextUtils.isEmpty(value)) {
			Locale locale = context.getResources().getConfiguration().locale;
			// The result always starts with "0,1,2" and gets at most one extra code, picked by
			// exact Locale.equals: a French locale with no country gives "0,1,2,6" and Japanese
			// gives "0,1,2,2". A locale with a country, such as fr_FR, matches none of the
			// language-only constants and yields "0,1,2". The derived value is returned but not
			// stored.
			return "0,1,2" + ((Locale.FRENCH.equals(locale)) ? ",6" : (Locale.GERMAN.equals(locale)) ? ",5" : (Locale.ITALIAN.equals(locale)) ? ",7" : (Locale.SIMPLIFIED_CHINESE.equals(locale)) ? ",3" : (Locale.TRADITIONAL_CHINESE.equals(locale)) ? ",4" : (Locale.JAPANESE.equals(locale)) ? ",2" : (Locale.KOREAN.equals(locale)) ? ",1" : "");
		}
		return value;
	}

	public static boolean isFirstStart(Context context) {
		// Defaults to true, so a fresh install reports a first start until setFirstStart(context,
		// false) is called.
		return context.getSharedPreferences("app_start", Context.MODE_PRIVATE).getBoolean("is_first_start", true);
	}

	public static String getInterfaceLanguage(Context context) {
		String value = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getString("interface_language", "");
		if (TextUtils.isEmpty(value)) {
			Locale locale = context.getResources().getConfiguration().locale;
			// Unmatched locales fall back to "en", and that includes Italian, which this chain
			// does not test. As with the list above, the derived code is not saved.
			return (Locale.FRENCH.equals(locale)) ? "fr" : (Locale.GERMAN.equals(locale)) ? "de" : (Locale.SIMPLIFIED_CHINESE.equals(locale)) ? "zh_cn" : (Locale.TRADITIONAL_CHINESE.equals(locale)) ? "zh_tw" : (Locale.JAPANESE.equals(locale)) ? "ja" : (Locale.KOREAN.equals(locale)) ? "ko" : "en";
		}
		return value;
	}

	public static int getNameStyle(Context context) {
		return context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getInt("name_style", 0);
	}

	public static boolean isSandbox(Context context) {
		// Defaults to false when never written.
		return context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("is_sandbox", false);
	}

	public static void setAutoMode(Context context, boolean autoMode) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putBoolean("auto_mode", autoMode).apply();
	}

	public static void setCardStyle(Context context, int cardStyle) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putInt("card_style", cardStyle).apply();
	}

	public static void setCurLanguage(Context context, String languages) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putString("cur_language", languages).apply();
	}

	public static void setFirstStart(Context context, boolean firstStart) {
		context.getSharedPreferences("app_start", Context.MODE_PRIVATE).edit().putBoolean("is_first_start", firstStart).apply();
	}

	public static void setInterfaceLanguage(Context context, String language) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putString("interface_language", language).apply();
	}

	public static void setNameStyle(Context context, int nameStyle) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putInt("name_style", nameStyle).apply();
	}

	public static void setSandbox(Context context, boolean sandbox) {
		context.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putBoolean("is_sandbox", sandbox).apply();
	}
}
