package my.com.quavero.vsp.android.info.company;

public class CompanyInfo {
	/**
	 * logo_path and pic_path1 hold one tagged entry per line, e.g. "[n0ImageUri]http://...".
	 */
	public static class Company {
		public String logo_path;
		public String pic_path1;
	}
}
