package my.com.quavero.vsp.android.bll.finnetbiller;

import android.content.Context;

import org.json.JSONObject;

import my.com.quavero.vsp.android.bll.BaseBLL;

public class FinnetBillerBLL extends BaseBLL {
	public FinnetBillerBLL(Context context) {
		super(context);
	}

	/**
	 * Asks for a bill and opens its transaction. The reply holds the amounts, rates, commission,
	 * transactionID and bit61, each as text.
	 */
	public JSONObject inquiryBill(String userId, String productCode, String billNo) throws Exception {
		return (JSONObject) call("inquiryBill", "userId", userId, "productCode", productCode, "billNo", billNo);
	}

	/** Pays the bill; answers "Approve" or the server's reason for refusing. */
	public String saveBillPaymentPayment(String userId, String productCode, String billNo, String transactionID, String bit61,
			double currencyRate, double commRate, String commRateUOM, double feeAmount, double feeLocalAmount,
			double commForexAmount, double commLocalAmount, double amount, double totalForexAmount, double totalLocalAmount) throws Exception {
		return (String) call("saveBillPaymentPayment", "userId", userId, "productCode", productCode, "billNo", billNo,
				"transactionID", transactionID, "bit61", bit61, "currencyRate", String.valueOf(currencyRate),
				"commRate", String.valueOf(commRate), "commRateUOM", commRateUOM, "feeAmount", String.valueOf(feeAmount),
				"feeLocalAmount", String.valueOf(feeLocalAmount), "commForexAmount", String.valueOf(commForexAmount),
				"commLocalAmount", String.valueOf(commLocalAmount), "amount", String.valueOf(amount),
				"totalForexAmount", String.valueOf(totalForexAmount), "totalLocalAmount", String.valueOf(totalLocalAmount));
	}
}
