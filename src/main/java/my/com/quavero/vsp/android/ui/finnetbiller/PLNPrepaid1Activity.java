/*
 * Runs the bill lookup screen. The caller supplies productCode and title as extras, and the
 * agent's uid comes from Prefs. Next checks connectivity and a non-blank bill number before
 * starting BillInquiryTask. The task locks the form and calls FinnetBillerBLL.inquiryBill in the
 * background. On success it forwards every reply field, with the product, title and bill number,
 * as string extras of PLNPrepaid3Activity; on failure it toasts the message and leaves the form
 * open for another try.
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
import com.actionbarsherlock.view.MenuItem;
import com.stad.android.common.net.NetUtil;

import org.json.JSONObject;

import java.util.Iterator;

import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.bll.finnetbiller.FinnetBillerBLL;
import my.com.quavero.vsp.android.preferences.Prefs;

/**
 * First screen of the bill payment flow (PLN prepaid, BPJS, Kartu AS). It asks for the bill number,
 * asks the server for the bill and opens PLNPrepaid3Activity with the server's figures.
 */
public class PLNPrepaid1Activity extends SherlockActivity {
    protected Button btnBack;
    protected Button btnNext;
    protected RelativeLayout _mainViewGroup;
    protected ProgressBar _searchProgressBar;
    protected EditText _billNoEditText;
    /**
     * Cleared while a task runs, and onOptionsItemSelected then ignores the Up button.
     */
    protected Boolean _actionBarEnabled = true;
    protected String _productCode = "";
    protected String _title = "";
    protected String _userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation, so a uid stored later is not seen until the screen is recreated.
        _userId = Prefs.getUserUid(this);

        setContentView(R.layout.pln_prepaid1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
        _searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
        _searchProgressBar.setVisibility(View.INVISIBLE);
        _billNoEditText = (EditText) findViewById(R.id.billNoEditText);

        // Both are null when the caller omits them; call then sends productCode as an empty field.
        _productCode = getIntent().getStringExtra("productCode");
        _title = getIntent().getStringExtra("title");
        setTitle(_title);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                billInquiry();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void billInquiry() {
        if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY)) {
            // Without a connection the form stays as it is and no task starts.
            Toast.makeText(this, R.string.registerCardHolderNoConnection, Toast.LENGTH_LONG).show();
        } else {
            String billNo = _billNoEditText.getText().toString().trim();

            // The bill number was trimmed first, so one made of spaces only is rejected as blank.
            if ("".equals(billNo)) {
                Toast.makeText(this, R.string.billNoBlank, Toast.LENGTH_LONG).show();
            } else {
                BillInquiryTask billInquiryTask = new BillInquiryTask();
                billInquiryTask.execute(billNo);
            }
        }
    }

    /**
     * Besides the inputs and buttons, this switches the flag read by the Up handler, so neither
     * Back nor Up leaves the screen while a lookup runs.
     */
    private void setEnabled(Boolean enable) {
        _mainViewGroup.setEnabled(enable);
        _actionBarEnabled = enable;
        _billNoEditText.setEnabled(enable);
        btnBack.setEnabled(enable);
        btnNext.setEnabled(enable);
    }

    /**
     * Asks the server for the bill off the UI thread. Every field of its answer becomes an extra of
     * the PIN screen.
     */
    private class BillInquiryTask extends AsyncTask<String, Integer, JSONObject> {
        private Exception _exception = null;
        /**
         * Keeps the bill number that was looked up, so it is passed on unchanged to the next
         * screen.
         */
        private String _billNo = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabled(false);
            _searchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject result = null;

            try {
                _billNo = args[0];
                FinnetBillerBLL finnetBillerBLL = new FinnetBillerBLL(PLNPrepaid1Activity.this);
                result = finnetBillerBLL.inquiryBill(_userId, _productCode, _billNo);
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            setEnabled(true);
            _searchProgressBar.setVisibility(View.INVISIBLE);

            Context context = PLNPrepaid1Activity.this;

            if (null != _exception) {
                // Shows the exception's message as is: the server's refusal text from
                // BaseBLL.call, or the message of any other failure.
                Toast.makeText(context, _exception.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(context, PLNPrepaid3Activity.class);
                intent.putExtra("productCode", _productCode);
                intent.putExtra("title", _title);
                intent.putExtra("billNo", _billNo);
                // Each reply key is copied as text with optString, e.g. {"amount":"150000"}
                // becomes the extra amount="150000". putExtra replaces, so a reply key named
                // productCode, title or billNo overrides the value put just above.
                for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, result.optString(key));
                }
                startActivity(intent);
            }
        }
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a task is running, every item is ignored and still reported as handled.
        if (_actionBarEnabled && item.getItemId() == android.R.id.home)
            finish();
        // true is returned for every item, whether or not it was acted on.
        return true;
    }
}
