/*
 * Checks the remittance menu's first row, which asks the server whether the agent may register a
 * KYC record before opening RegisterKYCNew1Activity. registerKyc stores the agent for the tap only
 * after the menu is built, so the tests can tell which stored agent the check uses.
 */
package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.kyc.RegisterKYCNew1Activity;

@RunWith(RobolectricTestRunner.class)
public class KycCheckTest extends AppTestBase {
	/**
	 * Opens the remittance menu as one agent, stores another (or the same) one, taps "Register KYC"
	 * and answers what it opened.
	 */
	private Intent registerKyc(String openedAs, String tappedAs) {
		signIn(openedAs);
		RemittanceMainActivity remittance = Robolectric.buildActivity(RemittanceMainActivity.class).setup().get();
		Prefs.setUserUid(app, tappedAs);
		// The tap starts nothing itself; the screen opens only once the check's AsyncTask has run.
		assertNull(tap(remittance, 0));
		runTasks();
		return shadowOf(remittance).getNextStartedActivity();
	}

	@Test
	public void onlyAnAgentWithoutKycMayRegisterOne() {
		assertNull(registerKyc("A002", "A002"));
		assertEquals(app.getString(R.string.registerKYCNotAllow), toast());

		Intent next = registerKyc("A001", "A001");
		assertEquals(RegisterKYCNew1Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("Register KYC", next.getStringExtra("action"));
	}

	@Test
	public void theCheckIsForTheAgentStoredAtTheTap() {
		// Built as A002 but tapped with A001 stored, the row opens, so the check reads the agent
		// stored at the tap, not at creation.
		assertEquals(RegisterKYCNew1Activity.class.getName(), registerKyc("A002", "A001").getComponent().getClassName());
	}

	@Test
	public void theServerRefusalIsShown() {
		// An unknown agent gets the server's own reason as the toast.
		assertNull(registerKyc("A999", "A999"));
		assertEquals("Agent not found.", toast());
	}
}
