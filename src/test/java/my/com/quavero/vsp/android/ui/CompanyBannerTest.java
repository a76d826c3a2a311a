/*
 * Checks that each menu in MENUS loads the company when it opens, stores it as a JSON array under
 * the CompanyList preference and shows the first company's banner. It also checks that each
 * failure shows its own toast. open resets the toast record, builds the menu and runs its paused
 * AsyncTasks, so toast() reads only what that menu showed.
 */
package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.finnetbiller.PhoneCreditVoucherServiceMainActivity;

@RunWith(RobolectricTestRunner.class)
public class CompanyBannerTest extends AppTestBase {
	/** The menu screens that load the company when they open. */
	private static final Class<?>[] MENUS = {MainActivity.class, AirtimeMainActivity.class, BillPaymentMainActivity.class,
			OtherServiceMainActivity.class, IndonesiaServiceMainActivity.class, PhoneCreditVoucherServiceMainActivity.class,
			MyAccountMainActivity.class, PayModeMainActivity.class};

	@SuppressWarnings("unchecked")
	private Activity open(Class<?> menuClass) {
		ShadowToast.reset();
		Activity menu = Robolectric.buildActivity((Class<Activity>) menuClass).setup().get();
		runTasks();
		return menu;
	}

	@Test
	public void everyMenuStoresTheCompanyAndShowsItsBanner() throws Exception {
		for (Class<?> menuClass : MENUS) {
			// Clearing the preferences for each menu makes every menu fetch and store the company
			// itself instead of finding an earlier menu's list.
			PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
			signIn("A001");
			ImageView banner = (ImageView) open(menuClass).findViewById(R.id.mainImageView);
			String companyList = PreferenceManager.getDefaultSharedPreferences(app).getString("CompanyList", "");
			String picPath = new JSONArray(companyList).getJSONObject(0).getString("pic_path1");
			// pic_path1 holds tagged lines, so only its start is checked against the tag and the
			// server's banner URL.
			assertTrue(menuClass.getSimpleName(), picPath.startsWith("[n0ImageUri]" + server.getBaseUrl() + "/banner.png"));
			// ImageLoader fetches on its own threads and shows the image through the main looper.
			for (long end = SystemClock.uptimeMillis() + 10000; banner.getDrawable() == null && SystemClock.uptimeMillis() < end; ) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The loop above stops after ten seconds at most, so a banner that never loads fails
			// here instead of hanging the test.
			assertNotNull(menuClass.getSimpleName(), banner.getDrawable());
		}
	}

	private void eachMenuShows(String message) {
		for (Class<?> menuClass : MENUS) {
			open(menuClass);
			assertEquals(menuClass.getSimpleName(), message, toast());
		}
	}

	@Test
	public void noNetworkNoCompanyAndServerErrorsEachShowTheirMessage() {
		signIn("A001");
		// Changing the URL's path makes the server answer 404, which each menu shows as its toast.
		Prefs.setCaCarserWsUrl(app, server.getBaseUrl().replace("1_0", "9_9"));
		eachMenuShows("Server error 404.");

		Prefs.setCaCarserWsUrl(app, server.getBaseUrl());
		// Account EMPTY has no company, giving the not-found message.
		Prefs.setCaUid(app, "EMPTY");
		eachMenuShows(app.getString(R.string.mainSearchNotFoundMessage));

		// This case must come last: without a network, every later open would stop at the
		// connection check.
		noNetwork();
		eachMenuShows(app.getString(R.string.companyNoConnection));
	}
}
