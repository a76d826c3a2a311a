/*
 * Searches the agent's KYC records through the web service.
 */
package my.com.quavero.vsp.android.bll.kyc;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import my.com.quavero.vsp.android.bll.BaseBLL;
import my.com.quavero.vsp.android.info.kyc.KycInfo;

public class KycBLL extends BaseBLL {
	public KycBLL(Context context) {
		super(context);
	}

	/** The agent's KYC records; an empty kycNo matches them all. */
	public List<KycInfo.Kyc> searchKYC(String userId, String kycNo) throws Exception {
		// A null kycNo is sent as an empty field by call.
		JSONArray array = (JSONArray) call("searchKYC", "userId", userId, "kycNo", kycNo);
		List<KycInfo.Kyc> kycList = new ArrayList<KycInfo.Kyc>();
		// Only the count is kept: each array element yields one empty Kyc, and none of its fields
		// are read.
		for (int i = 0; i < array.length(); i++)
			kycList.add(new KycInfo.Kyc());
		return kycList;
	}
}
