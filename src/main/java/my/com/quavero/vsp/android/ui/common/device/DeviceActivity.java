package my.com.quavero.vsp.android.ui.common.device;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import my.com.quavero.vsp.android.ui.MainActivity;

/**
 * Opened after the company login; hands on to the main menu in a cleared task.
 */
public class DeviceActivity extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainActivityIntent);
		finish();
	}
}
