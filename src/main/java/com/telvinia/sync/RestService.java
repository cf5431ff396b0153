package com.telvinia.sync;

import com.telvinia.afengine.utils.HttpClientUtils;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONTokener;
import org.json.XML;

/**
 * One synchronous REST call for RestServiceAction. queryParams and postParams are "k=v&k=v"
 * strings: queryParams is added to the URL, postParams is sent as a form body with POST and PUT.
 * Any other method than POST, PUT or DELETE is sent as GET.
 */
@SuppressWarnings("deprecation")
public class RestService {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String method;
	private String outputtype;
	private String url;
	private String queryParams;
	private String postParams;
	private String status;
	private String message;
	private String responseString;
	private String response;

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * With "json" the reply is turned into XML under a response root for getResponse; otherwise
	 * the reply is taken to be XML already.
	 */
	public void setOutputtype(String outputtype) {
		this.outputtype = outputtype;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}

	public void setPostParams(String postParams) {
		this.postParams = postParams;
	}

	/**
	 * Sends the request and keeps the HTTP status code, its reason phrase and the reply. Any
	 * status code is kept as it is; connection and read errors are thrown.
	 */
	public void execute() throws Exception {
		String target = url;
		if (queryParams != null && queryParams.length() > 0)
			target += (target.contains("?") ? "&" : "?")
					+ URLEncodedUtils.format(URLEncodedUtils.parse(queryParams, UTF8), "UTF-8");

		HttpRequestBase request;
		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
			HttpEntityEnclosingRequestBase entityRequest = "POST".equalsIgnoreCase(method)
					? new HttpPost(target) : new HttpPut(target);
			if (postParams != null)
				entityRequest.setEntity(new UrlEncodedFormEntity(URLEncodedUtils.parse(postParams, UTF8), "UTF-8"));
			request = entityRequest;
		} else if ("DELETE".equalsIgnoreCase(method)) {
			request = new HttpDelete(target);
		} else {
			request = new HttpGet(target);
		}

		// Only http is registered here; https is added the way HttpClientUtils does it.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		HttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(registry));
		if (target.toLowerCase().startsWith("https"))
			client = HttpClientUtils.getHttpsClient(client);
		try {
			HttpResponse httpResponse = client.execute(request);
			status = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			message = httpResponse.getStatusLine().getReasonPhrase();
			responseString = httpResponse.getEntity() == null ? ""
					: EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
		if ("json".equalsIgnoreCase(outputtype))
			response = "<response>" + XML.toString(new JSONTokener(responseString).nextValue()) + "</response>";
		else
			response = responseString;
	}

	/**
	 * The HTTP status code as text.
	 */
	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The reply body as received.
	 */
	public String getResponseString() {
		return responseString;
	}

	/**
	 * The reply as XML text.
	 */
	public String getResponse() {
		return response;
	}
}
