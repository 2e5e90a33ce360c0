/*
 * Fetches a URL with a blocking GET and parses the body as one JSON object. Any network or parse
 * failure gives null, and because of the network call it must run off the main thread.
 */
package com.app.fastmeteo.grabbers.parsers;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads the JSON answer of a URL.
 */
public class JsonParser {
	private String url;

	public JsonParser(String url) {
		this.url = url;
	}

	/**
	 * GETs the URL and parses its body, whatever the status: an error answer of the weather API is
	 * JSON too. Gives null when the request or the parsing fails.
	 */
	public JSONObject getJSONFromUrl() {
		JSONObject json = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet getMethod = new HttpGet(url);
			String response = EntityUtils.toString(client.execute(getMethod).getEntity(), "UTF-8");
			json = new JSONObject(response);
		} catch (Exception e) {

		} finally {
			// A new client is made for each call, and it is shut down here after both success and
			// failure so its connections are released.
			client.getConnectionManager().shutdown();
		}
		return json;
	}
}
