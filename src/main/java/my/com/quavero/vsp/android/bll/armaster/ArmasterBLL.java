/*
 * Wraps the agent-account service methods (phone login, PIN check and airtime check), each as a
 * single call through BaseBLL.
 */
package my.com.quavero.vsp.android.bll.armaster;

import android.content.Context;

import org.json.JSONObject;

import my.com.quavero.vsp.android.bll.BaseBLL;

public class ArmasterBLL extends BaseBLL {
	public ArmasterBLL(Context context) {
		super(context);
	}

	/** Checks the agent's phone and password; answers the agent's uid. */
	public String loginByPhone(String phone, String password) throws Exception {
		return ((JSONObject) call("loginByPhone", "phone", phone, "password", password)).getString("uid");
	}

	public boolean checkAgentMobileTopUpPin(String userId, String pin) throws Exception {
		// data must be a JSON boolean; any other type, including JSON null, fails the cast with
		// ClassCastException.
		return (Boolean) call("checkAgentMobileTopUpPin", "userId", userId, "pin", pin);
	}

	public boolean isAgentAirtimeSufficient(String userId, double amount) throws Exception {
		return (Boolean) call("isAgentAirtimeSufficient", "userId", userId, "amount", String.valueOf(amount));
	}
}
