package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
	private Intent start(MainActivity main) {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void theStartOpensLoginsUntilAccountAndUserAreStored() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent next = start(main);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("refreshLogin"));
		assertTrue(main.isFinishing());

		signIn(null);
		Prefs.setCaRegDevice(app, true);
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(UserLoginByPhoneActivity.class.getName(), start(main).getComponent().getClassName());
		assertFalse(main.isFinishing());
		assertEquals(7, main.getListAdapter().getCount());
		assertEquals(main.getString(R.string.mainActionNotificationList), main._mainActionList.get(0).getLabel());

		signIn("A001");
		Prefs.setCaRegDevice(app, false);
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertNull(start(main));
		assertEquals(6, main.getListAdapter().getCount());
		assertEquals(main.getString(R.string.sponsoringTitle), main._mainActionList.get(0).getLabel());

		Prefs.setAppVersionName(app, "0.9");
		next = start(Robolectric.buildActivity(MainActivity.class).create().get());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("refreshLogin", false));
	}
}
