/*
 * Shows the airtime menu: a list of four actions that open the mobile top-up, agent transfer,
 * airtime request and prepaid package screens, above a company banner image. onCreate fills the
 * action list, binds it through an adapter backed by that same list, then starts a background
 * company fetch if Prefs holds a CaUid and a network is available. While the fetch runs,
 * GetCompanyTask blocks action-bar handling and shows a progress bar. On success it saves the
 * company list to Prefs and passes the first company to the banner parser, which loads the image
 * from memory cache, disc cache or network, in that order. On each resume, the notification icon
 * is shown or hidden from the pending-count preference.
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
import com.actionbarsherlock.view.MenuInflater;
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
import my.com.quavero.vsp.android.ui.armaster.SponsorAgentListActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.mobiletopup.PackageListActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.RequestAirtimeActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.TelcoListActivity;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class AirtimeMainActivity extends SherlockListActivity
{
	// state
	protected Boolean _actionBarEnabled = true;
	protected String _userId = "";

	// ui
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	protected ProgressBar _searchProgressBar;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onResume checks it before toggling
	 * visibility.
	 */
	protected MenuItem _notificationAlertMenu;

	// data
	protected List<MainAction> _mainActionList;

	/**
	 * Order matters here: the list is filled before the adapter is built, because the adapter
	 * wraps this same list and onListItemClick indexes it by position. The company fetch starts
	 * last, after the progress bar it shows has been found.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// content view
		setContentView(R.layout.airtime_main);

		// action bar
		getSupportActionBar().setHomeButtonEnabled(true);

		// controls
		_mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		// Stays hidden until GetCompanyTask.onPreExecute shows it.
		_searchProgressBar.setVisibility(View.INVISIBLE);

		// list
		_mainActionList = new ArrayList<MainAction>();
		// The order of these adds is the row order on screen and the position later passed to
		// onListItemClick.
		_mainActionList.add(new MainAction(getString(R.string.mobileTopupListTitle), R.drawable.ic_mobile_topup, MainAction.ACTION_MOBILE_TOP_UP));
		_mainActionList.add(new MainAction(getString(R.string.transferAgentAirtimeListTitle), R.drawable.ic_transfer, MainAction.ACTION_TRANSFER_AGENT_AIRTIME_LIST));
		_mainActionList.add(new MainAction(getString(R.string.mainActionRequestAirtime), R.drawable.ic_topup, MainAction.ACTION_REQUEST_AIRTIME));
		_mainActionList.add(new MainAction(getString(R.string.mobileTopupMyPrepaid), R.drawable.ic_mobile_topup, MainAction.ACTION_MOBILE_TOPUP_MY_PREPAID_LIST));


		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);
		
		// Company
		getCompany();
	}

	/**
	 * With a pending count above zero the icon is shown; with 0 (or less) it is hidden. Nothing
	 * happens if the menu has not been created yet.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (_notificationAlertMenu != null)
		{
			if (Prefs.getNotiPendCount(this) > 0)
			{
				_notificationAlertMenu.setVisible(true);
			}
			else {
				_notificationAlertMenu.setVisible(false);
			}
		}
	}

	// ********************************************************************************************************************************************
	// Common methods
	// ********************************************************************************************************************************************
	public void getCompany()
	{
		// No fetch is tried when CaUid is null or empty. With no connection of any type, a toast
		// is shown instead and the banner is left as it is.
		String caUid = Prefs.getCaUid(this);
		if (!Util.StringIsNullOrEmpty(caUid))
		{
			if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY))
			{
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			}
			else {
				// A new task instance is needed for each call, because an AsyncTask can be
				// executed only once.
				GetCompanyTask getCompanyTask = new GetCompanyTask();
				getCompanyTask.execute();
			}
		}
	}

	/**
	 * Fields hold tagged lines separated by \r\n, \n or \r. The first line that starts with the
	 * tag yields the rest of that line as the value, and only pic_path1 supplies the banner URI.
	 */
	private void getCompanyShow(Context context, CompanyInfo.Company company)
	{
		String imageUri = "";

		// Parse codes
		String tagName = "";

		// 0: LOGO (parsed, but the result is not shown)
		if (!Util.StringIsNullOrEmpty(company.logo_path))
		{
			tagName = "[t0ImageUri]";
			String[] lines = company.logo_path.split("\r?\n|\r");
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].startsWith(tagName))
				{
					lines[i].substring(tagName.length());
					break;
				}
			}
		}

		// 1: BANNER
		if (!Util.StringIsNullOrEmpty(company.pic_path1))
		{
			tagName = "[n0ImageUri]";
			// Example: pic_path1 "[x]a\n[n0ImageUri]b.png" splits into two lines; the second
			// matches, so imageUri becomes "b.png". If no line matches, imageUri stays empty.
			String[] lines = company.pic_path1.split("\r?\n|\r");
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].startsWith(tagName))
				{
					imageUri = lines[i].substring(tagName.length());
					break;
				}
			}
		}

		// Show
		ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
		// The URI is passed on even when empty; getCompanyImageShow decides how to fill the view.
		getCompanyImageShow(imageUri, mainImageView);
	}

	/**
	 * Fills the view from the first source that has the image: memory cache, then disc cache, then
	 * a load through ImageLoader. ImageLoader must already be initialised, since its caches are
	 * read directly.
	 */
	private void getCompanyImageShow(String imageUri, ImageView imageView)
	{
		// Updating ImageView content
		if (!Util.StringIsNullOrEmpty(imageUri))
		{
			// From Cached

			// 1. Check Memory Cache
			List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
			if (imageMemCache != null && !imageMemCache.isEmpty())
			{
				// The memory cache can hold several bitmaps for one URI at different sizes; the
				// first one found is used.
				Bitmap imageBitmap = imageMemCache.get(0);
				imageView.setImageBitmap(imageBitmap);
			}
			else {
				// 2. Check Disc Cache
				File cachedFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());

				if (cachedFile != null && cachedFile.exists())
				{
					// Decoded at full size on the calling thread, which here is the UI thread.
					Bitmap imageBitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
					imageView.setImageBitmap(imageBitmap);
				}
				else {
					// 3. From Network / External
					ImageLoader.getInstance().displayImage(imageUri, imageView);
				}
			}
		}
		else {
			// An empty URI skips both cache lookups and goes straight to displayImage.
			ImageLoader.getInstance().displayImage(imageUri, imageView);
		}
	}

	// ********************************************************************************************************************************************
	// List View
	// ********************************************************************************************************************************************
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = null;

		// Validation
		String userUid = Prefs.getUserUid(this);
		// Every action needs a stored user uid; without one, no screen opens.
		if (Util.StringIsNullOrEmpty(userUid))
		{
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
			return;
		}

		// position maps straight into _mainActionList, because the adapter is built on this same
		// list.
		MainAction mainAction = _mainActionList.get(position);
		switch (mainAction.getType()) {
		case MainAction.ACTION_MOBILE_TOP_UP:
			intent = new Intent(this, TelcoListActivity.class);
			startActivity(intent);
			break;
		case MainAction.ACTION_TRANSFER_AGENT_AIRTIME_LIST:
			intent = new Intent(this, SponsorAgentListActivity.class);
			startActivity(intent);
			break;
		case MainAction.ACTION_REQUEST_AIRTIME:
			intent = new Intent(this, RequestAirtimeActivity.class);
			startActivity(intent);
			break;
		case MainAction.ACTION_MOBILE_TOPUP_MY_PREPAID_LIST:
			intent = new Intent(this, PackageListActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Backed by _mainActionList; each row shows that action's label and icon resource.
	 */
	class MainActionListAdapter extends ArrayAdapter<MainAction>
	{

		MainActionListAdapter()
		{
			super(AirtimeMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Parent
			MainAction mainAction = _mainActionList.get(position);
			LayoutInflater inflater = getLayoutInflater();
			// Passing false keeps the row detached so the ListView can add it itself; parent only
			// supplies layout parameters.
			View view = inflater.inflate(R.layout.remittance_main_action_list_item, parent, false);

			// Controls
			TextView labelTextView = (TextView) view.findViewById(R.id.labelTextView);
			labelTextView.setText(mainAction.getLabel());

			ImageView mainIconImageView = (ImageView) view.findViewById(R.id.mainIconImageView);
			mainIconImageView.setImageResource(mainAction.getImageResId());

			return view;
		}
	}

	// ********************************************************************************************************************************************
	// Action bar
	// ********************************************************************************************************************************************
	private void setEnabled(Boolean value)
	{
		// Only the flag changes. onOptionsItemSelected reads it, and while it is false every menu
		// selection is consumed without acting.
		_actionBarEnabled = value;


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.main_actionbar, menu);
		// Kept so that onResume can later show or hide this icon.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);		

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// While the company fetch runs, the flag is false, so handled stays true and the selection
		// is swallowed: Home does not close the screen and no menu screen opens.
		if (_actionBarEnabled)
		{
			Intent intent = null;

			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.notificationAlertMenu:
				intent = new Intent(this, NotificationListActivity.class);
				startActivity(intent);
				break;
			case R.id.prefsMenu:
				intent = new Intent(this, PrefsActivity.class);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
			}

			if (!handled)
			{
				// Items not matched above go to the superclass, and its result is returned.
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	// ********************************************************************************************************************************************
	// Background tasks
	// ********************************************************************************************************************************************
	private class GetCompanyTask extends AsyncTask<String, Integer, List<CompanyInfo.Company>>
	{
		// Variable(s)
		private Exception _exception = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// UI
			setEnabled(false);
			_searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CompanyInfo.Company> doInBackground(String... params)
		{
			List<CompanyInfo.Company> companyList = null;

			try
			{
				// Runs off the UI thread. Any exception is stored in _exception rather than
				// thrown, so companyList stays null and onPostExecute can report the error on the
				// UI thread.
				CompanyBLL companyBLL = new CompanyBLL(AirtimeMainActivity.this);
				companyList = companyBLL.getCompany();
			} catch (Exception exception) {
				_exception = exception;
			}

			return companyList;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses)
		{
			super.onProgressUpdate(progresses);

		}

		@Override
		protected void onPostExecute(List<CompanyInfo.Company> result)
		{
			// UI
			setEnabled(true);
			// Runs for every outcome, so menu handling is restored and the spinner hidden even
			// after an error.
			_searchProgressBar.setVisibility(View.INVISIBLE);

			// Show
			Context context = AirtimeMainActivity.this;
			// Checks run in order: a stored exception outranks cancellation, then a null list,
			// then an empty one. For example, a fetch that threw reports only the exception.
			if (_exception != null)
			{
				Common.handleException(context, _exception);
			}
			else if (isCancelled())
			{
				Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
			}
			else if (result == null)
			{
				Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
			}
			else if (result.size() <= 0)
			{
				Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
			}
			else {
				// The whole non-empty list is saved to Prefs, but only its first company drives
				// the banner.
				Prefs.setCompanyList(context, result);
				getCompanyShow(context, result.get(0));
			}
		}
	}


}
