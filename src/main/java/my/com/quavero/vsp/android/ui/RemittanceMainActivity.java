/*
 * Shows the remittance menu of eight entries; a tap opens the matching screen, but only when a
 * user uid is stored in preferences. The KYC registration entry first runs SearchTask to look up
 * KYC records for the stored uid. It opens the registration screen only when none exist, otherwise
 * it shows a toast. The header image is a fixed drawable set in onCreate. The company fetch path
 * works as follows: getCompany starts GetCompanyTask, which saves the list to preferences and
 * replaces the header with the first company's photo through the memory cache, disk cache, then
 * ImageLoader lookup. It runs only when getCompany is called.
 */
package my.com.quavero.vsp.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import my.com.quavero.vsp.android.bll.kyc.KycBLL;
import my.com.quavero.vsp.android.info.company.CompanyInfo;
import my.com.quavero.vsp.android.info.kyc.KycInfo;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.armaster.SearchKycListActivity;
import my.com.quavero.vsp.android.ui.armaster.SearchTransactionDateActivity;
import my.com.quavero.vsp.android.ui.armaster.WalletTransferActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.currency.ExchangeRateListActivity;
import my.com.quavero.vsp.android.ui.kyc.KycListActivity;
import my.com.quavero.vsp.android.ui.kyc.RegisterKYCNew1Activity;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class RemittanceMainActivity extends SherlockListActivity {
	/**
	 * Cleared only by GetCompanyTask while it runs; SearchTask leaves it untouched, so action-bar
	 * items stay usable during a KYC search.
	 */
	protected Boolean _actionBarEnabled = true;
	protected LinearLayout _menuViewGroup;
	protected RelativeLayout _mainViewGroup;
	protected ProgressBar _searchProgressBar;
	protected ImageView _mainImageView;
	/**
	 * Null until onCreateOptionsMenu has run; onResume skips the visibility update until then.
	 */
	protected MenuItem _notificationAlertMenu;
	protected List<MainAction> _mainActionList;
	protected String _userId = "";
	/**
	 * SearchTask sets this to null both in onCancelled and in onPostExecute.
	 */
	protected SearchTask _searchTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remittance_main);

		// Read once at creation. onListItemClick and SearchTask re-read preferences on every tap.
		_userId = Prefs.getUserUid(this);

		getSupportActionBar().setHomeButtonEnabled(true);

		_mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		_mainImageView = (ImageView) findViewById(R.id.mainImageView);
		// getCompanyShow overwrites this view with a company photo whenever the company fetch
		// completes with results.
		_mainImageView.setImageResource(R.drawable.ic_incentive_remit);
		_searchProgressBar.setVisibility(View.INVISIBLE);

		// The adapter wraps this same list and onListItemClick indexes it by row position, so the
		// order here fixes which row runs which action.
		_mainActionList = new ArrayList<MainAction>();
		_mainActionList.add(new MainAction(getString(R.string.mainActionRegisterKYC), R.drawable.ic_card_holder, MainAction.ACTION_KYC_REGISTRATION_LIST));
		_mainActionList.add(new MainAction(getString(R.string.registerBeneficiaryTitle), R.drawable.ic_card_holder, MainAction.ACTION_MORE_BENEFICIARY));
		_mainActionList.add(new MainAction(getString(R.string.editKycBeneficiaryTitle), R.drawable.ic_card_holder, MainAction.ACTION_EDIT_KYC_BENEFICIARY));
		_mainActionList.add(new MainAction(getString(R.string.mainActionViewExchangeRateList), R.drawable.ic_exchange_rate, MainAction.ACTION_VIEW_EXCHANGE_RATE_LIST));
		_mainActionList.add(new MainAction(getString(R.string.mainActionSendTransaction), R.drawable.ic_send_transaction, MainAction.ACTION_SEND_TRANSACTION));
		_mainActionList.add(new MainAction(getString(R.string.mainActionViewSendTransactionList), R.drawable.ic_log, MainAction.ACTION_VIEW_SEND_TRANSACTION_LIST));
		_mainActionList.add(new MainAction(getString(R.string.finnetBiller), R.drawable.ic_product_category, MainAction.ACTION_FINNET_BILLER));
		_mainActionList.add(new MainAction(getString(R.string.walletTransfer), R.drawable.ic_send_transaction, MainAction.ACTION_WALLET_TRANSFER));

		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);
	}

	/**
	 * Shows the notification menu item only while preferences report at least one pending
	 * notification.
	 */
	public void onResume() {
		super.onResume();
		if (_notificationAlertMenu != null) {
			if (Prefs.getNotiPendCount(this) > 0)
				_notificationAlertMenu.setVisible(true);
			else
				_notificationAlertMenu.setVisible(false);
		}
	}
	
	/**
	 * Does nothing without a stored company uid; with one but no connection of any type, a toast
	 * replaces the fetch.
	 */
	public void getCompany() {
		if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) == false) {
			if (NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY) == false) {
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			} else {
				GetCompanyTask getCompanyTask = new GetCompanyTask();
				getCompanyTask.execute();
			}
		}
	}

	/**
	 * Same fetch as the pay-mode screen: an exception is kept in _exception and reported from
	 * onPostExecute on the UI thread.
	 */
	private class GetCompanyTask extends AsyncTask<String, Integer, List<CompanyInfo.Company>> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setEnabled(false);
			_searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CompanyInfo.Company> doInBackground(String... params) {
			List<CompanyInfo.Company> company = null;
			try {
				CompanyBLL companyBLL = new CompanyBLL(RemittanceMainActivity.this);
				company = companyBLL.getCompany();
			} catch (Exception e) {
				_exception = e;
			}
			return company;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<CompanyInfo.Company> result) {
			setEnabled(true);
			_searchProgressBar.setVisibility(View.INVISIBLE);
			Context context = RemittanceMainActivity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (isCancelled() == true) {
					Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
				} else {
					// Checks run in order exception, cancelled, null, empty; only a list with at
					// least one company is saved and shown.
					if (result == null) {
						Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
					} else if (result.size() <= 0) {
						Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
					} else {
						// The full list goes to preferences, while only element 0 is displayed.
						Prefs.setCompanyList(context, result);
						getCompanyShow(context, result.get(0));
					}
				}
			}
		}
	}

	private void getCompanyShow(Context context, CompanyInfo.Company company) {
		if (!Util.StringIsNullOrEmpty(company.logo_path)) {
			String tag = "[t0ImageUri]";
        	String[] splitColumnLogoPath = company.logo_path.split("\r?\n|\r");
        	for (int i = 0; i < splitColumnLogoPath.length; i++) {
        		if (splitColumnLogoPath[i].startsWith(tag)) {
            		splitColumnLogoPath[i].substring(tag.length());
            		break;
            	}
       		}
		}
		// Empty unless some line of pic_path1 begins with the tag. Example:
		// "x\n[n0ImageUri]img/b.png" yields "img/b.png"; only the first tagged line is used.
		String imageUri = "";
		if (!Util.StringIsNullOrEmpty(company.pic_path1)) {
			String tag = "[n0ImageUri]";
        	// Splits on "\r\n", "\n" or a lone "\r", with "\r\n" counted as a single break.
        	String[] splitColumnPhotoPath = company.pic_path1.split("\r?\n|\r");
        	for (int i = 0; i < splitColumnPhotoPath.length; i++) {
        		if (splitColumnPhotoPath[i].startsWith(tag)) {
            		imageUri = splitColumnPhotoPath[i].substring(tag.length());
            		break;
            	}
       		}
		}
		ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
    	getCompanyImageShow(imageUri, mainImageView);
	}

    /**
     * A non-empty URI is served from the memory cache if present, else from a disk-cache file
     * decoded on the UI thread, else via ImageLoader.displayImage, which loads it asynchronously.
     */
    private void getCompanyImageShow(String imageUri, ImageView imageView) {
    	if (Util.StringIsNullOrEmpty(imageUri)) {
    		ImageLoader.getInstance().displayImage(imageUri, imageView);
    	} else {
	    	// The memory-cache keys include the size, so one URI can match several bitmaps; the
	    	// first is taken.
	    	List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
			if (imageMemCache != null && imageMemCache.isEmpty() == false) {
				imageView.setImageBitmap(imageMemCache.get(0));
			} else {
				File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
				if (imageFile != null && imageFile.exists()) {
					Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			    	imageView.setImageBitmap(imageBitmap);
			    } else {
			    	ImageLoader.getInstance().displayImage(imageUri, imageView);
			    }
			}
    	}
    }

	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The uid is re-read from preferences on each tap, so any entry is refused with a toast
		// while it is empty.
		if (Util.StringIsNullOrEmpty(Prefs.getUserUid(this)) == true) {
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
		} else {
			MainAction action = _mainActionList.get(position);
			switch (action.getType()) {
				// This entry opens no screen directly; the decision waits for SearchTask. Each tap
				// starts a new task, so repeated taps can run several searches at once.
				case MainAction.ACTION_KYC_REGISTRATION_LIST: {
					SearchTask searchTask = new SearchTask();
					searchTask.execute();
					break;
				}
				// This entry and the next both open KycListActivity and differ only in the
				// "action" extra string.
				case MainAction.ACTION_MORE_BENEFICIARY: {
					Intent intent = new Intent(this, KycListActivity.class);
					intent.putExtra("action", "Register More Beneficiary");
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_EDIT_KYC_BENEFICIARY: {
					Intent intent = new Intent(this, KycListActivity.class);
					intent.putExtra("action", "Edit KYC And Beneficiary");
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_VIEW_EXCHANGE_RATE_LIST: {
					Intent intent = new Intent(this, ExchangeRateListActivity.class);
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_SEND_TRANSACTION: {
					Intent intent = new Intent(this, SearchKycListActivity.class);
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_VIEW_SEND_TRANSACTION_LIST: {
					Intent intent = new Intent(this, SearchTransactionDateActivity.class);
					startActivity(intent);
					break;
				}
				// The biller entry opens OtherServiceMainActivity with no extras.
				case MainAction.ACTION_FINNET_BILLER: {
					Intent intent = new Intent(this, OtherServiceMainActivity.class);
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_WALLET_TRANSFER: {
					Intent intent = new Intent(this, WalletTransferActivity.class);
					startActivity(intent);
					break;
				}
			}
		}
	}

	private void setEnabled(Boolean enabled) {
		_actionBarEnabled = enabled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar, menu);
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
		return true;
	}

	/**
	 * Home finishes this activity; the notification and preferences items open their screens, and
	 * any other item goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		// While the flag is false, every item is reported as handled (true) and nothing happens.
		if (_actionBarEnabled == true) {
			switch (item.getItemId()) {
				// home
				case android.R.id.home: {
					finish();
					bRet = true;
					break;
				}
				// notification
				case R.id.notificationAlertMenu: {
					Intent intent = new Intent(this, NotificationListActivity.class);
					startActivity(intent);
					bRet = true;
					break;
				}
				// preferences
				case R.id.prefsMenu: {
					Intent intent = new Intent(this, PrefsActivity.class);
					startActivity(intent);
					bRet = true;
					break;
				}
				default: {
					bRet = super.onOptionsItemSelected(item);
				}
			}
		}
		return bRet;
	}

	class MainActionListAdapter extends ArrayAdapter<MainAction> {
		MainActionListAdapter() {
			// Backed by _mainActionList, so the row count tracks that list.
			super(RemittanceMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);
		}

		/**
		 * Builds a fresh row on each call without reusing convertView; the label and icon come
		 * from the entry at the same position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MainAction action = _mainActionList.get(position);
			View row = getLayoutInflater().inflate(R.layout.remittance_main_action_list_item, parent, false);
			TextView label = (TextView) row.findViewById(R.id.labelTextView);
			label.setText(action.getLabel());
			ImageView icon = (ImageView) row.findViewById(R.id.mainIconImageView);
			icon.setImageResource(action.getImageResId());
			return row;
		}
	}

	/**
	 * Looks up the stored user's KYC records in the background and decides on the UI thread
	 * whether the registration screen may open.
	 */
	private class SearchTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the progress bar is shown; the list and action bar stay active during the
			// search.
			_searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<KycInfo.Kyc> doInBackground(String... params) {
			List<KycInfo.Kyc> kycList = null;
			try {
				KycBLL kycBLL = new KycBLL(RemittanceMainActivity.this);
				// Searches by the uid stored at tap time, with an empty second argument.
				kycList = kycBLL.searchKYC(Prefs.getUserUid(RemittanceMainActivity.this), "");
			} catch (Exception e) {
				_exception = e;
			}
			return kycList;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so clearing
		 * _searchTask in both places covers either ending.
		 */
		@Override
		protected void onCancelled() {
			_searchTask = null;
		}

		@Override
		protected void onPostExecute(List<KycInfo.Kyc> result) {
			super.onPostExecute(result);
			_searchTask = null;
			// The progress bar is hidden before the outcome is handled, whatever that outcome is.
			_searchProgressBar.setVisibility(View.INVISIBLE);
			Context context = RemittanceMainActivity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else if (result.size() > 0) { // not allow more than 1 kyc
				Toast.makeText(context, R.string.registerKYCNotAllow, Toast.LENGTH_LONG).show();
			} else if (result.size() == 0) { // go register new kyc
				Intent intent = new Intent(RemittanceMainActivity.this, RegisterKYCNew1Activity.class);
				intent.putExtra("action", "Register KYC");
				startActivity(intent);
			}
		}
	}
}
