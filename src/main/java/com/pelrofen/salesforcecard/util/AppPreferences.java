package com.pelrofen.salesforcecard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Every value is kept in "app_setting" except the first-start flag, which lives in "app_start".
 * Mode 0 makes both files private to the app. Setters use apply(), so the disk write happens
 * asynchronously after the call returns.
 */
public class AppPreferences {

	public static boolean isAutoMode(Context paramContext) {
		return paramContext.getSharedPreferences("app_setting", 0).getBoolean("auto_mode", false);
	}

	public static int getCardStyle(Context paramContext) {
		return paramContext.getSharedPreferences("app_setting", 0).getInt("card_style", 0);
	}

	/**
	 * The locale-based default is recomputed on every call and is never saved. Example: a French
	 * locale with nothing stored gives "0,1,2,6".
	 */
	public static String getCurLanguage(Context paramContext) {
		SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("app_setting", 0);
		String str = localSharedPreferences.getString("cur_language", "");
		if (TextUtils.isEmpty(str)) {
			// Locale.equals compares language, country and variant. A locale such as fr_FR
			// therefore does not match Locale.FRENCH and falls through to the base value.
			Locale localLocale = paramContext.getResources().getConfiguration().locale;
			return "0,1,2" + ((Locale.FRENCH.equals(localLocale)) ? ",6" : (Locale.GERMAN.equals(localLocale)) ? ",5" : (Locale.ITALIAN.equals(localLocale)) ? ",7" : (Locale.SIMPLIFIED_CHINESE.equals(localLocale)) ? ",3" : (Locale.TRADITIONAL_CHINESE.equals(localLocale)) ? ",4" : (Locale.JAPANESE.equals(localLocale)) ? ",2" : (Locale.KOREAN.equals(localLocale)) ? ",1" : "");
		}
		return str;
	}

	/**
	 * Returns true until setFirstStart stores false.
	 */
	public static boolean isFirstStart(Context paramContext) {
		return paramContext.getSharedPreferences("app_start", 0).getBoolean("is_first_start", true);
	}

	public static String getInterfaceLanguage(Context paramContext) {
		String str = paramContext.getSharedPreferences("app_setting", 0).getString("interface_language", "");
		if (TextUtils.isEmpty(str)) {
			Locale localLocale = paramContext.getResources().getConfiguration().locale;
			// Follows the same exact-match rule; any locale that does not match falls back to
			// "en".
			return (Locale.FRENCH.equals(localLocale)) ? "fr" : (Locale.GERMAN.equals(localLocale)) ? "de" : (Locale.SIMPLIFIED_CHINESE.equals(localLocale)) ? "zh_cn" : (Locale.TRADITIONAL_CHINESE.equals(localLocale)) ? "zh_tw" : (Locale.JAPANESE.equals(localLocale)) ? "ja" : (Locale.KOREAN.equals(localLocale)) ? "ko" : "en";
		}
		return str;
	}

	public static int getNameStyle(Context paramContext) {
		return paramContext.getSharedPreferences("app_setting", 0).getInt("name_style", 0);
	}

	public static boolean isSandbox(Context paramContext) {
		return paramContext.getSharedPreferences("app_setting", 0).getBoolean("is_sandbox", false);
	}

	public static void setAutoMode(Context paramContext, boolean paramBoolean) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putBoolean("auto_mode", paramBoolean).apply();
	}

	public static void setCardStyle(Context paramContext, int paramInt) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putInt("card_style", paramInt).apply();
	}

	public static void setCurLanguage(Context paramContext, String paramString) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putString("cur_language", paramString).apply();
	}

	public static void setFirstStart(Context paramContext, boolean paramBoolean) {
		paramContext.getSharedPreferences("app_start", 0).edit().putBoolean("is_first_start", paramBoolean).apply();
	}

	public static void setInterfaceLanguage(Context paramContext, String paramString) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putString("interface_language", paramString).apply();
	}

	public static void setNameStyle(Context paramContext, int paramInt) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putInt("name_style", paramInt).apply();
	}

	public static void setSandbox(Context paramContext, boolean paramBoolean) {
		paramContext.getSharedPreferences("app_setting", 0).edit().putBoolean("is_sandbox", paramBoolean).apply();
	}
}
