package my.com.quavero.vsp.android.bll.distributor;

import android.content.Context;

import my.com.quavero.vsp.android.bll.BaseBLL;

public class DistributorBLL extends BaseBLL {
	public DistributorBLL(Context context) {
		super(context);
	}

	/** Whether the distributor of the agent has at least this much airtime. */
	public boolean isDistributorAirtimeSufficient(String userId, double amount) throws Exception {
		return (Boolean) call("isDistributorAirtimeSufficient", "userId", userId, "amount", String.valueOf(amount));
	}
}
