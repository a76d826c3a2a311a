/*
 * Fetches the company list of the stored company account and turns each JSON object of the reply
 * into a CompanyInfo.Company.
 */
package my.com.quavero.vsp.android.bll.company;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import my.com.quavero.vsp.android.bll.BaseBLL;
import my.com.quavero.vsp.android.info.company.CompanyInfo;

public class CompanyBLL extends BaseBLL {
	public CompanyBLL(Context context) {
		super(context);
	}

	/** The companies of the stored company account; empty when it has none. */
	public List<CompanyInfo.Company> getCompany() throws Exception {
		// data must be a JSON array, or the cast throws.
		JSONArray array = (JSONArray) call("getCompany");
		List<CompanyInfo.Company> companyList = new ArrayList<CompanyInfo.Company>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CompanyInfo.Company company = new CompanyInfo.Company();
			// optString answers "" for a missing key, so a company without images gets empty paths
			// rather than null.
			company.logo_path = object.optString("logo_path");
			company.pic_path1 = object.optString("pic_path1");
			companyList.add(company);
		}
		return companyList;
	}
}
