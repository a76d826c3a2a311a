/*
 * Shows a list of four payment-mode entries, each opening SetPayModeActivity with a different
 * "payMode" string extra, and fills the header image from company data. onCreate builds the entry
 * list, binds it through MainActionListAdapter and then calls getCompany. When a company uid is
 * stored and a network is up, GetCompanyTask fetches the companies in the background. It saves
 * them to preferences and shows the first one's photo, looking in the memory cache, then the disk
 * cache, then handing the URI to ImageLoader. While the task runs, the progress bar is visible and
 * _actionBarEnabled is false, so action-bar taps are ignored.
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
import my.com.quavero.vsp.android.info.company.CompanyInfo;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.armaster.SetPayModeActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class PayModeMainActivity extends SherlockListActivity {
	/**
	 * Cleared by GetCompanyTask before its background work and set again in onPostExecute;
	 * onOptionsItemSelected tests it with == true, which unboxes the Boolean.
	 */
	protected Boolean _actionBarEnabled = true;
	protected LinearLayout _menuViewGroup;
	protected RelativeLayout _mainViewGroup;
	protected ProgressBar _searchProgressBar;
	protected ImageView _mainImageView;
	/**
	 * Null until onCreateOptionsMenu has run, which is why onResume checks it before changing its
	 * visibility.
	 */
	protected MenuItem _notificationAlertMenu;
	protected List<MainAction> _mainActionList;
	protected String _userId = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remittance_main);
		getSupportActionBar().setHomeButtonEnabled(true);

		_mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		_mainImageView = (ImageView) findViewById(R.id.mainImageView);
		_searchProgressBar.setVisibility(View.INVISIBLE);
		
		// Positions in this list are the list-view row positions, because the adapter wraps this
		// same list and onListItemClick indexes it by position, so reordering entries changes
		// which row runs which action.
		_mainActionList = new ArrayList<MainAction>();
		_mainActionList.add(new MainAction(getString(R.string.felmoEPay), R.drawable.ic_felmo, MainAction.ACTION_FELMO_E_PAY));
		_mainActionList.add(new MainAction(getString(R.string.finexusVisaPrepaid), R.drawable.ic_finexus, MainAction.ACTION_FINEXUS_VISA_PREPAID));
		_mainActionList.add(new MainAction(getString(R.string.hotWallet), R.drawable.ic_hot_wallet, MainAction.ACTION_HOT_WALLET));
		_mainActionList.add(new MainAction(getString(R.string.fpx), R.drawable.ic_fpx, MainAction.ACTION_FPX));

		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);

		// Started only after the adapter is set, so the entry list is already shown while the
		// company fetch runs.
		getCompany();
	}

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
	 * Does nothing when no company uid is stored; with a uid but no connection of any kind it
	 * shows a toast instead. Each call starts a new GetCompanyTask.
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
	 * Runs CompanyBLL.getCompany off the UI thread; any exception is kept in _exception and
	 * reported on the UI thread in onPostExecute instead of being thrown.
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
				CompanyBLL companyBLL = new CompanyBLL(PayModeMainActivity.this);
				company = companyBLL.getCompany();
			} catch (Exception e) {
				// The result stays null here, and onPostExecute tests _exception first, so a
				// failure is reported through Common.handleException and not as the null-result
				// toast.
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
			Context context = PayModeMainActivity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (isCancelled() == true) {
					Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
				} else {
					// Outcomes in order: exception, cancelled, null, empty list, and only
					// otherwise a list with at least one company.
					if (result == null) {
						Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
					} else if (result.size() <= 0) {
						Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
					} else {
						// The whole list is saved to preferences, but only element 0 drives the
						// header image.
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
		// Stays empty unless a line of pic_path1 starts with the tag. Example:
		// "abc\r\n[n0ImageUri]img/a.png" splits into "abc" and "[n0ImageUri]img/a.png", and the
		// second gives "img/a.png".
		String imageUri = "";
		if (!Util.StringIsNullOrEmpty(company.pic_path1)) {
			String tag = "[n0ImageUri]";
        	// The pattern treats "\r\n", "\n" or a lone "\r" as one break; "\r?\n" is tried first,
        	// so "\r\n" does not leave an empty line between parts.
        	String[] splitColumnPhotoPath = company.pic_path1.split("\r?\n|\r");
        	for (int i = 0; i < splitColumnPhotoPath.length; i++) {
        		if (splitColumnPhotoPath[i].startsWith(tag)) {
            		imageUri = splitColumnPhotoPath[i].substring(tag.length());
            		// The first matching line wins; later tagged lines are ignored.
            		break;
            	}
       		}
		}
		ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
    	getCompanyImageShow(imageUri, mainImageView);
	}

    /**
     * For a non-empty URI, a bitmap already in the memory cache is used first, then a file in the
     * disk cache, and only then ImageLoader.displayImage, which loads and caches asynchronously.
     */
    private void getCompanyImageShow(String imageUri, ImageView imageView) {
    	if (Util.StringIsNullOrEmpty(imageUri)) {
    		ImageLoader.getInstance().displayImage(imageUri, imageView);
    	} else {
	    	// The memory cache keys include the image size, so several bitmaps can match one URI;
	    	// the first one found is used.
	    	List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
			if (imageMemCache != null && imageMemCache.isEmpty() == false) {
				imageView.setImageBitmap(imageMemCache.get(0));
			} else {
				File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
				if (imageFile != null && imageFile.exists()) {
					// Decoded on the calling UI thread at full size, with no sampling.
					Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			    	imageView.setImageBitmap(imageBitmap);
			    } else {
			    	ImageLoader.getInstance().displayImage(imageUri, imageView);
			    }
			}
    	}
    }
	
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The user uid is read from preferences on every tap, so a uid set after this screen
		// opened is seen at once.
		if (Util.StringIsNullOrEmpty(Prefs.getUserUid(this)) == true) {
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
		} else {
			MainAction action = _mainActionList.get(position);
			// Every case opens the same screen and differs only in the "payMode" extra; a type not
			// listed here does nothing.
			switch (action.getType()) {
				case MainAction.ACTION_FELMO_E_PAY: {
					Intent intent = new Intent(this, SetPayModeActivity.class);
					intent.putExtra("payMode", "FelmoPay");
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_FINEXUS_VISA_PREPAID: {
					Intent intent = new Intent(this, SetPayModeActivity.class);
					intent.putExtra("payMode", "Finexus Visa Prepaid");
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_HOT_WALLET: {
					Intent intent = new Intent(this, SetPayModeActivity.class);
					intent.putExtra("payMode", "Hot Wallet");
					startActivity(intent);
					break;
				}
				case MainAction.ACTION_FPX: {
					Intent intent = new Intent(this, SetPayModeActivity.class);
					intent.putExtra("payMode", "FPX");
					startActivity(intent);
					break;
				}
			}
		}
	}

	/**
	 * Only sets the flag that onOptionsItemSelected reads; no view's enabled state changes.
	 */
	private void setEnabled(Boolean enabled) {
		_actionBarEnabled = enabled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar, menu);
		// The reference is kept for onResume; visibility is not set here, so the item keeps its
		// menu-resource setting until the next onResume.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		// While disabled, every item, home included, is reported as handled (true) without any
		// action.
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
			// Backed by _mainActionList, so the row count follows that list's size.
			super(PayModeMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);
		}

		/**
		 * Inflates a new row on every call and ignores convertView.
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
}
