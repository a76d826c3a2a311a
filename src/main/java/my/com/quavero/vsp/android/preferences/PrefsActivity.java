package my.com.quavero.vsp.android.preferences;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Preferences screen, opened from every action bar. Nothing in the app says yet what it lists.
 */
public class PrefsActivity extends SherlockPreferenceActivity {
}
