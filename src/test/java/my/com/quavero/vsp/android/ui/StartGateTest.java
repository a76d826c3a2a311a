package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.preferences.Prefs;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest extends AppTestBase {
	@Test
	public void nothingStoredOpensCompanyLoginAndFinishes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("refreshLogin"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void changedAppVersionRefreshesTheCompanyLogin() {
		signIn("A001");
		Prefs.setAppVersionName(app, "0.9");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("refreshLogin", false));
	}

	@Test
	public void companyWithoutUserOpensPhoneLoginAndShowsTheMenu() {
		signIn(null);
		Prefs.setCaRegDevice(app, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(UserLoginByPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		assertEquals(7, main.getListAdapter().getCount());
		assertEquals(main.getString(R.string.mainActionNotificationList), main._mainActionList.get(0).getLabel());
	}

	@Test
	public void notificationsRowOnlyWithRegisteredDevice() {
		signIn("A001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(6, main.getListAdapter().getCount());
		assertEquals(main.getString(R.string.sponsoringTitle), main._mainActionList.get(0).getLabel());
	}
}
