/*
 * Stand-in for the account info of the company sign-in library, which is not available: only the
 * members the app reads. See ClientAcctBLL.
 */
package my.com.quavero.clientaccthelper.android.info;

public class ClientAcctInfo {
	public String acct_uid;
	public String acct_pwd;
	private String _tbsErpWsUrl;

	public ClientAcctInfo(String acctUid, String acctPwd, String tbsErpWsUrl) {
		acct_uid = acctUid;
		acct_pwd = acctPwd;
		_tbsErpWsUrl = tbsErpWsUrl;
	}

	// The stand-in signs in without encryption, so these are empty.
	public String getEncKey() {
		return "";
	}

	public String getEncIv() {
		return "";
	}

	public String getEncData() {
		return "";
	}

	public String getTbsErpWsUrl() {
		return _tbsErpWsUrl;
	}

	/** The stand-in hands out no login settings, so the app's own defaults apply. */
	public String getLoginMiscKeyValue(String key) {
		return null;
	}
}
