/*
 * Walks every row in ROUTES twice. With no agent stored, each tap must start nothing and show the
 * userIdEmpty toast; as agent A001, each row must open its screen with exactly its listed extras.
 * The menu helper builds each menu class once and keeps it in the menus map, so later routes reuse
 * the same activity. The last test checks the action bar: the preferences item starts nothing
 * until the menu's company loading has run, after which it opens PrefsActivity, the notification
 * item opens NotificationListActivity and home finishes the menu.
 */
package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.armaster.*;
import my.com.quavero.vsp.android.ui.currency.ExchangeRateListActivity;
import my.com.quavero.vsp.android.ui.finnetbiller.PLNPrepaid1Activity;
import my.com.quavero.vsp.android.ui.finnetbiller.PhoneCreditVoucherServiceMainActivity;
import my.com.quavero.vsp.android.ui.kyc.KycListActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.PackageListActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.RequestAirtimeActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.SearchAirtimeLogDateActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.TelcoListActivity;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuRoutingTest extends AppTestBase {
	/** Menu, row, the screen the row opens (null: none), then the extras it puts as name/value pairs. */
	private static final Object[][] ROUTES = {
			{MainActivity.class, 0, NotificationListActivity.class},
			{MainActivity.class, 1, Sponsoring1Activity.class, "registerNow", ""},
			{MainActivity.class, 2, RemittanceMainActivity.class},
			{MainActivity.class, 3, AirtimeMainActivity.class},
			{MainActivity.class, 4, BillPaymentMainActivity.class},
			{MainActivity.class, 5, SearchAirtimeLogDateActivity.class},
			{MainActivity.class, 6, MyAccountMainActivity.class},
			{AirtimeMainActivity.class, 0, TelcoListActivity.class},
			{AirtimeMainActivity.class, 1, SponsorAgentListActivity.class},
			{AirtimeMainActivity.class, 2, RequestAirtimeActivity.class},
			{AirtimeMainActivity.class, 3, PackageListActivity.class},
			{BillPaymentMainActivity.class, 0, null},
			{OtherServiceMainActivity.class, 0, IndonesiaServiceMainActivity.class},
			{IndonesiaServiceMainActivity.class, 0, PLNPrepaid1Activity.class, "productCode", "070002", "title", "PLN Prepaid"},
			{IndonesiaServiceMainActivity.class, 1, PhoneCreditVoucherServiceMainActivity.class},
			{IndonesiaServiceMainActivity.class, 2, PLNPrepaid1Activity.class, "productCode", "080003", "title", "BPJS Kesehatan VA Keluarga"},
			{PhoneCreditVoucherServiceMainActivity.class, 0, PLNPrepaid1Activity.class, "productCode", "777090", "title", "Kartu AS"},
			{RemittanceMainActivity.class, 1, KycListActivity.class, "action", "Register More Beneficiary"},
			{RemittanceMainActivity.class, 2, KycListActivity.class, "action", "Edit KYC And Beneficiary"},
			{RemittanceMainActivity.class, 3, ExchangeRateListActivity.class},
			{RemittanceMainActivity.class, 4, SearchKycListActivity.class},
			{RemittanceMainActivity.class, 5, SearchTransactionDateActivity.class},
			{RemittanceMainActivity.class, 6, OtherServiceMainActivity.class},
			{RemittanceMainActivity.class, 7, WalletTransferActivity.class},
			{MyAccountMainActivity.class, 0, AgentProfile1Activity.class},
			{MyAccountMainActivity.class, 1, AgentAddPhotoActivity.class},
			{MyAccountMainActivity.class, 2, SetMobileInfoActivity.class},
			{MyAccountMainActivity.class, 3, ChangeMobileTopUpPinActivity.class},
			{MyAccountMainActivity.class, 4, ChangePasswordActivity.class},
			{MyAccountMainActivity.class, 5, PayModeMainActivity.class},
			{MyAccountMainActivity.class, 6, DefineTelcoCommActivity.class, "dbcode", "A001"},
			{MyAccountMainActivity.class, 7, SetAirtimeMarkupMarginActivity.class},
			{PayModeMainActivity.class, 0, SetPayModeActivity.class, "payMode", "FelmoPay"},
			{PayModeMainActivity.class, 1, SetPayModeActivity.class, "payMode", "Finexus Visa Prepaid"},
			{PayModeMainActivity.class, 2, SetPayModeActivity.class, "payMode", "Hot Wallet"},
			{PayModeMainActivity.class, 3, SetPayModeActivity.class, "payMode", "FPX"},
	};

	/**
	 * Keyed by menu class, one activity per class; containsKey also tells the action bar test
	 * whether a menu was already checked.
	 */
	private final Map<Class<?>, Activity> menus = new LinkedHashMap<Class<?>, Activity>();

	@SuppressWarnings("unchecked")
	private Activity menu(Object menuClass) {
		if (!menus.containsKey(menuClass))
			menus.put((Class<?>) menuClass, Robolectric.buildActivity((Class<Activity>) menuClass).setup().get());
		return menus.get(menuClass);
	}

	@Test
	public void eachRowOpensItsScreenWithItsExtrasOnlyForASignedInUser() {
		signIn(null);
		// signIn does not store CaRegDevice, so it is set true here, as LoginTest finds it after a
		// company login.
		Prefs.setCaRegDevice(app, true);
		for (Object[] route : ROUTES) {
			Activity menu = menu(route[0]);
			// With no agent stored a menu may start a screen as it opens, as MainActivity starts
			// the phone login, so earlier intents are cleared and a null from tap means this tap
			// started nothing.
			shadowOf(menu).clearNextStartedActivities();
			assertNull(tap(menu, (Integer) route[1]));
			assertEquals(app.getString(R.string.userIdEmpty), toast());
		}

		// Fresh menus are built with the agent stored, so the next started intent after each tap
		// is that row's own; this pass does not clear started intents.
		menus.clear();
		signIn("A001");
		for (Object[] route : ROUTES) {
			Intent next = tap(menu(route[0]), (Integer) route[1]);
			String where = ((Class<?>) route[0]).getSimpleName() + " row " + route[1];
			// BillPaymentMainActivity row 0 starts nothing even for a signed-in agent, so only the
			// null is checked.
			if (route[2] == null) {
				assertNull(where, next);
				continue;
			}
			assertEquals(where, ((Class<?>) route[2]).getName(), next.getComponent().getClassName());
			// Example: the Indonesia row 0 entry has seven items, so (7 - 3) / 2 = 2 extras,
			// productCode and title; a three-item entry expects none, and getExtras() may be null
			// then.
			assertEquals(where, (route.length - 3) / 2, next.getExtras() == null ? 0 : next.getExtras().size());
			// Values sit at odd offsets after their names: names at 3, 5 and so on, each value
			// right after its name.
			for (int i = 3; i < route.length; i += 2)
				assertEquals(where, route[i + 1], next.getStringExtra((String) route[i]));
		}
	}

	@Test
	public void aRowHandsOnTheAgentStoredAtTheTap() {
		// The menu is built as A002, then A001 is stored; the dbcode extra is A001, so the row
		// reads the agent stored at the tap.
		signIn("A002");
		Activity myAccount = menu(MyAccountMainActivity.class);
		Prefs.setUserUid(app, "A001");
		assertEquals("A001", tap(myAccount, 6).getStringExtra("dbcode"));
	}

	@Test
	public void actionBarOpensPreferencesAndNotificationsOnceTheCompanyHasLoaded() {
		signIn("A001");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The alert item stays hidden until a pending count is stored and the screen resumes; with
		// NotiPendCount 2 it shows.
		assertFalse(main.get()._notificationAlertMenu.isVisible());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NotiPendCount", 2).commit();
		main.pause().resume();
		assertTrue(main.get()._notificationAlertMenu.isVisible());

		for (Object[] route : ROUTES) {
			// ROUTES repeats menu classes, so each menu is checked only once; the map starts empty
			// in this test.
			if (menus.containsKey(route[0]))
				continue;
			Activity menu = menu(route[0]);
			String where = menu.getClass().getSimpleName();
			// Remittance loads no company, so its action bar is never locked.
			if (menu instanceof RemittanceMainActivity == false) {
				// Before runTasks the company has not loaded, and the preferences item starts
				// nothing.
				shadowOf(menu).clickMenuItem(R.id.prefsMenu);
				assertNull(where, shadowOf(menu).getNextStartedActivity());
			}
			// Running the company loading unlocks the action bar items.
			runTasks();
			shadowOf(menu).clickMenuItem(R.id.prefsMenu);
			assertEquals(where, PrefsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			shadowOf(menu).clickMenuItem(R.id.notificationAlertMenu);
			assertEquals(where, NotificationListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			// Home finishes the menu instead of starting a screen.
			shadowOf(menu).clickMenuItem(android.R.id.home);
			assertTrue(where, menu.isFinishing());
		}
	}
}
