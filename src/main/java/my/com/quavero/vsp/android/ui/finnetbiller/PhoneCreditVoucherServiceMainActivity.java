/*
 * Service menu screen with one list row, Kartu AS. Tapping it opens PLNPrepaid1Activity with a
 * fixed product code and title, once a user id is stored. On creation it fetches the company list
 * in the background when a CA uid is stored and the network is up. It saves that list to Prefs and
 * shows an image for the first company, taken from a tagged line in that company's pic_path1 text.
 * The notification menu item is stored when the menu is built and shown or hidden on each resume
 * according to the pending notification count.
 */
package my.com.quavero.vsp.android.ui.finnetbiller;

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
import my.com.quavero.vsp.android.ui.MainAction;
import my.com.quavero.vsp.android.ui.common.Common;
import my.com.quavero.vsp.android.ui.notification.NotificationListActivity;

public class PhoneCreditVoucherServiceMainActivity extends SherlockListActivity {
    /**
     * Set to false by setEnabled while the company fetch runs. onOptionsItemSelected then ignores
     * every item.
     */
    protected Boolean _actionBarEnabled = true;
    // The menuitem in the actionbar that is used to show if a notification is
    // available.
    protected MenuItem _notificationAlertMenu;
    /**
     * The adapter and onListItemClick share this list, so a list position maps straight to the
     * same MainAction.
     */
    protected List<MainAction> _mainActionList;
    protected RelativeLayout _mainViewGroup;
    protected LinearLayout _menuViewGroup;
    protected ProgressBar _searchProgressBar;
    protected String _userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_main);
        getSupportActionBar().setHomeButtonEnabled(true);

        _mainViewGroup = (RelativeLayout) findViewById(R.id.mainViewGroup);
        _searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
        _searchProgressBar.setVisibility(View.INVISIBLE);

        _mainActionList = new ArrayList<MainAction>();
        // The type must match the case in onListItemClick, or tapping the row does nothing.
        _mainActionList.add(new MainAction(getString(R.string.kartuasPhoneCreditVoucher), R.drawable.ic_indonesia_flag,
                MainAction.ACTION_KARTUAS_PHONE_CREDIT_VOUCHER_LIST));

        // The adapter must be created after _mainActionList is filled, because it is built from
        // that list.
        MainActionListAdapter arrayAdapter = new MainActionListAdapter();
        setListAdapter(arrayAdapter);

        getCompany();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Determine if the menuitem in the actionbar should be visible or not.
        if (null != _notificationAlertMenu) {
            if (Prefs.getNotiPendCount(this) > 0) {
                _notificationAlertMenu.setVisible(true);
            } else {
                _notificationAlertMenu.setVisible(false);
            }
        }
    }

    public void getCompany() {
        // Without a stored CA uid there is no fetch, no toast and no image update.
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
     * logo_path and pic_path1 hold text split into lines, where a line that starts with a tag
     * carries an image URI after the tag. Only the pic_path1 URI is passed on for display here.
     */
    private void getCompanyShow(Context context, CompanyInfo.Company company) {
        if (!Util.StringIsNullOrEmpty(company.logo_path)) {
            final String TOP_IMAGE_URI_TOKEN = "[t0ImageUri]";

            String[] companyLines = company.logo_path.split("\r?\n|\r");
            for (int i = 0; i < companyLines.length; i++) {
                if (companyLines[i].startsWith(TOP_IMAGE_URI_TOKEN)) {
                    String companyTopImageUri = companyLines[i].substring(TOP_IMAGE_URI_TOKEN.length());
                    break;
                }
            }
        }

        // The URI stays empty when pic_path1 is empty or no line carries the tag. It is still
        // passed on for display.
        String companyMidImageUri = "";
        if (!Util.StringIsNullOrEmpty(company.pic_path1)) {
            final String MID_IMAGE_URI_TOKEN = "[n0ImageUri]";

            // The regex splits on \r\n, \n or a lone \r. For example, "a\r\n[n0ImageUri]img/x.png"
            // yields the lines "a" and "[n0ImageUri]img/x.png".
            String[] companyLines = company.pic_path1.split("\r?\n|\r");
            for (int i = 0; i < companyLines.length; i++) {
                if (companyLines[i].startsWith(MID_IMAGE_URI_TOKEN)) {
                    // The first tagged line wins, and everything after the tag is taken as the
                    // URI, for example "img/x.png".
                    companyMidImageUri = companyLines[i].substring(MID_IMAGE_URI_TOKEN.length());
                    break;
                }
            }
        }

        // Mid Image
        ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
        getCompanyImageShow(companyMidImageUri, mainImageView);

    }

    /**
     * Shows an image URI in an ImageView. An empty URI goes straight to ImageLoader.displayImage.
     * Otherwise it looks in the image loader's memory cache, then its disc cache, and asks
     * ImageLoader to display the URI only when neither holds it.
     */
    private void getCompanyImageShow(String companyImageUri, ImageView imageView) {
        if (Util.StringIsNullOrEmpty(companyImageUri)) {
            ImageLoader.getInstance().displayImage(companyImageUri, imageView);
        } else {
            // 1. Is the Image in the memory cache?
            List<Bitmap> memoryCacheBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(companyImageUri, ImageLoader.getInstance().getMemoryCache());
            if (memoryCacheBitmaps != null && !memoryCacheBitmaps.isEmpty()) {
                // Several cached bitmaps can match one URI. The first one in the returned list is
                // used.
                Bitmap bitmap = memoryCacheBitmaps.get(0);
                imageView.setImageBitmap(bitmap);
            } else {
                // 2. Is the Image in the disc cache? We use Utils provided by
                // UIL
                File discCacheFile = DiscCacheUtil.findInCache(companyImageUri, ImageLoader.getInstance().getDiscCache());
                if (discCacheFile != null && discCacheFile.exists()) {
                    // Let's load it ourselves into the ImageView
                    Bitmap bitmap = BitmapFactory.decodeFile(discCacheFile.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                } else {
                    ImageLoader.getInstance().displayImage(companyImageUri, imageView);
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Without a stored user id no row opens anything, and only a toast is shown.
        if (Util.StringIsNullOrEmpty(Prefs.getUserUid(this))) {
            Toast.makeText(this, R.string.userIdEmpty, Toast.LENGTH_LONG).show();
        } else {
            MainAction mainAction = _mainActionList.get(position);
            // Only the Kartu AS action type is handled. Any other type falls to default and does
            // nothing.
            switch (mainAction.getType()) {
                case MainAction.ACTION_KARTUAS_PHONE_CREDIT_VOUCHER_LIST:
                    Intent kartuasIntent = new Intent(this, PLNPrepaid1Activity.class);
                    // The next screen receives a fixed product code and title as extras.
                    kartuasIntent.putExtra("productCode", "777090");
                    kartuasIntent.putExtra("title", "Kartu AS");
                    startActivity(kartuasIntent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only toggles the action-bar flag. The list stays tappable during the company fetch.
     */
    private void setEnabled(Boolean enable) {
        _actionBarEnabled = enable;
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.main_actionbar, menu);

        // Kept so that onResume can change its visibility later.
        _notificationAlertMenu = menu.findItem(R.id.notificationAlertMenu);
        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (_actionBarEnabled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.prefsMenu:
                    Intent intent = new Intent(this, PrefsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.notificationAlertMenu:
                    Intent intent2 = new Intent(this, NotificationListActivity.class);
                    startActivity(intent2);
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Builds each row from the MainAction at the same position in _mainActionList, showing its
     * label and icon.
     */
    class MainActionListAdapter extends ArrayAdapter<MainAction> {
        MainActionListAdapter() {
            super(PhoneCreditVoucherServiceMainActivity.this, R.layout.remittance_main_action_list_item,
                    _mainActionList);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MainAction mainAction = _mainActionList.get(position);
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on every call.
            View row = inflater.inflate(R.layout.remittance_main_action_list_item, parent, false);

            TextView textView = (TextView) row.findViewById(R.id.labelTextView);
            textView.setText(mainAction.getLabel());

            ImageView imageView = (ImageView) row.findViewById(R.id.mainIconImageView);
            imageView.setImageResource(mainAction.getImageResId());

            return row;
        }
    }

    /**
     * Loads the company list through CompanyBLL off the UI thread. Any exception is kept in
     * _exception for onPostExecute.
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
        protected List<CompanyInfo.Company> doInBackground(String... args) {
            List<CompanyInfo.Company> result = null;

            try {
                CompanyBLL companyBLL = new CompanyBLL(PhoneCreditVoucherServiceMainActivity.this);
                result = companyBLL.getCompany();
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<CompanyInfo.Company> result) {
            setEnabled(true);
            _searchProgressBar.setVisibility(View.INVISIBLE);

            Context context = PhoneCreditVoucherServiceMainActivity.this;

            // Exceptions are passed to Common.handleException. A null list, cancellation and an
            // empty list each get their own toast.
            if (null != _exception) {
                Common.handleException(context, _exception);
            } else if (isCancelled()) {
                Toast.makeText(context, R.string.mainSearchCancelMessage, Toast.LENGTH_LONG).show();
            } else if (null == result) {
                Toast.makeText(context, R.string.mainSearchNullMessage, Toast.LENGTH_LONG).show();
            } else if (result.size() <= 0) {
                Toast.makeText(context, R.string.mainSearchNotFoundMessage, Toast.LENGTH_LONG).show();
            } else {
                // The whole list is saved to Prefs, but only the first company's image is shown.
                Prefs.setCompanyList(context, result);
                getCompanyShow(context, result.get(0));
            }
        }
    }
}
