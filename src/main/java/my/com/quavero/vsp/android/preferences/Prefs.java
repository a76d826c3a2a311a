/*
 * Reads and writes the app's stored settings through static accessors, one key each, over the
 * default SharedPreferences. BaseBLL reads the company uid and service URL for every request. The
 * phone login writes the agent's phone and uid, and the bill screen reads that uid as its userId.
 */
package my.com.quavero.vsp.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.quavero.vsp.android.info.company.CompanyInfo;

/**
 * The app's stored settings, in the default SharedPreferences. Strings default to "".
 */
public class Prefs {
	/**
	 * Every accessor fetches the default preferences anew from the context; no instance is cached.
	 */
	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	/**
	 * commit writes synchronously, so the value is persisted before the caller's next step runs.
	 */
	private static void setString(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	// Company account
	public static String getCaUid(Context context) {
		return getString(context, "CaUid");
	}

	public static void setCaUid(Context context, String value) {
		setString(context, "CaUid", value);
	}

	public static String getCaPwd(Context context) {
		return getString(context, "CaPwd");
	}

	public static void setCaPwd(Context context, String value) {
		setString(context, "CaPwd", value);
	}

	public static void setCaEncKey(Context context, String value) {
		setString(context, "CaEncKey", value);
	}

	public static void setCaEncIv(Context context, String value) {
		setString(context, "CaEncIv", value);
	}

	public static void setCaEncData(Context context, String value) {
		setString(context, "CaEncData", value);
	}

	public static void setMerchantNo(Context context, String value) {
		setString(context, "MerchantNo", value);
	}

	/**
	 * Base of every request URL; call appends "/" and the method name, e.g. base + "/getCompany".
	 */
	public static String getCaCarserWsUrl(Context context) {
		return getString(context, "CaCarserWsUrl");
	}

	public static void setCaCarserWsUrl(Context context, String value) {
		setString(context, "CaCarserWsUrl", value);
	}

	public static void setCaStockListBatchCount(Context context, int value) {
		get(context).edit().putInt("CaStockListBatchCount", value).commit();
	}

	/**
	 * Answers false until a value has been stored.
	 */
	public static boolean getCaRegDevice(Context context) {
		return get(context).getBoolean("CaRegDevice", false);
	}

	public static void setCaRegDevice(Context context, boolean value) {
		get(context).edit().putBoolean("CaRegDevice", value).commit();
	}

	// App
	public static String getAppVersionName(Context context) {
		return getString(context, "AppVersionName");
	}

	public static void setAppVersionName(Context context, String value) {
		setString(context, "AppVersionName", value);
	}

	public static void setGcmRegId(Context context, String value) {
		setString(context, "GcmRegId", value);
	}

	public static int getNotiPendCount(Context context) {
		// Answers 0 until a value is stored under NotiPendCount.
		return get(context).getInt("NotiPendCount", 0);
	}

	/**
	 * Stores the companies as a JSON array; null clears the stored list.
	 */
	public static void setCompanyList(Context context, List<CompanyInfo.Company> companyList) {
		// null removes the key altogether instead of storing an empty array, so a later read
		// through getString would answer "".
		if (companyList == null) {
			get(context).edit().remove("CompanyList").commit();
			return;
		}
		JSONArray array = new JSONArray();
		for (CompanyInfo.Company company : companyList) {
			// Each company becomes an object with exactly the two image-path fields, e.g. one
			// company gives [{"logo_path":...,"pic_path1":...}].
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("logo_path", company.logo_path);
			fields.put("pic_path1", company.pic_path1);
			array.put(new JSONObject(fields));
		}
		// Stored as the array's text under CompanyList; an empty list stores "[]", which differs
		// from the removed key.
		setString(context, "CompanyList", array.toString());
	}

	// User
	public static String getUserPhone(Context context) {
		return getString(context, "UserPhone");
	}

	public static void setUserPhone(Context context, String value) {
		setString(context, "UserPhone", value);
	}

	public static String getUserUid(Context context) {
		// Empty until the phone login stores the uid the server returned.
		return getString(context, "UserUid");
	}

	public static void setUserUid(Context context, String value) {
		setString(context, "UserUid", value);
	}
}
