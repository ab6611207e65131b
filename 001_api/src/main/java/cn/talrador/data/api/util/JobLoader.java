package cn.talrador.data.api.util;

import org.apache.http.client.HttpClient;

public class JobLoader
{
	private HttpClient httpClient;

	private String serverUri;
	private String clientId;
	private String clientSecret;

	public String getToken() {
		return "";
	}

	public JobDef load(String jobId) {
		return null;
	}
}
