/*
 * Shows the bill payment menu: a one-row action list above a company banner image. onCreate fills
 * the action list and binds it through an adapter backed by that list. It then starts a background
 * company fetch when Prefs holds a CaUid and a network is available. The fetch task blocks
 * action-bar handling while it runs, saves the returned companies to Prefs, and hands the first
 * one to the banner parser, which loads the image from memory cache, disc cache or network, in
 * that order. A row click needs a stored user uid before it switches on the row's action type.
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
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class BillPaymentMainActivity extends SherlockListActivity
{
	// state
	protected Boolean _actionBarEnabled = true;
	protected String _userId = "";

	// ui
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	protected ProgressBar _searchProgressBar;
	/**
	 * Null until onCreateOptionsMenu runs, so onResume checks it before use.
	 */
	protected MenuItem _notificationAlertMenu;

	// data
	protected List<MainAction> _mainActionList;

	/**
	 * The list is filled before the adapter wraps it, and the fetch starts only after the progress
	 * bar has been found.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// content view
		setContentView(R.layout.service_main);

		// action bar
		getSupportActionBar().setHomeButtonEnabled(true);

		// controls
		_mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		// Made visible only by GetCompanyTask.onPreExecute.
		_searchProgressBar.setVisibility(View.INVISIBLE);

		// list
		_mainActionList = new ArrayList<MainAction>();
		// The single entry sits at position 0, which is the index onListItemClick reads back.
		_mainActionList.add(new MainAction(getString(R.string.otherServiceMalaysia), R.drawable.ic_malaysia_flag, MainAction.ACTION_OTHER_SERVICE_MALAYSIA_LIST));


		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);

		// Company
		getCompany();
	}

	/**
	 * The icon shows for a pending count above zero and hides otherwise, once the menu exists.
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
		// A null or empty CaUid skips the fetch entirely. With no network of any type, a toast
		// explains why and the banner is not loaded.
		String caUid = Prefs.getCaUid(this);
		if (!Util.StringIsNullOrEmpty(caUid))
		{
			if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY))
			{
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			}
			else {
				// Each call makes a fresh task, because an AsyncTask instance runs only once.
				GetCompanyTask getCompanyTask = new GetCompanyTask();
				getCompanyTask.execute();
			}
		}
	}

	/**
	 * Each field holds lines split on \r\n, \n or \r. The text after the first line beginning with
	 * the tag is the value, and only pic_path1 feeds the shown image.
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
			// Example: "[x]a\n[n0ImageUri]b.png" gives imageUri "b.png". If no line carries the
			// tag, imageUri stays empty.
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
		// Passed on even when empty; the next method picks the source.
		getCompanyImageShow(imageUri, mainImageView);
	}

	/**
	 * Tries memory cache, then disc cache, then a load through ImageLoader, stopping at the first
	 * hit. ImageLoader must already be initialised for its caches to be read.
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
				// Several sizes of one URI may be cached; the first bitmap returned is used.
				Bitmap imageBitmap = imageMemCache.get(0);
				imageView.setImageBitmap(imageBitmap);
			}
			else {
				// 2. Check Disc Cache
				File cachedFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());

				if (cachedFile != null && cachedFile.exists())
				{
					// A full-size synchronous decode on the UI thread.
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
			// An empty URI bypasses both caches.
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
		// A missing user uid stops the click with a toast, before any action type is checked.
		if (Util.StringIsNullOrEmpty(userUid))
		{
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
			return;
		}

		// Valid because the adapter renders this same list in the same order.
		MainAction mainAction = _mainActionList.get(position);
		switch (mainAction.getType()) {
		case MainAction.ACTION_OTHER_SERVICE_INDONESIA_LIST:
			intent = new Intent(this, IndonesiaServiceMainActivity.class);
			startActivity(intent);
			break;
		}
	}

	class MainActionListAdapter extends ArrayAdapter<MainAction>
	{

		MainActionListAdapter()
		{
			super(BillPaymentMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Parent
			MainAction mainAction = _mainActionList.get(position);
			LayoutInflater inflater = getLayoutInflater();
			// Passing false leaves attaching to the ListView; parent only gives layout parameters.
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
		// Nothing but the flag changes; while it is false, onOptionsItemSelected swallows every
		// item.
		_actionBarEnabled = value;


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.main_actionbar, menu);
		// Saved for later visibility toggling in onResume.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);		

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// When disabled, handled stays true, so the item counts as consumed without any action.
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
				// Unmatched items fall through to the superclass result.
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
				// Exceptions are captured rather than thrown, so the UI-thread callback can report
				// them and the list stays null.
				CompanyBLL companyBLL = new CompanyBLL(BillPaymentMainActivity.this);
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
			// Runs for every outcome, so the screen never stays blocked after a fetch.
			_searchProgressBar.setVisibility(View.INVISIBLE);

			// Show
			Context context = BillPaymentMainActivity.this;
			// Order of checks: exception, then cancellation, then null, then empty; only a
			// non-empty list reaches the banner.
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
				// The full list goes to Prefs; only the first company is shown.
				Prefs.setCompanyList(context, result);
				getCompanyShow(context, result.get(0));
			}
		}
	}


}
