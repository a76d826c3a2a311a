/*
 * Final confirmation step of a bill payment. It takes the product, bill and amount details passed
 * in the starting Intent and asks the user for a top-up PIN. The Next button or the save menu item
 * starts a background task that runs three checks in order: the PIN, then distributor airtime,
 * then agent airtime. Only when all three pass does the task save the payment. Each failed check
 * is recorded in a string field that onPostExecute reads to choose a message, and a success
 * returns to MainActivity. While the task runs, setEnabled locks the inputs and the action bar.
 */
package my.com.quavero.vsp.android.ui.finnetbiller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.stad.android.common.net.NetUtil;
import com.stad.android.common.util.Util;

import java.util.Locale;

import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.bll.armaster.ArmasterBLL;
import my.com.quavero.vsp.android.bll.distributor.DistributorBLL;
import my.com.quavero.vsp.android.bll.finnetbiller.FinnetBillerBLL;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.MainActivity;

public class PLNPrepaid3Activity extends SherlockActivity {
    protected Button btnBack;
    protected Button btnNext;
    protected RelativeLayout _mainViewGroup;
    protected ProgressBar _searchProgressBar;
    protected EditText _mobileTopUpPinEditText;
    /**
     * Read by onOptionsItemSelected. While false, every menu selection is ignored but still
     * reported as handled.
     */
    protected Boolean _actionBarEnabled = true;
    /**
     * Holds an empty string when the check passed and a text when it failed. It is written only in
     * doInBackground and only read in onPostExecute, so it carries the outcome across threads.
     */
    protected String _checkAgentMobileTopUpPin = "";
    protected String _productCode = "";
    protected String _title = "";
    protected String _userId = "";
    protected String _billNo = "";
    protected String _transactionID = "";
    protected String _bit61 = "";
    protected String _feeAmount = "";
    protected String _currencyRate = "";
    protected String _amount = "";
    protected String _totalForexAmount = "";
    protected String _totalLocalAmount = "";
    protected String _commForexAmount = "";
    protected String _commLocalAmount = "";
    protected String _commRate = "";
    protected String _commRateUOM = "";
    protected String _isAgentAirtimeSufficient = "";
    protected String _isDistributorAirtimeSufficient = "";
    protected Boolean _result = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This user id is passed to each check and to the save call in the background task.
        _userId = Prefs.getUserUid(this);

