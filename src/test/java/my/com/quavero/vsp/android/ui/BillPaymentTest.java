/*
 * Drives the PLN bill payment through its two screens against the test server. inquire signs in,
 * taps the first Indonesia menu row, enters the bill number and taps Next; pinScreen builds the
 * PIN screen from the intent the inquiry started; pay enters a PIN and taps Next. Each helper
 * calls runTasks after the click because the screens' server calls sit in paused AsyncTasks, so no
 * toast or next screen exists until they run.
 */
package my.com.quavero.vsp.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.quavero.vsp.android.AppTestBase;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.ui.finnetbiller.PLNPrepaid1Activity;
import my.com.quavero.vsp.android.ui.finnetbiller.PLNPrepaid3Activity;

@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest extends AppTestBase {
	/** From the Indonesia menu's PLN row, enters the bill number and taps Next; answers what opened. */
	private Intent inquire(String userUid, String billNo) {
		signIn(userUid);
		Activity indonesia = Robolectric.buildActivity(IndonesiaServiceMainActivity.class).setup().get();
		PLNPrepaid1Activity billScreen = Robolectric.buildActivity(PLNPrepaid1Activity.class, tap(indonesia, 0)).setup().get();
		((EditText) billScreen.findViewById(R.id.billNoEditText)).setText(billNo);
		billScreen.findViewById(R.id.btnNext).performClick();
		// Answers null when the inquiry is refused, since then no screen is started.
		runTasks();
		return shadowOf(billScreen).getNextStartedActivity();
	}

	private PLNPrepaid3Activity pinScreen(String userUid, String billNo) {
		return Robolectric.buildActivity(PLNPrepaid3Activity.class, inquire(userUid, billNo)).setup().get();
	}

	private Intent pay(PLNPrepaid3Activity pinScreen, String pin) {
		((EditText) pinScreen.findViewById(R.id.mobileTopUpPinEditText)).setText(pin);
		pinScreen.findViewById(R.id.btnNext).performClick();
		runTasks();
		return shadowOf(pinScreen).getNextStartedActivity();
	}

	@Test
	public void aPaymentTakesTheLocalTotalOffTheAgentsAirtimeOnce() {
		PLNPrepaid3Activity pinScreen = pinScreen("A001", "5123456789");
		// The PIN screen's intent carries the inquiry reply, each amount as text.
		Intent bill = pinScreen.getIntent();
		assertEquals("070002", bill.getStringExtra("productCode"));
		assertEquals("PLN Prepaid", bill.getStringExtra("title"));
		assertEquals("5123456789", bill.getStringExtra("billNo"));
		assertEquals("102500.00", bill.getStringExtra("totalForexAmount"));
		assertEquals("31.06", bill.getStringExtra("totalLocalAmount"));
		assertEquals("1500.00", bill.getStringExtra("commForexAmount"));
		assertEquals("070002|5123456789|BUDI SANTOSO", bill.getStringExtra("bit61"));

		Intent next = pay(pinScreen, "123456");
		assertEquals(app.getString(R.string.mobileTopupSaveSuccessMessage), toast());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Only the local total comes off the agent's airtime: 500 - 31.06 leaves 468.94, compared
		// within 0.001.
		assertEquals(500 - 31.06, server.getAgentAirtime("A001"), 0.001);

		// A second payment from the same screen is refused and the balance stays at 468.94, so a
		// repeated tap charges nothing more.
		assertNull(pay(pinScreen, "123456"));
		assertEquals("Bill already paid.", toast());
		assertEquals(500 - 31.06, server.getAgentAirtime("A001"), 0.001);
	}

	@Test
	public void theChecksStopABillOrPaymentBeforeAnythingIsPaid() {
		assertNull(inquire("A001", "1234"));
		assertEquals("Bill not found.", toast());
		// A bill number of one space counts as blank and gets the screen's own message, not a
		// server reply.
		assertNull(inquire("A001", " "));
		assertEquals(app.getString(R.string.billNoBlank), toast());

		PLNPrepaid3Activity pinScreen = pinScreen("A001", "5123456790");
		assertNull(pay(pinScreen, " "));
		assertEquals(app.getString(R.string.mobileTopupPinBlank), toast());
		assertNull(pay(pinScreen, "000000"));
		assertEquals(app.getString(R.string.topUpCardHolderIncorrectTopUpPin), toast());

		// This bill is refused for the agent's airtime, and A001's balance stays at 500.
		pinScreen = pinScreen("A001", "5999999999");
		assertNull(pay(pinScreen, "123456"));
		assertEquals(app.getString(R.string.mobileTopUpAgentAirtimeNotSufficient), toast());
		assertEquals(500, server.getAgentAirtime("A001"), 0.001);

		// A003's payment is refused for its distributor's airtime, and A003 keeps its 1000.
		pinScreen = pinScreen("A003", "5123456789");
		assertNull(pay(pinScreen, "111111"));
		assertEquals(app.getString(R.string.mobileTopUpDistributorAirtimeNotSufficient), toast());
		assertEquals(1000, server.getAgentAirtime("A003"), 0.001);

		// The same PIN screen, now without a network, stops at the connection check.
		noNetwork();
		assertNull(pay(pinScreen, "111111"));
		assertEquals(app.getString(R.string.registerCardHolderNoConnection), toast());
	}
}
