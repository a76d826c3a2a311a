/*
 * Shows a single-row list of other services and opens the Indonesia service screen when that row
 * is tapped. A background fetch loads the company list and fills the header image from its first
 * entry. onCreate builds _mainActionList and binds it through MainActionListAdapter, then calls
 * getCompany. getCompany starts GetCompanyTask only when a CA uid is stored and the network is
 * available. While the task runs, action bar handling is switched off and the progress bar is
 * shown. On success the list is saved to Prefs, and getCompanyShow and getCompanyImageShow extract
 * and display the image URI.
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
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class OtherServiceMainActivity extends SherlockListActivity
{
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	protected ProgressBar _searchProgressBar;
	/**
	 * Set to false by GetCompanyTask while it runs. In that state onOptionsItemSelected ignores
	 * every item and still returns true.
	 */
	protected Boolean _actionBarEnabled = true;
	
	/**
	 * Both the adapter and onListItemClick index this list by row position.
	 */
	protected List<MainAction> _mainActionList;
	protected MenuItem _notificationAlertMenu;	
    protected String _userId = "";
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.service_main);
		
		getSupportActionBar().setHomeButtonEnabled(true);	
			
		_mainViewGroup = (RelativeLayout)findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar)findViewById(R.id.searchProgressBar);

		_searchProgressBar.setVisibility(View.INVISIBLE);
		
		// The single row is matched by its type constant in onListItemClick, so adding more rows
		// needs a new case there.
		_mainActionList = new ArrayList<MainAction>();
		_mainActionList.add(new MainAction(getString(R.string.otherServiceIndonesia),			R.drawable.ic_indonesia_flag,		MainAction.ACTION_OTHER_SERVICE_INDONESIA_LIST));
		
		MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
		setListAdapter(mainActionListAdapter);
		// Called after _searchProgressBar is set, because execute runs onPreExecute right away and
		// that step shows the bar.
		getCompany();
    }
				
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if(_notificationAlertMenu != null) 
		{
			// Checked again on each resume, once onCreateOptionsMenu has stored the item.
			if (Prefs.getNotiPendCount(this) > 0) 
				_notificationAlertMenu.setVisible(true);
			else
				_notificationAlertMenu.setVisible(false);
		}
	}
	
  	/**
  	 * With no CA uid it does nothing and shows no message, with no connection it shows a toast,
  	 * and otherwise it runs a new task instance.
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
	 * Only the "[n0ImageUri]" line of pic_path1 decides the header image. If that line is missing
	 * or the field is empty, an empty string is passed on.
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

			lines = company.logo_path.split("\r?\n|\r");
			for (int i=0; i<lines.length; i++)
			{
				if(lines[i].startsWith(tRowProp)) 
				{
					t0ImageUri = lines[i].substring(tRowProp.length());
					break;
				}
			}
		}
		if(!Util.StringIsNullOrEmpty(company.pic_path1))
		{
			n0RowProp = "[n0ImageUri]";
			// Lines split on CRLF, LF or CR, so "x\n[n0ImageUri]p.png" gives n0ImageUri = "p.png".
			lines = company.pic_path1.split("\r?\n|\r");
			for (int i=0; i<lines.length; i++)
			{
				if(lines[i].startsWith(n0RowProp)) 
				{
					n0ImageUri = lines[i].substring(n0RowProp.length());
					// Only the first tagged line is used.
					break;
				}
			}	
		}

		ImageView headImageView = (ImageView)findViewById(R.id.mainImageView);
		getCompanyImageShow(n0ImageUri, headImageView);
	}
	
	/**
	 * Empty URIs go straight to displayImage. Other URIs are looked up in the memory cache, then
	 * in the disc cache, and are downloaded only when both lookups miss.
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
   				// When several cached bitmaps match the URI, the first one is used.
   				imageView.setImageBitmap(bitmaps.get(0));
			}
			else
			{
			   File file = DiscCacheUtil.findInCache(imageUrl, ImageLoader.getInstance().getDiscCache());
	           if (file != null && file.exists())
	           {
	        	   // The file is decoded on the UI thread, and if decoding fails the null result
	        	   // clears the view.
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
    	// The stored uid is checked at click time, and while it is empty a toast replaces
    	// navigation.
    	if(Util.StringIsNullOrEmpty(Prefs.getUserUid(this)))
    	{
    		Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		Intent intent;
    		// The entry is found by position and the screen is chosen by its type.
    		MainAction mainAction = _mainActionList.get(position);			
    		switch (mainAction.getType())
    		{
	    		case MainAction.ACTION_OTHER_SERVICE_INDONESIA_LIST:
	    			intent = new Intent(this, IndonesiaServiceMainActivity.class);
	    			startActivity(intent);
	    			break;
    		}
    	}
    }  

	/**
	 * Only gates action bar handling, so list clicks keep working during the fetch.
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
		// Saved for onResume, which toggles its visibility.
		_notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays true when handling is disabled, so every item counts as consumed.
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
	                returnVal =  super.onOptionsItemSelected(item);
		    }
    	}
	    return returnVal;		    	
	}
				
    class MainActionListAdapter extends ArrayAdapter<MainAction>
    {
    	MainActionListAdapter()
    	{
            // Backed by _mainActionList, with row views built in getView.
            super(OtherServiceMainActivity.this, R.layout.remittance_main_action_list_item, _mainActionList);  
        } 
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent)
    	{
    		MainAction mainAction = _mainActionList.get(position);
    		View view;
    		TextView labelTextView;
    		ImageView iconImageView;
    		
    		view = getLayoutInflater().inflate(R.layout.remittance_main_action_list_item, parent, false);
    		labelTextView = (TextView)view.findViewById(R.id.labelTextView);
    		labelTextView.setText(mainAction.getLabel());

    		iconImageView = (ImageView)view.findViewById(R.id.mainIconImageView);
    		iconImageView.setImageResource(mainAction.getImageResId());				
    		
    		return view;
    	}    		        
    }
    
	/**
	 * Runs CompanyBLL.getCompany off the UI thread and saves any exception for onPostExecute.
	 * Results are checked in order: exception, cancelled, null, empty, then success.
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
  				CompanyBLL bll = new CompanyBLL(OtherServiceMainActivity.this);
  				companyList = bll.getCompany();
  			}
  			catch(Exception e)
  			{
  				// The returned list stays null, but the exception branch comes first in
  				// onPostExecute, so it decides the message.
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
  			// The action bar and progress bar are restored before branching, so they recover after
  			// every outcome.
  			setEnabled(true);
  			_searchProgressBar.setVisibility(View.INVISIBLE);
			
  			Context context = OtherServiceMainActivity.this;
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
  				// The full list is saved to Prefs, but only its first entry drives the header
  				// image.
  				Prefs.setCompanyList(context, result);
  				getCompanyShow(context, result.get(0));
			} 
  		}   		
	}    
}
