package my.com.quavero.vsp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import my.com.quavero.vsp.android.preferences.Prefs;
import my.com.quavero.vsp.android.ui.common.Common;
import wsstub.WsStubServer;

/** Starts the web service stand-in on a free port and holds the app's AsyncTasks until run. */
public abstract class AppTestBase {
	protected Application app;
	protected WsStubServer server;
	protected PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void startServer() {
		app = RuntimeEnvironment.getApplication();
		server = new WsStubServer(0);
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopServer() {
		server.stop();
		executor.shutdownNow();
	}

	/** Stores the company account DEMO as the company login does, and the agent if one is given. */
	protected void signIn(String userUid) {
		Prefs.setCaUid(app, "DEMO");
		Prefs.setAppVersionName(app, Common.getAppVersionName(app));
		Prefs.setCaCarserWsUrl(app, server.getBaseUrl());
		Prefs.setUserPhone(app, userUid == null ? "" : "60123456789");
		Prefs.setUserUid(app, userUid);
	}

	/** Runs the waiting AsyncTasks and what they post back, until nothing is left. */
	protected void runTasks() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/** Taps a row of a menu screen; answers the screen it opened, or null. */
	protected Intent tap(Activity menu, int row) {
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(menu).getNextStartedActivity();
	}

	protected void noNetwork() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
