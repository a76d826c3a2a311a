/*
 * Signs an account in, stores the returned account settings and then moves to the device screen.
 * login checks connectivity and starts LoginTask with four strings: a flag, the entered uid and
 * password, and a fixed login type. The task disables the inputs, calls ClientAcctBLL.login off
 * the UI thread, and in onPostExecute saves the uid, password, EncKey, EncIv, EncData, service URL
 * and misc settings to Prefs, clears the stored company list and opens DeviceActivity as a cleared
 * task. With the "refreshLogin" extra, onCreate fills the fields from saved credentials, hides the
 * form and logs in straight away.
 */
package my.com.quavero.vsp.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.stad.android.common.net.NetUtil;
import com.stad.android.common.util.Util;

import my.com.quavero.clientaccthelper.android.bll.ClientAcctBLL;
import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;
import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.common.device.DeviceActivity;

public class LoginActivity extends SherlockActivity {
	protected EditText _loginUidEditText;
	protected EditText _loginPwdEditText;
	protected Button _loginButton;
	protected ProgressBar _loginProgressBar;
	
	// Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		setContentView(R.layout.login);
		
		// get controls
		_loginUidEditText = (EditText) findViewById(R.id.loginUidEditText);
		_loginPwdEditText = (EditText) findViewById(R.id.loginPwdEditText);
		_loginButton = (Button) findViewById(R.id.loginButton);
		_loginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
		_loginProgressBar.setVisibility(View.INVISIBLE);
		
		// check refresh login
		if (getIntent().getBooleanExtra("refreshLogin", false) == true) {
			// A refresh login reuses the saved credentials without user input; the form and logo
			// are hidden, and only the refresh message shows.
			_loginUidEditText.setText(Prefs.getCaUid(this));
			_loginPwdEditText.setText(Prefs.getCaPwd(this));
			_loginUidEditText.setVisibility(View.INVISIBLE);
			_loginPwdEditText.setVisibility(View.INVISIBLE);
			_loginButton.setVisibility(View.INVISIBLE);
			ImageView loginImageView = (ImageView) findViewById(R.id.loginImageView);
			loginImageView.setVisibility(View.INVISIBLE);
			TextView loginRefreshTextView = (TextView) findViewById(R.id.loginRefreshTextView);
			loginRefreshTextView.setVisibility(View.VISIBLE);
			
			try {
				// This is the same handler the login button calls; the view argument is not read.
				login(null);
			} catch (Exception ex) {
				// Shows the message of an exception rethrown by login's connectivity check.
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
		// password field shows with the account id field and is filled from saved password
		_loginPwdEditText.setVisibility(_loginUidEditText.getVisibility());
		_loginPwdEditText.setText(Prefs.getCaPwd(this));
	}
	
	// Private Methods
	private void setEnabled(Boolean enabled) {
		_loginUidEditText.setEnabled(enabled);
		_loginPwdEditText.setEnabled(enabled);
		_loginButton.setEnabled(enabled);
	}
	
	// Option Menu Methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.prefsMenu:
				Intent prefsActivityIntent = new Intent(this, PrefsActivity.class);
				startActivity(prefsActivityIntent);
				return true;
		}	 
		return super.onOptionsItemSelected(item);
	}
	
	// Event Handlers
	public void login(View v) throws Exception {
		// check network connection
		try {
			// A failed check shows a toast and returns without starting the task.
			if (NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY) == false) {
				Toast.makeText(this, R.string.loginNoConnection, Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			// An exception from the check is shown and then passed to the caller, which is how
			// onCreate gets it on a refresh.
			throw ex;
		}

		// get user id, password and login type
		String carFlag = "";
		String carUserId = _loginUidEditText.getText().toString();
		String carPassword = _loginPwdEditText.getText().toString();
		String carType = "carserws";
		
		// login
		LoginTask loginTask = new LoginTask();
		// The order here fixes the indexes read in doInBackground: 0 flag, 1 uid, 2 password, 3
		// type.
		loginTask.execute(carFlag, carUserId, carPassword, carType);
	}
	
	// Task Methods
	private class LoginTask extends AsyncTask<String, Integer, ClientAcctInfo> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// set enable
			setEnabled(false);
			// show login progress bar
			_loginProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ClientAcctInfo doInBackground(String... params) {
			ClientAcctInfo result = null;
			
			try {
				ClientAcctBLL clientAcctBll = new ClientAcctBLL();
				result = clientAcctBll.login(params[0], params[1], params[2], params[3]);
			} catch (Exception ex) {
				// Any failure leaves result null and is handled in onPostExecute, where the
				// exception is checked first.
				_exception = ex;
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ClientAcctInfo result) {
			// set enable
			setEnabled(true);
			// hide login progress bar
			_loginProgressBar.setVisibility(View.INVISIBLE);
			
			Context context = LoginActivity.this;
			// Checked in order: exception, cancellation, null, success; only the success branch
			// writes to Prefs.
			if (_exception != null) {
				Common.handleException(context, _exception);
			}
			else if (isCancelled() == true) {
				// show cancel message
				Toast.makeText(context, R.string.loginCancelMessage, Toast.LENGTH_LONG).show();
			}
			else if (result == null) {
				// show null message - this is unlikely but possible
				Toast.makeText(context, R.string.loginNullMessage, Toast.LENGTH_LONG).show();
			}
			else {
				// save account info
				Prefs.setCaUid(context, result.acct_uid.toUpperCase());
				Prefs.setCaPwd(context, result.acct_pwd);
				Prefs.setCaEncKey(context, result.getEncKey());
				Prefs.setCaEncIv(context, result.getEncIv());
				Prefs.setCaEncData(context, result.getEncData());
				// Stores the uid exactly as returned, while CaUid above is upper-cased.
				Prefs.setMerchantNo(context, result.acct_uid);
				// The returned URL carries a _wsver_ placeholder that is replaced by the web
				// service version with dots turned into underscores; for example, version 1.2
				// becomes 1_2.
				String carserWsUrl = result.getTbsErpWsUrl().replace("_wsver_", Common.getCarserWsVersion(context).replace(".", "_"));
				Prefs.setCaCarserWsUrl(context, carserWsUrl);
				String stockListBatchCountValue = result.getLoginMiscKeyValue("StockListBatchCount");
				if (Util.StringIsNullOrEmpty(stockListBatchCountValue) == true)
					stockListBatchCountValue = "30";
				// A missing or empty value falls back to "30" before it is parsed.
				Prefs.setCaStockListBatchCount(context, Integer.parseInt(stockListBatchCountValue));
				String regDeviceString = result.getLoginMiscKeyValue("RegDevice");
				if (Util.StringIsNullOrEmpty(regDeviceString) == true)
					regDeviceString = "true";
				// Boolean.valueOf treats only "true" (any case) as true, so a missing value
				// becomes true, but any other text becomes false.
				Prefs.setCaRegDevice(context, Boolean.valueOf(regDeviceString));
				// save app version name and reset gcm registration id
				Prefs.setAppVersionName(context, Common.getAppVersionName(context));
				Prefs.setGcmRegId(context, "");
				// clear company
				Prefs.setCompanyList(context, null);
				
				// start device screen
				Intent deviceActivityIntent = new Intent(LoginActivity.this, DeviceActivity.class);
				// CLEAR_TOP together with NEW_TASK starts the device screen fresh, and finish()
				// then removes the login screen from the back stack.
				deviceActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				deviceActivityIntent.putExtra("showError", false);
				context.startActivity(deviceActivityIntent);
				finish();
			}
		}
	}
}