        setContentView(R.layout.pln_prepaid3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
        _searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, which replaces the empty-string default
        // of these fields.
        _productCode = intent.getStringExtra("productCode");
        _title = intent.getStringExtra("title");
        _billNo = intent.getStringExtra("billNo");
        _transactionID = intent.getStringExtra("transactionID");
        _bit61 = intent.getStringExtra("bit61");
        _feeAmount = intent.getStringExtra("feeAmount");
        _amount = intent.getStringExtra("amount");
        _currencyRate = intent.getStringExtra("currencyRate");
        _totalForexAmount = intent.getStringExtra("totalForexAmount");
        _totalLocalAmount = intent.getStringExtra("totalLocalAmount");
        _commForexAmount = intent.getStringExtra("commForexAmount");
        _commLocalAmount = intent.getStringExtra("commLocalAmount");
        _commRate = intent.getStringExtra("commRate");
        _commRateUOM = intent.getStringExtra("commRateUOM");

        setTitle(_title);

        _searchProgressBar.setVisibility(View.INVISIBLE);

        _mobileTopUpPinEditText = (EditText) findViewById(R.id.mobileTopUpPinEditText);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnBack = (Button) findViewById(R.id.btnBack);

        // Next and the save menu item both go through billPaymentPayment.
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                billPaymentPayment();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back only closes this screen and sends nothing.
                finish();
            }
        });
    }

    /**
     * Checks for a network connection and a non-blank trimmed PIN before starting anything. Each
     * accepted call creates a new BillPaymentPaymentTask, because an AsyncTask instance can be
     * executed only once.
     */
    private void billPaymentPayment() {
        if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY)) {
            Toast.makeText(this, R.string.registerCardHolderNoConnection, Toast.LENGTH_LONG).show();
        } else {
            String mobileTopUpPin = _mobileTopUpPinEditText.getText().toString().trim();

            if ("".equals(mobileTopUpPin)) {
                Toast.makeText(this, getString(R.string.mobileTopupPinBlank), Toast.LENGTH_LONG).show();
            } else {
                BillPaymentPaymentTask billPaymentPaymentTask = new BillPaymentPaymentTask();
                // The trimmed PIN reaches doInBackground as args[0].
                billPaymentPaymentTask.execute(mobileTopUpPin);
            }
        }
    }

    /**
     * Switches the PIN field, both buttons, the main layout and the action-bar flag together, so
     * no second payment can start while one is running.
     */
    private void setEnabled(Boolean enable) {
        _mainViewGroup.setEnabled(enable);
        _actionBarEnabled = enable;
        _mobileTopUpPinEditText.setEnabled(enable);
        btnBack.setEnabled(enable);
        btnNext.setEnabled(enable);
    }

    /**
     * Runs the checks and the save off the UI thread. It reports back through its return value,
     * the _exception field and the outer activity's check fields.
     */
    private class BillPaymentPaymentTask extends AsyncTask<String, Integer, String> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabled(false);
            _searchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // Stays null unless every check passes and the save is reached, or when an exception
            // is thrown.
            String result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(PLNPrepaid3Activity.this);
                DistributorBLL distributorBLL = new DistributorBLL(PLNPrepaid3Activity.this);
                FinnetBillerBLL finnetBillerBLL = new FinnetBillerBLL(PLNPrepaid3Activity.this);

                double currencyRate = 0.0;
                double feeAmount = 0.0;
                double feeLocalAmount = 0.0;
                double amount = 0.0;
                double commRate = 0.0;
                double commForexAmount = 0.0;
                double commLocalAmount = 0.0;
                double totalForexAmount = 0.0;
                double totalLocalAmount = 0.0;

                // Each amount stays 0.0 when its extra is empty. A non-numeric value throws
                // NumberFormatException, which the catch below records.
                if (!Util.StringIsNullOrEmpty(_currencyRate)) {
                    currencyRate = Double.parseDouble(_currencyRate);
                }

                if (!Util.StringIsNullOrEmpty(_feeAmount)) {
                    feeAmount = Double.parseDouble(_feeAmount);
                }
                // Fee converted to local currency, rounded to two decimals
                if (currencyRate != 0) {
                    // Locale.US forces a dot as the decimal separator, so Double.parseDouble can
                    // read the formatted text back. Example: fee 5000 and rate 3200 give 1.5625,
                    // formatted as "1.56", parsed back to 1.56. With a zero rate the division is
                    // skipped and the local fee stays 0.0.
                    feeLocalAmount = Double.parseDouble(String.format(Locale.US, "%.2f", feeAmount / currencyRate));
                }

                if (!Util.StringIsNullOrEmpty(_amount)) {
                    amount = Double.parseDouble(_amount);
                }
                if (!Util.StringIsNullOrEmpty(_totalForexAmount)) {
                    totalForexAmount = Double.parseDouble(_totalForexAmount);
                }
                if (!Util.StringIsNullOrEmpty(_totalLocalAmount)) {
                    totalLocalAmount = Double.parseDouble(_totalLocalAmount);
                }

                if (!Util.StringIsNullOrEmpty(_commForexAmount)) {
                    commForexAmount = Double.parseDouble(_commForexAmount);
                }
                if (!Util.StringIsNullOrEmpty(_commLocalAmount)) {
                    commLocalAmount = Double.parseDouble(_commLocalAmount);
                }
                if (!Util.StringIsNullOrEmpty(_commRate)) {
                    commRate = Double.parseDouble(_commRate);
                }

                // Check the PIN, then distributor and agent airtime, before paying
                if (!armasterBLL.checkAgentMobileTopUpPin(_userId, args[0])) {
                    _checkAgentMobileTopUpPin = "Incorrect trx. pin.";
                } else {
                    // Clearing the field when the check passes matters because the activity's
                    // fields outlive a single task run.
                    _checkAgentMobileTopUpPin = "";

                    // The distributor and the agent are both checked against the same total local
                    // amount.
                    if (!distributorBLL.isDistributorAirtimeSufficient(_userId, totalLocalAmount)) {
                        _isDistributorAirtimeSufficient = "The distributor does not have enough airtime. Not allowed to top up.";
                    } else {
                        _isDistributorAirtimeSufficient = "";

                        if (!armasterBLL.isAgentAirtimeSufficient(_userId, totalLocalAmount)) {
                            _isAgentAirtimeSufficient = "This agent does not have enough airtime. Not allowed to top up.";
                        } else {
                            _isAgentAirtimeSufficient = "";

                            // The returned string is the payment outcome that onPostExecute
                            // inspects.
                            result = finnetBillerBLL.saveBillPaymentPayment(_userId, _productCode, _billNo, _transactionID, _bit61, currencyRate, commRate, _commRateUOM, feeAmount, feeLocalAmount, commForexAmount, commLocalAmount, amount, totalForexAmount, totalLocalAmount);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the checks, the parsing or the save ends up here, and result
                // stays null.
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            setEnabled(true);
            _searchProgressBar.setVisibility(View.INVISIBLE);

            Context context = PLNPrepaid3Activity.this;

            // The order matters. An exception wins first, then cancellation, then the checks in
            // the same order they ran in. So a message left over from an earlier run is only read
            // when every earlier check in this run passed and has already overwritten its own
            // field.
            if (null != _exception) {
                Toast.makeText(context, _exception.getMessage(), Toast.LENGTH_LONG).show();
            } else if (isCancelled()) {
                Toast.makeText(context, R.string.registerCardHolderProcessCancelMessage, Toast.LENGTH_LONG).show();
            } else if (!"".equals(_checkAgentMobileTopUpPin)) {
                Toast.makeText(context, R.string.topUpCardHolderIncorrectTopUpPin, Toast.LENGTH_LONG).show();
            } else if (!"".equals(_isDistributorAirtimeSufficient)) {
                Toast.makeText(context, R.string.mobileTopUpDistributorAirtimeNotSufficient, Toast.LENGTH_LONG).show();
            } else if (!"".equals(_isAgentAirtimeSufficient)) {
                Toast.makeText(context, R.string.mobileTopUpAgentAirtimeNotSufficient, Toast.LENGTH_LONG).show();
            } else {
                // Only the exact string "Approve" counts as success. Any other non-null string is
                // shown to the user as is. A null result with no exception and no failed check
                // shows nothing.
                if ((null != result) && ("Approve".equals(result))) {
                    Toast.makeText(context, R.string.mobileTopupSaveSuccessMessage, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(PLNPrepaid3Activity.this, MainActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought to the
                    // front, and the activities above it, including this one, are finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PLNPrepaid3Activity.this.startActivity(intent);
                } else if ((null != result) && (!"Approve".equals(result))) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        // The menu's save and cancel items are handled in onOptionsItemSelected below.
        menuInflater.inflate(R.menu.mobile_topup_pin_actionbar, menu);
        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // While a payment task runs, all items are swallowed and true is still returned.
        if (_actionBarEnabled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.cancelMenu:
                    finish();
                    break;
                case R.id.saveMenu:
                    // Same path as the Next button, including the network and blank-PIN checks.
                    billPaymentPayment();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }
}
