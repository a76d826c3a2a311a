/*
 * Holds one list entry's label, icon resource id and action type code, together with the integer
 * constants that name the possible codes. Screens build lists of these entries and switch on
 * getType to decide what a tap opens.
 */
package my.com.quavero.vsp.android.ui;

public class MainAction {
	/**
	 * Values run from 0 to 52, one per constant with no gaps or repeats; switch statements compare
	 * getType against these values, so a renumbered constant changes which case matches.
	 */
	public static final int ACTION_AGENT_REGISTRATION_LIST = 0;
	public static final int ACTION_CARD_HOLDER_REGISTRATION_LIST = 1;
	public static final int ACTION_VIEW_CARD_HOLDER_LIST = 2;
	public static final int ACTION_TOP_UP_CARD_HOLDER_LIST = 3;
	public static final int ACTION_TRANSFER_AGENT_LIST = 4;
	public static final int ACTION_VIEW_CREDIT_LOG_LIST = 5;
	public static final int ACTION_VIEW_EXCHANGE_RATE_LIST = 6;
	public static final int ACTION_NOTIFICATION_LIST = 7;
	public static final int ACTION_WEB_PAGE_TESTING_LIST = 8;
	public static final int ACTION_SEND_TRANSACTION = 9;
	public static final int ACTION_VIEW_SEND_TRANSACTION_LIST = 10;
	public static final int ACTION_GENERAL_REGISTRATION = 11;
	public static final int ACTION_MOBILE_TOP_UP = 12;
	public static final int ACTION_VIEW_AIRTIME_LOG_LIST = 13;
	public static final int ACTION_VIEW_AGENT_PROFILE = 14;
	public static final int ACTION_REQUEST_AIRTIME = 15;
	public static final int ACTION_SPONSORING_LIST = 16;
	public static final int ACTION_KYC_REGISTRATION_LIST = 17;
	public static final int ACTION_OCR_LIST = 18;
	public static final int ACTION_TRANSFER_AGENT_AIRTIME_LIST = 19;
	public static final int ACTION_REMITTANCE_LIST = 20;
	public static final int ACTION_AIRTIME_LIST = 21;
	public static final int ACTION_OTHER_SERVICE_LIST = 22;
	public static final int ACTION_OTHER_SERVICE_MALAYSIA_LIST = 23;
	public static final int ACTION_OTHER_SERVICE_INDONESIA_LIST = 24;
	/**
	 * IndonesiaServiceMainActivity adds and switches on these three types.
	 */
	public static final int ACTION_INDONESIA_PLN_PREPAID_LIST = 25;
	public static final int ACTION_INDONESIA_PHONE_CREDIT_VOUCHER_LIST = 26;
	public static final int ACTION_INDONESIA_BPJS_LIST = 27;
	public static final int ACTION_KARTUAS_PHONE_CREDIT_VOUCHER_LIST = 28;
	public static final int ACTION_MOBILE_TOPUP_MY_PREPAID_LIST = 29;
	public static final int ACTION_MORE_BENEFICIARY = 30;
	public static final int ACTION_LOGISTIC_APPLICATION = 31;
	public static final int ACTION_TERM_CONDITION = 32;
	public static final int ACTION_RATE = 33;
	public static final int ACTION_SEND_PARCEL = 34;
	public static final int ACTION_TRACK_PARCEL = 35;
	public static final int ACTION_TRANSACTION_HISTORY = 36;
	public static final int ACTION_FINNET_BILLER = 37;
	public static final int ACTION_PROFILE = 38;
	public static final int ACTION_PASSPORT_PHOTO = 39;
	public static final int ACTION_SET_MOBILE_INFO = 40;
	public static final int ACTION_SET_TRX_PIN = 41;
	public static final int ACTION_SET_PASSWORD = 42;
	public static final int ACTION_SET_PAY_MODE = 43;
	public static final int ACTION_FELMO_E_PAY = 44;
	public static final int ACTION_FINEXUS_VISA_PREPAID = 45;
	public static final int ACTION_HOT_WALLET = 46;
	public static final int ACTION_FPX = 47;
	public static final int ACTION_BILL_PAYMENT = 48;
	public static final int ACTION_WALLET_TRANSFER = 49;
	public static final int ACTION_EDIT_KYC_BENEFICIARY = 50;
	public static final int ACTION_SET_AIRTIME_MARKUP_MARGIN = 51;
	public static final int ACTION_VIEW_TELCO_COMMISSION = 52;
	
	/**
	 * Display text that list adapters read when a row is built.
	 */
	private String _label;
	/**
	 * A drawable resource id that is passed straight to ImageView.setImageResource.
	 */
	private int _imageResId;
	/**
	 * Never checked against the constants, so any int is accepted; an unknown value simply matches
	 * no case in a handler's switch.
	 */
	private int _type;
	
	// CONST
	public MainAction(String label, int imageResId, int type) {
		// Stores the values as given, with no checks.
		_label = label;
		_imageResId = imageResId;
		_type = type;
	}
	
	// Properties [Label - Image Resource Id - Type]
	public String getLabel() {
		return (_label);
	}
	
	public void setLabel(String label) {
		_label = label;
	}
	
	public int getImageResId() {
		return (_imageResId);
	}
	
	public void setImageResId(int imageResId) {
		_imageResId = imageResId;
	}
	
	public int getType() {
		return (_type);
	}
	
	/**
	 * Handlers read the type at click time, so changing it on an entry already in a list changes
	 * what a tap on that row opens.
	 */
	public void setType(int type) {
		_type = type;
	}
}
