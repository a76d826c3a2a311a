package my.com.quavero.vsp.android.ui.armaster;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Opened from the menus. Nothing in the app says yet what this screen holds.
 */
public class TransferAgentActivity extends SherlockActivity {
}
