/*
 * Supplies the SDK's ids, keys, server URL and feature switches from the host app's manifest
 * meta-data and a private preferences file. Meta-data is loaded once into a shared Bundle. The rad
 * and rs ids are cached in fields, backed by preferences, with the manifest as a fallback.
 * SdkCore.init checks the app id and key through this class, and it calls checkClipboard, which
 * counts launches and on the first launch may take both ids from a share code on the clipboard.
 */
package com.q1.sdk.internal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class Config {

	private static volatile Bundle metaData;
	/**
	 * This is initialized when Config is first used, so SdkCore must already hold its application
	 * context by then; SdkCore.init assigns the context before any Config call.
	 */
	private static SharedPreferences prefs = SdkCore.getInstance().getContext().getSharedPreferences("rs", Context.MODE_PRIVATE);


	/**
	 * Double-checked locking on the volatile field loads meta-data once. A missing package and an
	 * app without meta-data both leave an empty Bundle, so callers never get null.
	 */
	private static Bundle getMetaData(){
		if (metaData == null) {
			synchronized (Config.class) {
				if (metaData == null) {
					Context context = SdkCore.getInstance().getContext();
					try {
						ApplicationInfo appInfo = context.getPackageManager().
								getApplicationInfo(context.getPackageName(),
										PackageManager.GET_META_DATA);
						metaData = appInfo.metaData;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						metaData = new Bundle();
					}
				}
				if (metaData == null) {
					metaData = new Bundle();
				}
			}
		}

		return metaData;
	}

	public static String getDebugKey() {
		return getMetaData().getString("Q1_DEBUG");
	}

	public static String getPayDebugKey() {
		// A present value is read with toString, so a numeric entry also works; without the key
		// the fixed default is returned.
		return getMetaData().containsKey("Q1_PAY_DEBUG") ? getMetaData().get("Q1_PAY_DEBUG").toString() :
				getMetaData().getString("Q1_PAY_DEBUG", "12345678");
	}

	public static String getGoogleClientId() {
		String key = "";
		try {
			key = getMetaData().getString("Q1_Google_Client_Id", "");
		} catch (Exception e) {
			e.printStackTrace();
			key = getMetaData().get("Q1_Google_Client_Id").toString();
		}
		return key;
	}

	public static String getFacebookAppId(){
		String appId = "";
		try {
			appId = getMetaData().getString("com.facebook.sdk.ApplicationId", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appId;
	}

	/**
	 * In debug mode the debug keys replace the real app and pay keys.
	 */
	public static String getAppKey() {
		return SdkCore.getInstance().isDebug()
				? getDebugKey() : getMetaData().getString("Q1_APPKEY");
	}

	public static String getPayKey() {
		return SdkCore.getInstance().isDebug() ? getPayDebugKey() :
				getMetaData().getString("Q1_PAY_KEY");
	}

	public static String getAppId() {
		// The value is read as an int, so a manifest value of 1001 yields "1001". An absent key
		// yields "", which makes SdkCore's init check fail.
		return getMetaData().containsKey("Q1_APPID") ? String.valueOf(getMetaData().getInt("Q1_APPID")) : "";
	}

	public static String getServerUrl() {
		return getMetaData().getString("Q1_SERVER_URL");
	}

	private static int startCount = 0;

	public static String getStartCount() {
		return String.valueOf(startCount);
	}

	public static int getRecommendUserId() {
		return getMetaData().getInt("Q1_RecommendUserId");
	}

	public static int getPid() {
		return getMetaData().getInt("Q1_Pid");
	}

	public static int getPuid() {
		return getMetaData().getInt("Q1_Puid");
	}

	/**
	 * These cache getRadId and getRsId. An empty value means not yet resolved, so an empty result
	 * is looked up again on every call.
	 */
	private static String radId = "";
	private static String rsId = "";

	/**
	 * Lookup order is cache, then preferences, then manifest as a string, then manifest as an int.
	 * An absent key ends up as "".
	 */
	public static String getRadId() {
		if (TextUtils.isEmpty(radId)) {
			radId = prefs.getString("Q1_Radid", "");
			if (TextUtils.isEmpty(radId)) {
				String rad = getMetaData().getString("Q1_Radid");
				if (rad == null && getMetaData().containsKey("Q1_Radid")) {
					rad = String.valueOf(getMetaData().getInt("Q1_Radid"));
				}
				radId = rad == null ? "" : rad;
			}

		}
		return radId;
	}

	public static String getRsId() {
		if (TextUtils.isEmpty(rsId)) {
			rsId = prefs.getString("Q1_Rsid", "");
			if (TextUtils.isEmpty(rsId)) {
				String rsid = getMetaData().getString("Q1_Rsid");
				if (rsid == null && getMetaData().containsKey("Q1_Rsid")) {
					rsid = String.valueOf(getMetaData().getInt("Q1_Rsid"));
				}
				rsId = rsid == null ? "" : rsid;
			}

		}
		return rsId;
	}

	/**
	 * Only non-empty ids are written, and the matching cache is emptied, so the next getter call
	 * reads the new value back from preferences.
	 */
	public static void saveIds(String rad, String rs) {
		if (!TextUtils.isEmpty(rad)) {
			prefs.edit().putString("Q1_Radid", rad).commit();
			radId = "";
		}
		if (!TextUtils.isEmpty(rs)) {
			prefs.edit().putString("Q1_Rsid", rs).commit();
			rsId = "";
		}
	}

	public static boolean isHideMobile() {
		return getMetaData().getBoolean("Q1_HideMobile", false);
	}

	private static boolean isHideTrial() {
		return getMetaData().getBoolean("Q1_HideTrial", false);
	}


	/**
	 * Remote value 2 forces the trial option on and 0 forces it off. Any other value shows it
	 * unless Q1_HideTrial is true; for example, 1 with Q1_HideTrial true gives false.
	 */
	public static boolean isTrialVisible() {
		int enable = RemoteConfig.getTryUserEnable();
		return enable == 2 || (enable != 0 && !isHideTrial());
	}

	public static void checkClipboard() {

		// The count is persisted before the clipboard is read, so only the first launch ever looks
		// at the clipboard.
		startCount = prefs.getInt("STARTNUM", 0);
		startCount++;
		prefs.edit().putInt("STARTNUM", startCount).commit();
		try {
			if (startCount == 1) {
				ClipboardManager clipboard = (ClipboardManager) SdkCore.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (!clipboard.hasPrimaryClip()) {
					return;
				}
				String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
				if (LoginState.isShareCode(text)) {
					// The first and last characters are dropped and exactly two parts are
					// expected: inner text 123:456 gives 123 and 456.
					text = text.substring(1, text.length() - 1);
					String[] arr = text.split(":");
					if (arr.length == 2) {
						// The pair is taken when no rad id is known, or when the stored rad id
						// matches and no rs id is set; otherwise the existing ids are kept.
						if ((getRadId().equals(arr[0]) && TextUtils.isEmpty(getRsId())) || TextUtils.isEmpty(getRadId())) {
							radId = arr[0];
							prefs.edit().putString("Q1_Radid", radId).commit();
							rsId = arr[1];
							prefs.edit().putString("Q1_Rsid", rsId).commit();
						}
						// The clipboard is emptied whenever a two-part code was parsed, whether or
						// not the pair was taken.
						clipboard.setPrimaryClip(ClipData.newPlainText("clear text copy", ""));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		prefs.edit().apply();
	}
}
