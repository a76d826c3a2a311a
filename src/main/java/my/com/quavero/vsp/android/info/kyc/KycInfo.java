package my.com.quavero.vsp.android.info.kyc;

public class KycInfo {
	/**
	 * One KYC record of an agent. The app only counts them so far.
	 */
	public static class Kyc {
	}
}
