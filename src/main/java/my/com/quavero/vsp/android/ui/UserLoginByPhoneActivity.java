/*
 * Runs the agent's phone login. login, the button's handler, checks connectivity and a non-blank
 * phone, then starts a LoginTask that calls ArmasterBLL.loginByPhone off the UI thread. The task
 * first disables the inputs and shows the progress bar. Afterwards, on the UI thread, it either
 * toasts the error or saves the result.
 */
package my.com.quavero.vsp.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.stad.android.common.net.NetUtil;

import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.bll.armaster.ArmasterBLL;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.common.Common;

/**
 * Logs in the agent by phone number and password. On success it stores the phone and the agent's
 * uid in Prefs and finishes, back to the main menu.
 */
public class UserLoginByPhoneActivity extends SherlockActivity {
	protected EditText _userPhoneEditText;
	protected EditText _userPwdEditText;
	protected Button _loginButton;
	protected ProgressBar _loginProgressBar;

	// Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		setContentView(R.layout.user_login_by_phone);

		// get controls
		_userPhoneEditText = (EditText) findViewById(R.id.userPhoneEditText);
		_userPwdEditText = (EditText) findViewById(R.id.userPwdEditText);
		_loginButton = (Button) findViewById(R.id.loginButton);
		_loginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
		// Hidden until a login task is running.
		_loginProgressBar.setVisibility(View.INVISIBLE);
	}

	// Private Methods
	private void setEnabled(Boolean enabled) {
		_userPhoneEditText.setEnabled(enabled);
		_userPwdEditText.setEnabled(enabled);
		_loginButton.setEnabled(enabled);
	}

	// Event Handlers
	public void login(View v) {
		// check network connection
		if (NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY) == false) {
			Toast.makeText(this, R.string.loginNoConnection, Toast.LENGTH_LONG).show();
			return;
		}

		// get phone and password
		String phone = _userPhoneEditText.getText().toString().trim();
		// The phone is trimmed before the blank check, so spaces alone count as blank.
		if ("".equals(phone)) {
			Toast.makeText(this, R.string.userLoginPhoneBlank, Toast.LENGTH_LONG).show();
			return;
		}

		// login
		LoginTask loginTask = new LoginTask();
		// The phone goes as params[0] and the untrimmed password as params[1].
		loginTask.execute(phone, _userPwdEditText.getText().toString());
	}

	// Task Methods
	private class LoginTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground completes, so no locking is needed.
		 */
		private Exception _exception = null;
		/**
		 * Keeps the phone that was actually sent, so the stored phone matches the uid the server
		 * returned for it.
		 */
		private String _phone = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setEnabled(false);
			_loginProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {
				_phone = params[0];
				ArmasterBLL armasterBLL = new ArmasterBLL(UserLoginByPhoneActivity.this);
				result = armasterBLL.loginByPhone(params[0], params[1]);
			} catch (Exception ex) {
				_exception = ex;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Controls are restored on both outcomes, so the agent can retry after an error.
			setEnabled(true);
			_loginProgressBar.setVisibility(View.INVISIBLE);

			Context context = UserLoginByPhoneActivity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			}
			else {
				// save user phone and uid, then back to the main menu
				Prefs.setUserPhone(context, _phone);
				Prefs.setUserUid(context, result);
				finish();
			}
		}
	}
}
