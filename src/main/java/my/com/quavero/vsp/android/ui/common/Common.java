/*
 * Holds small helpers shared by the screens: error toasts, the installed version name and the
 * service version string.
 */
package my.com.quavero.vsp.android.ui.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import my.com.quavero.vsp.android.R;

public class Common {
	public static void handleException(Context context, Exception ex) {
		Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// Answers an empty string when the package manager cannot find the app's own package.
			return "";
		}
	}

	public static String getCarserWsVersion(Context context) {
		return context.getString(R.string.carserWsVersion);
	}
}
