/*
 * Fetches job definitions from a remote job server over HTTP. load first obtains an OAuth
 * client-credentials token through getToken, then GETs the job with that bearer token and maps the
 * JSON body onto JobDef with Jackson. Both requests go through execute, which turns any status
 * other than 200 into an IllegalStateException.
 */
package cn.talrador.data.api.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class JobLoader
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private HttpClient httpClient;

	private String serverUri;
	private String clientId;
	private String clientSecret;

	public JobLoader(String serverUri, String clientId, String clientSecret)
	{
		this.httpClient = HttpClients.createDefault();
		this.serverUri = serverUri;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * Client-credentials exchange with the job server's token endpoint.
	 */
	public String getToken() throws IOException {
		HttpPost post = new HttpPost(serverUri + "/oauth/token");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
			new BasicNameValuePair("grant_type", "client_credentials"),
			new BasicNameValuePair("client_id", clientId),
			new BasicNameValuePair("client_secret", clientSecret))));
		String body = execute(post, "job server refused the credentials of client " + clientId);
		// If the JSON has no access_token field, Jackson's get returns null and this line throws a
		// NullPointerException.
		return MAPPER.readTree(body).get("access_token").asText();
	}

	public JobDef load(String jobId) throws IOException {
		HttpGet get = new HttpGet(serverUri + "/jobs/" + jobId);
		// A new token is requested on every load, and none is cached between calls.
		get.setHeader("Authorization", "Bearer " + getToken());
		return MAPPER.readValue(execute(get, "unknown job id " + jobId), JobDef.class);
	}

	// Returns the response body, or throws with the refusal when the server doesn't answer 200
	private String execute(HttpUriRequest request, String refusal) throws IOException
	{
		// The handler form lets the client release the connection after the body is read or the
		// exception is thrown.
		return httpClient.execute(request, response ->
		{
			int status = response.getStatusLine().getStatusCode();
			if (status != 200)
				throw new IllegalStateException(refusal + " (HTTP " + status + ")");
			return EntityUtils.toString(response.getEntity());
		});
	}
}
