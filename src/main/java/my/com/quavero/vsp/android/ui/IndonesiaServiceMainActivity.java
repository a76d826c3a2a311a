/*
 * Shows a three-entry list of service actions and, in the background, fetches the account's
 * company record so that its picture fills the header image view. onCreate fills _mainActionList,
 * binds MainActionListAdapter to it and calls getCompany. getCompany starts GetCompanyTask only
 * when an account uid is saved and a network is available. While the task runs, _actionBarEnabled
 * is false and the progress bar is visible; on success the list is stored in Prefs and the first
 * company goes to getCompanyShow. A tap on a row opens the screen for that row's MainAction type,
 * provided a user uid is saved.
 */
package my.com.quavero.vsp.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.net.NetUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.quavero.vsp.android.R;
import my.com.quavero.vsp.android.bll.company.CompanyBLL;
import my.com.quavero.vsp.android.info.company.CompanyInfo;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.finnetbiller.PLNPrepaid1Activity;
import my.com.quavero.vsp.android.ui.finnetbiller.PhoneCreditVoucherServiceMainActivity;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class IndonesiaServiceMainActivity extends SherlockListActivity {
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	/**
	 * Backs both the adapter and onListItemClick, so a list position maps straight to an index
	 * here, and the order of the adds in onCreate is the display order.
	 */
	protected List<MainAction> _mainActionList;
	protected ProgressBar _searchProgressBar;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onResume checks it before touching it.
	 */
	protected MenuItem _notificationAlertMenu;
	/**
	 * While false (between onPreExecute and onPostExecute of GetCompanyTask),
	 * onOptionsItemSelected swallows every action bar selection and returns true.
	 */
	protected Boolean _actionBarEnabled = true;
	protected String _userId = "";
	
	// Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set content view
		setContentView(R.layout.service_main);
		
		// get action bar controls
        getSupportActionBar().setHomeButtonEnabled(true);
		
		// get view group and controls
        _mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
        _searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		// Starts hidden; GetCompanyTask shows it only for the duration of the fetch.
		_searchProgressBar.setVisibility(View.INVISIBLE);
				
		// populate main action and display
		// important: the type of each main action does not need to be unique
		_mainActionList = new ArrayList<MainAction>();
		// All three entries share the same flag drawable; only the third argument decides what
		// onListItemClick opens.
		_mainActionList.add(new MainAction(getString(R.string.indonesiaPLNPrepaid), R.drawable.ic_indonesia_flag, MainAction.ACTION_INDONESIA_PLN_PREPAID_LIST));
		_mainActionList.add(new MainAction(getString(R.string.indonesiaPhoneCreditVoucher), R.drawable.ic_indonesia_flag, MainAction.ACTION_INDONESIA_PHONE_CREDIT_VOUCHER_LIST));
		_mainActionList.add(new MainAction(getString(R.string.indonesiaBPJS), R.drawable.ic_indonesia_flag, MainAction.ACTION_INDONESIA_BPJS_LIST));
		// The adapter constructor reads _mainActionList, so the field must be assigned and filled
		// before this line.
		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);
		
		// populate company
		getCompany();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// check notification alert
		if (_notificationAlertMenu != null) {
			// Read on every resume, so a count changed on another screen shows here on return; for
			// example, a count of 0 hides the alert item.
			int notiPendCount = Prefs.getNotiPendCount(this);
			if (notiPendCount > 0)
				_notificationAlertMenu.setVisible(true);
			else
				_notificationAlertMenu.setVisible(false);
		}
	}
	
	// Private Methods
	public void getCompany() {
		// check account user id
		if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) == false) {
			// check network connection
			if (NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY) == false) {
				// Reached only when an account uid is saved; with no uid the method does nothing,
				// not even a toast.
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			}
			else {
				// start company task
				GetCompanyTask getCompanyTask = new GetCompanyTask();
				// A fresh task is built on each call because an AsyncTask instance can be executed
				// only once.
				getCompanyTask.execute();
			}
		}
	}
	
	/**
	 * Both path fields may hold several lines, and a value is the rest of the first line that
	 * starts with the bracketed key; for example, the line "[n0ImageUri]abc" yields "abc".
	 */
	private void getCompanyShow(Context context, CompanyInfo.Company company) {
		if (Util.StringIsNullOrEmpty(company.logo_path) == false) {
			// get t0
			String imgStr = "";
			String key = "[t0ImageUri]";
			// The pattern splits on \r\n, \n or a lone \r, so text saved with any of these line
			// endings is handled.
			String[] lines = company.logo_path.split("\r?\n|\r");
			for (int index=0; (index<lines.length); index++) {
				if (lines[index].startsWith(key)) {
					imgStr = lines[index].substring(key.length());
					break;
				}
			}
		}
		// Stays empty when pic_path1 is null or empty, or when no line carries the key.
		String imgUri = "";
		if (Util.StringIsNullOrEmpty(company.pic_path1) == false) {
			// get n0
			String key = "[n0ImageUri]";
			String[] lines = company.pic_path1.split("\r?\n|\r");
			for (int index=0; (index<lines.length); index++) {
				// The break means the first matching line wins if the key appears more than once.
				if (lines[index].startsWith(key)) {
					imgUri = lines[index].substring(key.length());
					break;
				}
			}
		}
		
		// get controls
		ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
		
		// display image
		getCompanyImageShow(imgUri, mainImageView);
	}
	
	/**
	 * Tries three sources in turn: the first bitmap in the loader's memory cache for the uri, then
	 * the disc cache file decoded here, and last an asynchronous load through ImageLoader.
	 */
	private void getCompanyImageShow(String imgUri, ImageView imgImageView) {
		// check url
		if (Util.StringIsNullOrEmpty(imgUri) == true) {
			// A null or empty uri skips both cache lookups and is handed straight to displayImage.
			ImageLoader.getInstance().displayImage(imgUri, imgImageView);
		}
		else {
			// display image from memory cache
			List<Bitmap> bmps = MemoryCacheUtil.findCachedBitmapsForImageUri(imgUri, ImageLoader.getInstance().getMemoryCache());
			if ((bmps != null) && (bmps.isEmpty() == false)) {
				// Several sizes may be cached under one uri; the one at index 0 is used.
				imgImageView.setImageBitmap(bmps.get(0));
			}
			else {
				// display image from file cache
				File imgFile = DiscCacheUtil.findInCache(imgUri, ImageLoader.getInstance().getDiscCache());
				if ((imgFile != null) && (imgFile.exists() == true)) {
					// Decoded synchronously from the cached file; BitmapFactory returns null if
					// the file can't be decoded, and that null is set on the view.
					Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					imgImageView.setImageBitmap(bmp);
				}
				else {
					// display image from url
					ImageLoader.getInstance().displayImage(imgUri, imgImageView);
				}
			}
		}
	}
	
	// Event Handlers
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// check user id
		if (Util.StringIsNullOrEmpty(Prefs.getUserUid(this)) == true) {
			// Checks the user uid rather than the account uid that getCompany checks; without it,
			// no row opens anything.
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
		}
		else {
		    // The position indexes _mainActionList directly, because the adapter was built on that
		    // same list.
		    MainAction action = _mainActionList.get(position);
		    switch (action.getType()) {
		    case MainAction.ACTION_INDONESIA_PLN_PREPAID_LIST:
		    	Intent plnPrepaidActivityIntent = new Intent(this, PLNPrepaid1Activity.class);
		    	plnPrepaidActivityIntent.putExtra("productCode", "070002");
		    	plnPrepaidActivityIntent.putExtra("title", "PLN Prepaid");
				startActivity(plnPrepaidActivityIntent);
		    	break;
		    case MainAction.ACTION_INDONESIA_PHONE_CREDIT_VOUCHER_LIST:
		    	Intent phoneCreditVoucherActivityIntent = new Intent(this, PhoneCreditVoucherServiceMainActivity.class);
				startActivity(phoneCreditVoucherActivityIntent);
		    	break;
		    case MainAction.ACTION_INDONESIA_BPJS_LIST:
		    	// The BPJS row opens the same activity as the PLN prepaid row; only the
		    	// productCode and title extras differ.
		    	Intent bpjsActivityIntent = new Intent(this, PLNPrepaid1Activity.class);
		    	bpjsActivityIntent.putExtra("productCode", "080003");
		    	bpjsActivityIntent.putExtra("title", "BPJS Kesehatan VA Keluarga");
				startActivity(bpjsActivityIntent);
		    	break;
		    }
		}
	}
	
	// Other Methods
	private void setEnabled(Boolean enabled) {
		// Only records the flag for onOptionsItemSelected; no views are disabled, so list taps
		// still work while the task runs.
		_actionBarEnabled = enabled;
	}
	
	// Option Menu Methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar, menu);
		// Kept so that onResume can show or hide the item once the menu exists.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (_actionBarEnabled == false)
			return true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; close activity
				finish();
				return true;
			case R.id.notificationAlertMenu:
				Intent notiLstActivityIntent = new Intent(this, NotificationListActivity.class);
				startActivity(notiLstActivityIntent);
				return true;
			case R.id.prefsMenu:
				Intent prefsActivityIntent = new Intent(this, PrefsActivity.class);
				startActivity(prefsActivityIntent);
				return true;
		}	 
		// Items not handled above fall through to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	// Tasks
	private class GetCompanyTask extends AsyncTask<String, Integer, List<CompanyInfo.Company>> {
		/**
		 * Set on the background thread and read in onPostExecute, where it takes priority over
		 * every other outcome.
		 */
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// set enable
			setEnabled(false);
			// show search progress bar
			_searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CompanyInfo.Company> doInBackground(String... params) {
			List<CompanyInfo.Company> results = null;
			
			try {
				CompanyBLL companyBll = new CompanyBLL(IndonesiaServiceMainActivity.this);
				results = companyBll.getCompany();
			} catch (Exception ex) {
				// Any failure leaves results null and is reported later on the UI thread rather
				// than here.
				_exception = ex;
			}
			
			return results;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<CompanyInfo.Company> result) {
			// set enable
			setEnabled(true);
			// hide search progress bar
			_searchProgressBar.setVisibility(View.INVISIBLE);
			
			Context context = IndonesiaServiceMainActivity.this;
			// Outcomes are checked in this order: exception, cancellation, null, empty list,
			// success. For example, an empty list shows the not-found toast and leaves the saved
			// company list unchanged.
			if (_exception != null) {
				Common.handleException(context, _exception);
			}
			else if (isCancelled() == true) {
				// show cancel message
				Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
			}
			else if (result == null) {
				// show null message - this is unlikely but possible
				Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
			}
			else if (result.size() <= 0) {
				// show not found message
				Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
			}
			else {
				// save company list
				Prefs.setCompanyList(context, result);
				// get company
				getCompanyShow(context, result.get(0));
			}
		}
	}

	// Custom Classes
	// MainActionListAdapter class
	class MainActionListAdapter extends ArrayAdapter<MainAction> {
		MainActionListAdapter() {
			// Passes the same row layout that getView inflates; the base class supplies only the
			// count and the item lookup from _mainActionList.
			super(IndonesiaServiceMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainAction action = _mainActionList.get(position);
		    
		    LayoutInflater inflator = getLayoutInflater();
		    // convertView is not reused, so each call inflates a new row.
		    View mainActionListItemView = inflator.inflate(R.layout.remittance_main_action_list_item, parent, false);
		    TextView labelTextView = (TextView) mainActionListItemView.findViewById(R.id.labelTextView);
		    labelTextView.setText(action.getLabel());
		    ImageView mainIconImageView = (ImageView) mainActionListItemView.findViewById(R.id.mainIconImageView);
		    mainIconImageView.setImageResource(action.getImageResId());
		    
		    return(mainActionListItemView);
		}
	}
}
