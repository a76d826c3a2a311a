/*
 * Covers the two sign-ins: the company login on LoginActivity, which stores the account and its
 * settings and goes through DeviceActivity to MainActivity, and the agent login by phone, which
 * stores the agent. pointSignInAtServer sets the clientacct.wsurl system property to the test
 * server's port. JUnit runs it after AppTestBase's startServer, so the port is known. companyLogin
 * and phoneLogin fill the fields, tap the login button and then run the paused AsyncTasks so the
 * result is in place before the asserts.
 */
package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.info.company.CompanyInfo;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.common.device.DeviceActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
	@Before
	public void pointSignInAtServer() {
		System.setProperty("clientacct.wsurl", "http://127.0.0.1:" + server.getPort() + "/carserws/_wsver_");
	}

	private LoginActivity companyLogin(String accountId) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginUidEditText)).setText(accountId);
		EditText password = (EditText) login.findViewById(R.id.loginPwdEditText);
		// A normal login shows the password field; the refresh login further down hides it.
		assertEquals(View.VISIBLE, password.getVisibility());
		password.setText("pw1");
		login.findViewById(R.id.loginButton).performClick();
		runTasks();
		return login;
	}

	@Test
	public void companyLoginStoresTheAccountAndOpensDeviceThenMain() {
		// A company list is stored first so the test can see the login remove it.
		Prefs.setCompanyList(app, Collections.singletonList(new CompanyInfo.Company()));
		LoginActivity login = companyLogin("demo");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("DEMO", Prefs.getCaUid(app));
		assertEquals("pw1", Prefs.getCaPwd(app));
		// MerchantNo keeps the ID as typed, "demo", while CaUid holds "DEMO".
		assertEquals("demo", prefs.getString("MerchantNo", null));
		assertEquals(server.getBaseUrl(), Prefs.getCaCarserWsUrl(app));
		assertEquals(30, prefs.getInt("CaStockListBatchCount", 0));
		assertTrue(Prefs.getCaRegDevice(app));
		assertEquals("1.0", Prefs.getAppVersionName(app));
		assertEquals("", prefs.getString("GcmRegId", null));
		// The company list stored before the login is gone afterwards.
		assertFalse(prefs.contains("CompanyList"));

		Intent device = shadowOf(login).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
		assertTrue(login.isFinishing());
		// create() is enough, since DeviceActivity starts MainActivity and finishes inside
		// onCreate.
		DeviceActivity deviceActivity = Robolectric.buildActivity(DeviceActivity.class, device).create().get();
		assertEquals(MainActivity.class.getName(), shadowOf(deviceActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(deviceActivity.isFinishing());
	}

	@Test
	public void refreshLoginSignsInWithTheStoredAccount() {
		Prefs.setCaUid(app, "DEMO");
		Prefs.setCaPwd(app, "pw");
		// With the refreshLogin extra the screen signs in with the stored CaUid and CaPwd by
		// itself, with the button hidden and no tap needed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("refreshLogin", true)).setup().get();
		assertEquals(View.INVISIBLE, login.findViewById(R.id.loginButton).getVisibility());
		assertNotEquals(View.VISIBLE, login.findViewById(R.id.loginPwdEditText).getVisibility());
		runTasks();
		assertEquals(DeviceActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1.0", Prefs.getAppVersionName(app));
	}

	@Test
	public void companyLoginRefusals() {
		// An empty account ID is refused with a toast, starts nothing and leaves CaUid empty.
		LoginActivity login = companyLogin("");
		assertEquals("Please enter the account ID.", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", Prefs.getCaUid(app));

		noNetwork();
		login = companyLogin("demo");
		assertEquals(app.getString(R.string.loginNoConnection), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private UserLoginByPhoneActivity phoneLogin(Intent intent, String phone, String password) {
		UserLoginByPhoneActivity login = Robolectric.buildActivity(UserLoginByPhoneActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.userPhoneEditText)).setText(phone);
		((EditText) login.findViewById(R.id.userPwdEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		runTasks();
		return login;
	}

	@Test
	public void phoneLoginStoresTheAgentAndTheMenuThenAcceptsTaps() {
		// With the company stored but no agent, MainActivity starts the phone login on its own,
		// and that intent is used to build the login screen.
		signIn(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserLoginByPhoneActivity login = phoneLogin(shadowOf(main).getNextStartedActivity(), "60123456789", "secret1");
		assertEquals("A001", Prefs.getUserUid(app));
		assertEquals("60123456789", Prefs.getUserPhone(app));
		assertTrue(login.isFinishing());
		// The menu built before the login now accepts a tap, because the agent is read when the
		// row is tapped.
		assertEquals(RemittanceMainActivity.class.getName(), tap(main, 1).getComponent().getClassName());
	}

	@Test
	public void phoneLoginRefusalsStoreNothing() {
		signIn(null);
		// A null intent builds the login screen with no extras.
		UserLoginByPhoneActivity login = phoneLogin(null, "60123456789", "wrong");
		assertEquals("Invalid phone number or password.", toast());
		assertFalse(login.isFinishing());
		// A wrong password keeps the screen open and stores no agent.
		assertEquals("", Prefs.getUserUid(app));

		phoneLogin(null, " ", "secret1");
		assertEquals(app.getString(R.string.userLoginPhoneBlank), toast());
	}
}
