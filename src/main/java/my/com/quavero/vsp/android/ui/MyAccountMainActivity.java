/*
 * Shows a fixed list of eight account actions and opens the matching screen for each tapped row,
 * while a background fetch loads the company list and shows a header image taken from its first
 * entry. onCreate builds _mainActionList, binds it through MainActionListAdapter, then calls
 * getCompany, which starts GetCompanyTask only when a CA uid is stored and the network is up.
 * While the task runs, the progress bar is shown and action bar handling is switched off through
 * setEnabled. On success the list is saved to Prefs and its first company goes to getCompanyShow,
 * which extracts an image URI and passes it to getCompanyImageShow.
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
import my.com.quavero.vsp.android.info.company.CompanyInfo.Company;
import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.preferences.PrefsActivity;
import my.com.quavero.vsp.android.ui.armaster.AgentAddPhotoActivity;
import my.com.quavero.vsp.android.ui.armaster.AgentProfile1Activity;
import my.com.quavero.vsp.android.ui.armaster.ChangeMobileTopUpPinActivity;
import my.com.quavero.vsp.android.ui.armaster.ChangePasswordActivity;
import my.com.quavero.vsp.android.ui.armaster.DefineTelcoCommActivity;
import my.com.quavero.vsp.android.ui.armaster.SetAirtimeMarkupMarginActivity;
import my.com.quavero.vsp.android.ui.armaster.SetMobileInfoActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class MyAccountMainActivity extends SherlockListActivity
{
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	protected ProgressBar _searchProgressBar;
	/**
	 * Set to false by GetCompanyTask while it runs. While false, onOptionsItemSelected ignores
	 * every item, home included, and still reports it as handled.
	 */
	protected Boolean _actionBarEnabled = true;
	protected ImageView _mainImageView;
	
	/**
	 * Rows appear in the order they are added in onCreate, and the adapter and onListItemClick
	 * both index this list by position.
	 */
	protected List<MainAction> _mainActionList;
	/**
	 * Stays null until onCreateOptionsMenu stores the item, which is why onResume checks it before
	 * use.
	 */
	protected MenuItem _notificationAlertMenu;	
    /**
     * Read once in onCreate. The list clicks and the "dbcode" extra read the stored uid instead.
     */
    protected String _userId = "";
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);	    	
		setContentView(R.layout.remittance_main);
		
		_userId = Prefs.getUserUid(this);
		getSupportActionBar().setHomeButtonEnabled(true);	
			
		_mainViewGroup = (RelativeLayout)findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar)findViewById(R.id.searchProgressBar);
		_mainImageView = (ImageView)findViewById(R.id.mainImageView);

		_searchProgressBar.setVisibility(View.INVISIBLE);
		
		// Clicks pick a screen by each entry's type constant, not by its position, so reordering
		// these adds changes only the display order. All eight rows share one icon.
		_mainActionList = new ArrayList<MainAction>();
		_mainActionList.add(new MainAction(getString(R.string.profile),						R.drawable.ic_card_holder_register,		MainAction.ACTION_PROFILE));
		_mainActionList.add(new MainAction(getString(R.string.passportPhoto),				R.drawable.ic_card_holder_register,		MainAction.ACTION_PASSPORT_PHOTO));		
		_mainActionList.add(new MainAction(getString(R.string.setMobileInfo),				R.drawable.ic_card_holder_register,		MainAction.ACTION_SET_MOBILE_INFO));		
		_mainActionList.add(new MainAction(getString(R.string.setTrxPin),					R.drawable.ic_card_holder_register,		MainAction.ACTION_SET_TRX_PIN));
		_mainActionList.add(new MainAction(getString(R.string.setPassword),					R.drawable.ic_card_holder_register,		MainAction.ACTION_SET_PASSWORD));
		_mainActionList.add(new MainAction(getString(R.string.setPayMode),					R.drawable.ic_card_holder_register,		MainAction.ACTION_SET_PAY_MODE));		
		_mainActionList.add(new MainAction(getString(R.string.viewMyTelcoCommission),		R.drawable.ic_card_holder_register,		MainAction.ACTION_VIEW_TELCO_COMMISSION));
		_mainActionList.add(new MainAction(getString(R.string.setAirtimeMarkupMargin),		R.drawable.ic_card_holder_register,		MainAction.ACTION_SET_AIRTIME_MARKUP_MARGIN));
						
		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);
		// Called after _searchProgressBar is looked up, because execute runs onPreExecute at once
		// on this thread and that step makes the bar visible.
		getCompany();
    }
				
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if(_notificationAlertMenu != null) 
		{
			// Checked again on every resume, so the item hides once the stored pending count is
			// back to zero.
			if (Prefs.getNotiPendCount(this) > 0) 
				_notificationAlertMenu.setVisible(true);
			else
				_notificationAlertMenu.setVisible(false);
		}
	}
	
  	/**
  	 * Has three outcomes: with no CA uid it does nothing and shows no message, with no connection
  	 * it shows a toast, and otherwise it starts a new GetCompanyTask. A new instance is needed for
  	 * each call because an AsyncTask runs only once.
  	 */
  	public void getCompany()
  	{		
		if(Util.StringIsNullOrEmpty(Prefs.getCaUid(this)))
		{
		}		
		else
		{
			if(!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY))
			{
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			}
			else
			{
				GetCompanyTask getCompanyTask = new GetCompanyTask();
				getCompanyTask.execute();
			}
		}
  	}
  	
	/**
	 * Each field is split into lines, and the text after the tag on the first matching line is
	 * kept. Only the n0 value from pic_path1 reaches the screen. When a field is empty or has no
	 * tagged line, n0ImageUri stays "" and that empty string is what gets passed on.
	 */
	private void getCompanyShow(Context context, Company company)
	{		
		String tRowProp, t0ImageUri = "";
		String n0RowProp, n0ImageUri = "";
		String[] lines;
			
		// Image URIs are stored as tagged lines, e.g. "[n0ImageUri]<uri>"
		if(!Util.StringIsNullOrEmpty(company.logo_path))
		{
			tRowProp = "[t0ImageUri]";

			// The pattern splits on CRLF, LF or a lone CR, so "a\r\n[t0ImageUri]b" yields ["a",
			// "[t0ImageUri]b"] and t0ImageUri becomes "b".
			lines = company.logo_path.split("\r?\n|\r");
			for (int i=0; i<lines.length; i++)
			{
				if(lines[i].startsWith(tRowProp)) 
				{
					t0ImageUri = lines[i].substring(tRowProp.length());
					// The first matching line wins, and any later line with the same tag is
					// ignored.
					break;
				}
			}
		}
		if(!Util.StringIsNullOrEmpty(company.pic_path1))
		{
			n0RowProp = "[n0ImageUri]";
			lines = company.pic_path1.split("\r?\n|\r");
			for (int i=0; i<lines.length; i++)
			{
				if(lines[i].startsWith(n0RowProp)) 
				{
					n0ImageUri = lines[i].substring(n0RowProp.length());
					break;
				}
			}	
		}

		ImageView mainImageView = (ImageView)findViewById(R.id.mainImageView);
		getCompanyImageShow(n0ImageUri, mainImageView);
	}
	
	/**
	 * A null or empty URI goes straight to ImageLoader.displayImage. Any other URI is tried in the
	 * memory cache, then in the disc cache, and only then handed to displayImage, which loads it
	 * asynchronously.
	 */
	private void getCompanyImageShow(String imageUrl, ImageView imageView)
	{
		if(Util.StringIsNullOrEmpty(imageUrl))
		{
			ImageLoader.getInstance().displayImage(imageUrl, imageView);
		}
		else
		{
			List<Bitmap> bitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance().getMemoryCache());
			if (bitmaps != null && !bitmaps.isEmpty())
			{
   				// The memory cache can hold several bitmaps for one URI, and the first one found
   				// is used.
   				imageView.setImageBitmap(bitmaps.get(0));
			}
			else
			{
			   File file = DiscCacheUtil.findInCache(imageUrl, ImageLoader.getInstance().getDiscCache());
	           if (file != null && file.exists())
	           {
	        	   // Decoding happens on the UI thread. If the file cannot be decoded, decodeFile
	        	   // returns null and the view is cleared.
	        	   Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());	  
                   imageView.setImageBitmap(bitmap);
	           }
	           else
	           {
	        		ImageLoader.getInstance().displayImage(imageUrl, imageView);
	           }
			}
		}
	}
			
    @Override
    public void onListItemClick (ListView l, View v, int position, long id)
    {
    	// The uid is read from Prefs at click time rather than from _userId. While it is empty, no
    	// row opens anything.
    	if(Util.StringIsNullOrEmpty(Prefs.getUserUid(this)))
    	{
    		Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		Intent intent;
    		// Position maps directly onto _mainActionList because the adapter is backed by this
    		// same list.
    		MainAction mainAction = _mainActionList.get(position);			
    		switch (mainAction.getType())
    		{
	    		case MainAction.ACTION_PROFILE:
	    			intent = new Intent(this, AgentProfile1Activity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_PASSPORT_PHOTO:
	    			intent = new Intent(this, AgentAddPhotoActivity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_SET_MOBILE_INFO:
	    			intent = new Intent(this, SetMobileInfoActivity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_SET_TRX_PIN:
	    			intent = new Intent(this, ChangeMobileTopUpPinActivity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_SET_PASSWORD:
	    			intent = new Intent(this, ChangePasswordActivity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_SET_PAY_MODE:
	    			intent = new Intent(this, PayModeMainActivity.class);
	    			startActivity(intent);
	    			break;
	    		case MainAction.ACTION_VIEW_TELCO_COMMISSION:
	        		intent = new Intent(this, DefineTelcoCommActivity.class);
	        		// Only this screen receives an extra, and it carries the user uid under
	        		// "dbcode".
	        		intent.putExtra("dbcode", Prefs.getUserUid(this));
	        		startActivity(intent);
	   				break;
	    		case MainAction.ACTION_SET_AIRTIME_MARKUP_MARGIN:
	    			intent = new Intent(this, SetAirtimeMarkupMarginActivity.class);
	    			startActivity(intent);
	    			break;
    		}
    	}
    }  

	/**
	 * Changes only the action bar flag, so list rows can still be clicked while the company fetch
	 * runs.
	 */
	private void setEnabled(Boolean enabled)
	{
		_actionBarEnabled = enabled;
	}
	   					
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_actionbar, menu);
		// Kept so that onResume can show or hide this item later.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Starts as true so that, while handling is disabled, each item counts as handled and
		// nothing else processes it.
		boolean returnVal = true;
		
		if (_actionBarEnabled) 
    	{
		    switch (item.getItemId()) 
		    {
	        	case android.R.id.home:
	                finish();
	                break;
	                
	            case R.id.notificationAlertMenu:        	
	        		Intent intent = new Intent(this, NotificationListActivity.class);
	                startActivity(intent);
	        		break;	       	
	        		
	            case R.id.prefsMenu:
	        		Intent intentPref = new Intent(this, PrefsActivity.class);
	        		startActivity(intentPref);
	        		break;
		            
	            default:
	                // Any item not listed above falls through to the superclass, whose result is
	                // returned.
	                returnVal =  super.onOptionsItemSelected(item);
		    }
    	}
	    return returnVal;		    	
	}
				
    class MainActionListAdapter extends ArrayAdapter<MainAction>
    {
    	MainActionListAdapter()
    	{
            // The adapter is backed by _mainActionList itself, so its count and its items follow
            // that list.
            super(MyAccountMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);  
        } 
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent)
    	{
    		MainAction mainAction = _mainActionList.get(position);
    		View view;
    		TextView labelTextView;
    		ImageView iconImageView;
    		
    		// Each call inflates a new row and fills its label and icon from the entry at this
    		// position.
    		view = getLayoutInflater().inflate(R.layout.remittance_main_action_list_item, parent, false);
    		labelTextView = (TextView)view.findViewById(R.id.labelTextView);
    		labelTextView.setText(mainAction.getLabel());

    		iconImageView = (ImageView)view.findViewById(R.id.mainIconImageView);
    		iconImageView.setImageResource(mainAction.getImageResId());				
    		
    		return view;
    	}    		        
    }
    
	/**
	 * The params and the progress values are never used. A failure in the background is kept in
	 * _exception because doInBackground cannot touch the UI. onPostExecute then checks the
	 * outcomes in a fixed order: exception, cancelled, null, empty, and finally success.
	 */
	private class GetCompanyTask extends AsyncTask<String, Integer, List<Company>> 
	{
		private Exception _exception = null;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

			setEnabled(false);
			_searchProgressBar.setVisibility(View.VISIBLE);			
		}
		
  		@Override
		protected List<Company> doInBackground(String... params) 
		{
  			List<Company> companyList = null;
  			try
  			{
  				CompanyBLL bll = new CompanyBLL(MyAccountMainActivity.this);
  				companyList = bll.getCompany();
  			}
  			catch(Exception e)
  			{
  				// The result stays null in this case. Because _exception is checked first in
  				// onPostExecute, the error goes to Common.handleException instead of showing the
  				// null-result toast.
  				_exception = e;
  			}
			return companyList;
		}
  		
		@Override
  		protected void onProgressUpdate(Integer... progress) 
		{
  			super.onProgressUpdate(progress);	  				  					  			
  		}

		@Override
  		protected void onPostExecute(final List<Company> result) 
  		{
  			// These are restored before any branching, so every outcome turns action bar handling
  			// back on and hides the bar.
  			setEnabled(true);
  			_searchProgressBar.setVisibility(View.INVISIBLE);
			
  			Context context = MyAccountMainActivity.this;
			if(_exception != null)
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
  			else
  			{
  				// The whole list is saved, but only its first company is shown.
  				Prefs.setCompanyList(context, result);
  				getCompanyShow(context, result.get(0));
			} 
  		}   		
	}    
}
