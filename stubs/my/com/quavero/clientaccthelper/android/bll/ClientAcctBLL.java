/*
 * Plain stand-in for the company sign-in service, which is not available here. It makes no network
 * call: an empty account id is refused, any other gets its account info. The web service URL that
 * it hands out comes from the system property "clientacct.wsurl", by default the web service
 * stand-in (stubs/wsstub) on this machine; "_wsver_" in it is replaced by the app.
 */
package my.com.quavero.clientaccthelper.android.bll;

import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;

public class ClientAcctBLL {
	public ClientAcctInfo login(String flag, String uid, String pwd, String type) throws Exception {
		if (uid == null || uid.trim().length() == 0)
			throw new Exception("Please enter the account ID.");
		return new ClientAcctInfo(uid.trim(), pwd, System.getProperty("clientacct.wsurl", "http://127.0.0.1:8765/carserws/_wsver_"));
	}
}
