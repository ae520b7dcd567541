/*
 * Each call builds its own HTTP client, stores the body or the error marker in the field, and
 * shuts the client down on every path. The same instance can be reused, and resetParser clears the
 * stored value between requests.
 */
package it.cysatro.platform.bitonto.utils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a response body over HTTP. The body is returned raw, without parsing. Any failure,
 * including a status outside 2xx, gives the literal "errore". It blocks, so callers run it off the
 * UI thread.
 */
public class JSONParser {
	
	/** Body of the last request, or "errore"; resetParser clears it. */
	private String json = "";
	
	public void resetParser(){
		json = "";
	}
	
	/**
	 * "POST" sends the params as a form entity; any other method is a GET with the params
	 * appended as a query string.
	 */
	public String makeHttpRequest(String url, String method, List<NameValuePair> params){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse;
			if(method.equals("POST")){
				HttpPost httpPost = new HttpPost(url);
				// No charset is given here, so the form uses the entity's default rather than the
				// UTF-8 used for GET.
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				httpResponse = httpClient.execute(httpPost);
			}
			else{
				if(!params.isEmpty()){
					// For params a=1 and b="x y", the GET goes to url?a=1&b=x+y.
					url += "?" + URLEncodedUtils.format(params, "utf-8");
				}
				httpResponse = httpClient.execute(new HttpGet(url));
			}
			int status = httpResponse.getStatusLine().getStatusCode();
			// A 2xx with no entity counts as an error too.
			if(status >= 200 && status < 300 && httpResponse.getEntity() != null){
				json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
			else{
				json = "errore";
			}
		} catch (Exception e) {
			json = "errore";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return json;
	}
}
