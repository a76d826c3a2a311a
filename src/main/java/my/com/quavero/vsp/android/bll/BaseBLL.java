/*
 * Sends every web-service request of the app and unwraps its reply. Subclasses pass call a method
 * name and alternating field names and values. call adds the stored company uid, posts the form to
 * the stored service URL, and either returns the reply's data member or throws.
 */
package my.com.quavero.vsp.android.bll;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import my.com.quavero.vsp.android.preferences.Prefs;

/**
 * The one way the BLLs call the web service: POST to Prefs.getCaCarserWsUrl + "/" + method with
 * the company account and the given name/value pairs as form fields. The JSON reply is
 * {"result":"OK","data":...} or {"result":"ERROR","message":...}; a refusal throws with the
 * server's message.
 */
public abstract class BaseBLL {
	protected Context _context;

	public BaseBLL(Context context) {
		_context = context;
	}

	/**
	 * nameValues must hold name, value pairs, so its length must be even; an odd length throws
	 * ArrayIndexOutOfBoundsException when the last value is read.
	 */
	protected Object call(String method, String... nameValues) throws Exception {
		StringBuilder body = new StringBuilder("caUid=").append(URLEncoder.encode(Prefs.getCaUid(_context), "UTF-8"));
		for (int i = 0; i < nameValues.length; i += 2) {
			String value = nameValues[i + 1] == null ? "" : nameValues[i + 1];
			// Only values are URL-encoded, and a null value becomes an empty field; names go in as
			// given. E.g. ("kycNo", null) adds "&kycNo=".
			body.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(Prefs.getCaCarserWsUrl(_context) + "/" + method).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("Server error " + connection.getResponseCode() + ".");

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read answers -1 at end of stream, or 0.
			for (int n; (n = in.read(buffer)) > 0; )
				reply.write(buffer, 0, n);
			in.close();

			JSONObject result = new JSONObject(reply.toString("UTF-8"));
			if (!"OK".equals(result.getString("result")))
				throw new Exception(result.getString("message"));
			return result.get("data");
		} finally {
			// Runs on every path, including the thrown HTTP and server errors.
			connection.disconnect();
		}
	}
}
