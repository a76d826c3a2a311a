/*
 * Builds the app's home screen. On creation it reads stored preferences and sends the user to a
 * login screen when the company uid is empty or the stored app version differs from the running
 * one, or to a phone login when the user phone or uid is missing. Otherwise it fills a list of
 * MainAction entries, shows them through MainActionListAdapter, and onListItemClick maps each
 * entry's type to the screen it opens. GetCompanyTask then fetches company records off the UI
 * thread, saves them to preferences and shows the first company's picture. _actionBarEnabled is
 * cleared while that fetch runs, and onOptionsItemSelected ignores action bar taps until it is set
 * again.
 */
package my.com.quavero.vsp.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

import com.actionbarsherlock.app.ActionBar;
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
import my.com.quavero.vsp.android.ui.armaster.CreditLogListActivity;
import my.com.quavero.vsp.android.ui.armaster.RegisterAgentActivity;
import my.com.quavero.vsp.android.ui.armaster.SearchKycListActivity;
import my.com.quavero.vsp.android.ui.armaster.SearchTransactionDateActivity;
import my.com.quavero.vsp.android.ui.armaster.SponsorAgentListActivity;
import my.com.quavero.vsp.android.ui.armaster.Sponsoring1Activity;
import my.com.quavero.vsp.android.ui.armaster.TransferAgentActivity;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.currency.ExchangeRateListActivity;
import my.com.quavero.vsp.android.ui.kyc.RegisterKYCNew1Activity;
import my.com.quavero.vsp.android.ui.logistic.ComingSoonActivity;
import my.com.quavero.vsp.android.ui.logistic.RegisterLogistic1Activity;
import my.com.quavero.vsp.android.ui.member.CardHolderListActivity;
import my.com.quavero.vsp.android.ui.member.GeneralRegisterActivity;
import my.com.quavero.vsp.android.ui.member.OCRActivity;
import my.com.quavero.vsp.android.ui.member.RegisterCardHolderActivity;
import my.com.quavero.vsp.android.ui.member.TopUpCardHolderActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.RequestAirtimeActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.SearchAirtimeLogDateActivity;
import my.com.quavero.vsp.android.ui.mobiletopup.TelcoListActivity;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class MainActivity extends SherlockListActivity {

	/**
	 * Gate read by onOptionsItemSelected. GetCompanyTask.onPreExecute sets it false and
	 * onPostExecute sets it true again, so action bar items do nothing while the company fetch is
	 * running.
	 */
	protected Boolean _actionBarEnabled = true;
	protected String _userId = "";
	/**
	 * Home entries in display order. The adapter and onListItemClick both index this list by row
	 * position, so a row opens the entry it shows only while the list and the adapter's data stay
	 * the same.
	 */
	protected List<MainAction> _mainActionList;
	protected RelativeLayout _mainViewGroup;
	protected LinearLayout _menuViewGroup;
	protected ProgressBar _searchProgressBar;
	/**
	 * Notification badge item. It stays null until onCreateOptionsMenu runs, which can happen
	 * after the first onResume, hence the null check there.
	 */
	protected MenuItem _notificationAlertMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No company account yet or the app was updated: go back to the login screen
        if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) ||
                !Prefs.getAppVersionName(this).equals(Common.getAppVersionName(this))) {

			// Only a missing company uid clears the saved user phone and uid. A version mismatch
			// with a uid present keeps them.
			if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
				Prefs.setUserPhone(this, "");
				Prefs.setUserUid(this, "");
			}

			// With CLEAR_TOP, any activities above an existing LoginActivity in the task are
			// removed, so the user lands on a single login screen.
			Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The refreshLogin extra is added only when a company uid exists, which here means the
			// version mismatch was the trigger. For example, a stored uid with an older stored
			// version name yields refreshLogin true.
			if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this)))
				i.putExtra("refreshLogin", true);

			startActivity(i);
			// finish and return stop the rest of onCreate, so this instance never builds its
			// layout or list.
			finish();
			return;
		} else if (Util.StringIsNullOrEmpty(Prefs.getUserPhone(this)) ||
				Util.StringIsNullOrEmpty(Prefs.getUserUid(this)) ||
				!Prefs.getAppVersionName(this).equals(Common.getAppVersionName(this))) {
			// Reached only when a company uid is present and the versions match. Unlike the branch
			// above, this one does not finish, so onCreate goes on to build the home list after
			// starting the phone login.
			Intent i = new Intent(this, UserLoginByPhoneActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (!Util.StringIsNullOrEmpty(Prefs.getUserPhone(this)) && !Util.StringIsNullOrEmpty(Prefs.getUserUid(this)))
				i.putExtra("refreshLogin", true);

			startActivity(i);
		}

		setContentView(R.layout.main);

		ActionBar actionBar = getSupportActionBar();
		// Makes the home icon tappable; onOptionsItemSelected treats android.R.id.home as
		// finish().
		actionBar.setHomeButtonEnabled(true);

		_mainViewGroup = (RelativeLayout)findViewById(R.id.mainViewGroup);
		_searchProgressBar = (ProgressBar)findViewById(R.id.searchProgressBar);
		// Kept invisible until GetCompanyTask starts a fetch, and hidden again when the fetch
		// completes.
		_searchProgressBar.setVisibility(View.INVISIBLE);

		_mainActionList = new ArrayList<MainAction>();

		// The notification entry is added first, and only when Prefs.getCaRegDevice is true, which
		// shifts the positions of the other rows by one. onListItemClick switches on the entry's
		// type rather than its position, so the shift does not change what each row opens.
		if (Prefs.getCaRegDevice(this)) {
			_mainActionList.add(new MainAction(getString(R.string.mainActionNotificationList), R.drawable.ic_talk, MainAction.ACTION_NOTIFICATION_LIST));
		}
																						  
		_mainActionList.add(new MainAction(getString(R.string.sponsoringTitle), R.drawable.ic_agent_register, MainAction.ACTION_SPONSORING_LIST));
		_mainActionList.add(new MainAction(getString(R.string.remittanceListTitle), R.drawable.ic_send_transaction, MainAction.ACTION_REMITTANCE_LIST));
		_mainActionList.add(new MainAction(getString(R.string.airtimeListTitle), R.drawable.ic_mobile_topup, MainAction.ACTION_AIRTIME_LIST));
		_mainActionList.add(new MainAction(getString(R.string.billPayment), R.drawable.ic_send_transaction, MainAction.ACTION_BILL_PAYMENT));

	    _mainActionList.add(new MainAction(getString(R.string.mainActionViewAirtimeLogList), R.drawable.ic_log, MainAction.ACTION_VIEW_AIRTIME_LOG_LIST));
		_mainActionList.add(new MainAction(getString(R.string.mainActionViewAgentProfile), R.drawable.ic_card_holder_register, MainAction.ACTION_VIEW_AGENT_PROFILE));
	    
    	// The adapter is given _mainActionList itself, so it shows exactly the entries added
    	// above.
    	MainActionListAdapter mainActionListAdapter = new MainActionListAdapter();
    	setListAdapter(mainActionListAdapter); 
    	
    	// The company fetch starts after the list is attached, so the menu is usable while company
    	// data loads.
    	getCompany();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// A pending count above zero shows the badge and zero hides it. The check repeats on each
		// resume, so the badge follows counts changed by other screens.
		if (_notificationAlertMenu != null){
			if (Prefs.getNotiPendCount(this) > 0){
				_notificationAlertMenu.setVisible(true);
			}
			else{
				_notificationAlertMenu.setVisible(false);
			}
			
		}
	}
	
	/**
	 * Does nothing without a stored company uid. With no connection of any kind it shows a toast
	 * and skips the fetch; otherwise it starts a new GetCompanyTask.
	 */
	public void getCompany() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
			if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY)) {
				Toast.makeText(this, R.string.companyNoConnection, Toast.LENGTH_LONG).show();
			} else {
		    	GetCompanyTask getCompanyTask = new GetCompanyTask();
		    	getCompanyTask.execute();
			}
		}
	}
	
    /**
     * Both path fields hold several lines, each starting with a bracketed tag. The line tagged
     * [n0ImageUri] in pic_path1 supplies the picture. For example, "[x]a\n[n0ImageUri]img/p.jpg"
     * gives "img/p.jpg".
     */
    private void getCompanyShow(Context context, CompanyInfo.Company company){

	    if(!Util.StringIsNullOrEmpty(company.logo_path)) {
            String prefixText = "[t0ImageUri]";
            // The split pattern accepts \r\n, \n or lone \r line endings.
            String[] lines = company.logo_path.split("\r?\n|\r");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith(prefixText)) {
                    String imageUri = lines[i].substring(prefixText.length());
                    
                    break;
                }
            }
	    }
	    
        // Stays empty when pic_path1 is empty or has no tagged line. When several lines carry the
        // tag, the first one wins because of the break.
        String showImageUri="";
        if(!Util.StringIsNullOrEmpty(company.pic_path1)) {
            String prefixText = "[n0ImageUri]";
            String[] lines = company.pic_path1.split("\r?\n|\r");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith(prefixText)) {
                    showImageUri = lines[i].substring(prefixText.length());
                    break;
                }
            }
        }
        ImageView mainImageView=(ImageView)findViewById(R.id.mainImageView);
        getCompanyImageShow(showImageUri, mainImageView);
    }
    
    /**
     * Looks for the image in the loader's memory cache first, then its disk cache, and falls back
     * to a full displayImage load, so a cached picture appears without waiting on the loader.
     */
    private void getCompanyImageShow(String imageUri, ImageView imageView){
        // An empty uri goes straight to displayImage, leaving the view's image to the loader.
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageUri, imageView);
        } else {
        	List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
	        if (imageMemCache != null && !imageMemCache.isEmpty()) {
	        	// The memory cache can hold one bitmap per size variant of the same uri. The first
	        	// one found is used.
	        	Bitmap imageBitmap = imageMemCache.get(0);
	        	imageView.setImageBitmap(imageBitmap);
	    	} else {
	            File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
	            if (imageFile != null && imageFile.exists()) {
	            	// A disk hit is decoded directly from the cached file into a bitmap, without
	            	// going through the loader's display pipeline.
	            	Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
	            	imageView.setImageBitmap(imageBitmap);
	            } else {
	                ImageLoader imageLoader = ImageLoader.getInstance();
	                imageLoader.displayImage(imageUri, imageView);
	            }
	       }
        }
    }

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// No entry opens without a stored user uid; a toast is shown instead and the tap is
		// otherwise ignored.
		if (Util.StringIsNullOrEmpty(Prefs.getUserUid(this))) {
			Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
		} else {
		    // The position comes from the same list the adapter renders, so it indexes the tapped
		    // entry.
		    MainAction action = _mainActionList.get(position);
		    switch (action.getType()) {
		    case MainAction.ACTION_AGENT_REGISTRATION_LIST:
		    	Intent registerAgentIntent = new Intent(this, RegisterAgentActivity.class);
		    	startActivity(registerAgentIntent);
		    	break;
		    case MainAction.ACTION_CARD_HOLDER_REGISTRATION_LIST:
		    	Intent registerCardHolderIntent = new Intent(this, RegisterCardHolderActivity.class);
		    	startActivity(registerCardHolderIntent);
		    	break;
		    case MainAction.ACTION_VIEW_CARD_HOLDER_LIST:
		    	Intent cardHolderListIntent = new Intent(this, CardHolderListActivity.class);
		    	startActivity(cardHolderListIntent);
		    	break;
		    case MainAction.ACTION_TOP_UP_CARD_HOLDER_LIST:
		    	Intent topUpCardHolderIntent = new Intent(this, TopUpCardHolderActivity.class);
		    	startActivity(topUpCardHolderIntent);
		    	break;
		    case MainAction.ACTION_TRANSFER_AGENT_LIST:
		    	Intent transferAgentIntent = new Intent(this, TransferAgentActivity.class);
		    	startActivity(transferAgentIntent);
		    	break;
		    case MainAction.ACTION_VIEW_CREDIT_LOG_LIST:
		    	Intent viewCreditLog = new Intent(this, CreditLogListActivity.class);
		    	startActivity(viewCreditLog);
		    	break;
		    case MainAction.ACTION_VIEW_EXCHANGE_RATE_LIST:
		    	Intent exchangeRate = new Intent(this, ExchangeRateListActivity.class);
		    	startActivity(exchangeRate);
		    	break;
		    case MainAction.ACTION_NOTIFICATION_LIST:
		    	Intent notificationList = new Intent(this, NotificationListActivity.class);
		    	startActivity(notificationList);
		    	break;
		    case MainAction.ACTION_KYC_REGISTRATION_LIST:
		    	Intent kyc = new Intent(this, RegisterKYCNew1Activity.class);
		    	startActivity(kyc);
		    	break;
		    case MainAction.ACTION_OCR_LIST:
		    	Intent ocr = new Intent(this, OCRActivity.class);
		    	startActivity(ocr);
		    	break;
		    	
		    // Despite its name, this type opens the KYC search list.
		    case MainAction.ACTION_SEND_TRANSACTION:
		    	Intent kyc_list = new Intent(this, SearchKycListActivity.class);
		    	startActivity(kyc_list);
		    	break;
		    case MainAction.ACTION_VIEW_SEND_TRANSACTION_LIST:
		    	Intent search = new Intent(this, SearchTransactionDateActivity.class);
		    	startActivity(search);
		    	break;
		    	
		    // This type opens the sponsor agent list.
		    case MainAction.ACTION_TRANSFER_AGENT_AIRTIME_LIST:
		    	Intent sponsorAgent = new Intent(this, SponsorAgentListActivity.class);
		    	startActivity(sponsorAgent);
		    	break;
		    	
		    case MainAction.ACTION_GENERAL_REGISTRATION:
		    	Intent generalRegister = new Intent(this, GeneralRegisterActivity.class);
		    	startActivity(generalRegister);
		    	break;
		    	case MainAction.ACTION_AIRTIME_LIST:
		    		Intent airtime = new Intent(this, AirtimeMainActivity.class);
		    		startActivity(airtime);
		    		break;
		    		
		    	case MainAction.ACTION_REMITTANCE_LIST:
		    		Intent remittance = new Intent(this, RemittanceMainActivity.class);
		    		startActivity(remittance);
		    		break;
		    	
		    	case MainAction.ACTION_BILL_PAYMENT:
		    		Intent billPayment = new Intent(this, BillPaymentMainActivity.class);
		    		startActivity(billPayment);
		    		break;
		    		
		    	case MainAction.ACTION_REQUEST_AIRTIME:
		    		Intent requestAirtime = new Intent(this, RequestAirtimeActivity.class);
		    		startActivity(requestAirtime);
		    		break;
		    		
		    	case MainAction.ACTION_VIEW_AIRTIME_LOG_LIST:
		    		Intent airtimeLog = new Intent(this, SearchAirtimeLogDateActivity.class);
		    		startActivity(airtimeLog);
		    		break;
		    		
		    	case MainAction.ACTION_MOBILE_TOP_UP:
		    		Intent telcoList = new Intent(this, TelcoListActivity.class);
		    		startActivity(telcoList);
		    		break;
					
		    	case MainAction.ACTION_VIEW_AGENT_PROFILE:
					Intent account = new Intent(this, MyAccountMainActivity.class);
			    	startActivity(account);
			    	
					break;
					
		    	case MainAction.ACTION_SPONSORING_LIST:
		    		Intent agentSponsoring = new Intent(this, Sponsoring1Activity.class);
		    		//set agentSponsoring Extras
		       	 	agentSponsoring.putExtra("registerNow", "");
		    		startActivity(agentSponsoring);
		    		break;
		    		
		    	case MainAction.ACTION_TERM_CONDITION:
					// Opens the terms page in whatever app handles ACTION_VIEW for that web
					// address, usually a browser.
					String url = "https://web.example/website/app/legal/terms";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
		    		break;
					
				case MainAction.ACTION_RATE:
					String url2 = "https://web.example/website/app/help/rates";
					Intent rates = new Intent(Intent.ACTION_VIEW);
					rates.setData(Uri.parse(url2));
					startActivity(rates);
				
					break;
						
					// These three logistic types fall through to one shared placeholder screen.
					case MainAction.ACTION_SEND_PARCEL:
					case MainAction.ACTION_TRACK_PARCEL:
					case MainAction.ACTION_TRANSACTION_HISTORY:
						Intent logistic = new Intent(this, ComingSoonActivity.class);
			    	    startActivity(logistic);
						break;
						
					case MainAction.ACTION_LOGISTIC_APPLICATION:
						Intent addLogistic = new Intent(this, RegisterLogistic1Activity.class);
			    	    startActivity(addLogistic);
						break;

		    }
	    }
	}
	
	private void setEnabled(Boolean enabled) {
		_actionBarEnabled = enabled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the action bar menu and keeps the badge item so onResume can toggle its
        // visibility later.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main_actionbar, menu);
        _notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
        
        // Returning true makes the menu display.
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// While the gate is false, every item, home included, returns true without acting.
		if (_actionBarEnabled) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.notificationAlertMenu:
				Intent notificationAlert = new Intent(this, NotificationListActivity.class);
				startActivity(notificationAlert);
				break;
				
			case R.id.prefsMenu:
				Intent prefsIntent = new Intent(this, PrefsActivity.class);
				startActivity(prefsIntent);
				break;
				
			default:
				// Ids not handled here go to the superclass, and its result is returned.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Fetches the company list on a background thread. Any exception is stored in _exception
	 * instead of being thrown, so onPostExecute can report it on the UI thread. Outcomes are
	 * checked in order: exception, cancellation, null result, empty list, data.
	 */
	private class GetCompanyTask extends AsyncTask<String, Integer, List<CompanyInfo.Company>> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two one after
		 * the other.
		 */
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setEnabled(false);
			_searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CompanyInfo.Company> doInBackground(String... params) {
			List<CompanyInfo.Company> companyList = null;

			try {
				// Built with the activity as context, so the request runs on behalf of this
				// screen.
				CompanyBLL companyBLL = new CompanyBLL(MainActivity.this);
				companyList = companyBLL.getCompany();
			} catch (Exception ex) {
				_exception = ex;
			}

			return companyList;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<CompanyInfo.Company> result) {
			// The UI is restored before the result is checked, so every outcome re-enables the
			// action bar and hides the progress bar.
			setEnabled(true);
			_searchProgressBar.setVisibility(View.INVISIBLE);

			Context context = MainActivity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else if (isCancelled()) {
				Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
			} else {
				// An empty list gets its own message, distinct from a null result.
				if (result.size() <= 0) {
					Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
				} else {
					// The whole list is saved to preferences, but only the first company's picture
					// is shown.
					Prefs.setCompanyList(context, result);
					getCompanyShow(context, result.get(0));
				}
			}
		}
	}
	
   /**
    * Renders each MainAction as a row with its label and icon, taken from the shared
    * _mainActionList.
    */
   class MainActionListAdapter extends ArrayAdapter<MainAction> {

		MainActionListAdapter() {
			// Passing _mainActionList makes the adapter's count equal the number of home entries.
			super(MainActivity.this, R.layout.main_action_list_item, _mainActionList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the entry directly from _mainActionList, which is the same list the adapter
			// was built on.
			MainAction mainAction = _mainActionList.get(position);
			// Inflated with the parent but not attached (false), so the list view can add the row
			// itself.
			View mainActionListItem = getLayoutInflater().inflate(R.layout.main_action_list_item, parent, false);

			// label
			TextView labelTextView = (TextView) mainActionListItem.findViewById(R.id.labelTextView);
			labelTextView.setText(mainAction.getLabel());

			// icon
			ImageView mainIconImageView = (ImageView) mainActionListItem.findViewById(R.id.mainIconImageView);
			mainIconImageView.setImageResource(mainAction.getImageResId());

			return mainActionListItem;
		}
	}

}
