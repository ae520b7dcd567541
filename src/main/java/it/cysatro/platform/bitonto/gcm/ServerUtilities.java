/*
 * A static helper with a private constructor that posts form data to the push back-end and reports
 * failure only by throwing.
 */
package it.cysatro.platform.bitonto.gcm;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Talks to the push back-end.
 */
public final class ServerUtilities {
	
	private ServerUtilities(){
	}
	
	/**
	 * Sends params as a UTF-8 form POST to endpoint. A status outside 2xx throws IOException.
	 */
	public static void post(String endpoint, List<NameValuePair> params) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(endpoint);
			// The charset is set explicitly to UTF-8 instead of relying on the entity's default.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// For example, 204 passes, while 301 or 500 throws.
			if(status < 200 || status > 299){
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Runs after success and after the thrown status alike, shutting down the client that
			// this call created.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
