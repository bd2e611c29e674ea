/*
 * Runs one authenticated HTTPS GET against a service path on the server named by Model, and turns
 * the JSON reply into subclass callbacks. doInBackground builds the URL from the service name and
 * the optional query pairs, sends it with Basic credentials and returns the body text. Any failure
 * is replaced by a small JSON object that carries an error code. onPostExecute then parses that
 * text on the UI thread and calls either onSuccess, or onPostExecuteHavingError followed by
 * onError. Subclasses supply the two abstract callbacks and may override onError.
 */
package com.elrilor.mercure.smart.asynctask;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.Model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PCWinTask extends AsyncTask<String, Void, StringBuffer> {

	private final static String LOG_TAG = "PCWinTask";
	private String serviceName;
	/**
	 * Query parameters are appended in list order; null means the URL has no query string.
	 */
	private List<BasicNameValuePair> nameValuePairs;

	public PCWinTask(String serviceName) {
		super();

		this.serviceName = serviceName;
		nameValuePairs = null;
	}

	public PCWinTask(String serviceName, List<BasicNameValuePair> pairs) {
		super();

		this.serviceName = serviceName;
		nameValuePairs = pairs;
	}

	@Override
	protected StringBuffer doInBackground(String... params) {

		// The buffer is only ever appended to. If reading fails after some lines are in it, the
		// error object lands after them, the text no longer parses, and onPostExecute reports
		// Config.ERROR_JSON instead.
		StringBuffer response = new StringBuffer("");

		Log.i(LOG_TAG, "Task = " + getClass().getSimpleName());

		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, Config.TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, Config.TIMEOUT_SOCKET);
			// createSslClient returns null if its setup throws. The first call on httpClient then
			// raises a NullPointerException, which the generic catch turns into errCode 10000.
			DefaultHttpClient httpClient = createSslClient(new DefaultHttpClient(httpParams));

			String login = Model.getInstance().getUsername();
			String password = Model.getInstance().getPassword();

			HttpRequestBase httpRequest = new HttpGet();
			String url = "https://" + Model.getInstance().getUri() + "/" + serviceName;

			// Query parameters
			if (nameValuePairs!=null) {
				for(int i = 0; i<nameValuePairs.size(); i++) {
					NameValuePair p = nameValuePairs.get(i);
					// The first pair opens the query with '?' and later pairs join with '&'. Only
					// values are URL-encoded; names go in as given. The pairs (a, "x y") and (b,
					// "1") add "?a=x+y&b=1".
					url += (i==0?"?":"&") + p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
				}
			}
			httpRequest.setURI(new URI(url));
			Log.d(LOG_TAG, "URI = " + url);

			// The credentials are registered for any host and realm so the client can answer an
			// authentication challenge. The header set below also sends them on the first request.
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, password));

			// NO_WRAP keeps the Base64 text on one line; a line break inside the header value
			// would break the request.
			String base64 = Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
			httpRequest.setHeader("Authorization", "Basic " + base64);
			httpRequest.addHeader("Accept", "text/json");

			// The request runs with the HttpContext kept by Model, so whatever state that context
			// carries is shared by every task that uses it.
			HttpResponse httpResponse = httpClient.execute(httpRequest, Model.getInstance().getHttpContext());

			InputStream responseStream = httpResponse.getEntity().getContent();

			// InputStreamReader uses the platform default charset. readLine drops the line breaks,
			// so a reply spread over several lines is joined into one string.
			BufferedReader rd = new BufferedReader(new InputStreamReader(responseStream));
			String line = "";
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}

		} catch (ConnectTimeoutException e) {
			// Connect and read timeouts, socket errors and TLS failures all map to errCode 10001.
			// These specific catches must stay ahead of the generic Exception catch.
			Log.w(LOG_TAG, e.getClass().getSimpleName());
			response.append("{\"errCode\":\"10001\"}");
		} catch (SocketTimeoutException e) {
			Log.w(LOG_TAG, e.getClass().getSimpleName());
			response.append("{\"errCode\":\"10001\"}");
		} catch (SocketException e) {
			Log.w(LOG_TAG, e.getClass().getSimpleName());
			response.append("{\"errCode\":\"10001\"}");
		} catch (SSLException e) {
			Log.w(LOG_TAG, e.getClass().getSimpleName());
			response.append("{\"errCode\":\"10001\"}");
		} catch (Exception e) {
			// Anything else, such as a bad URI, an unsupported encoding or a null client, yields
			// errCode 10000 and a printed stack trace.
			Log.w(LOG_TAG, e.getClass().getSimpleName());
			e.printStackTrace();
			response.append("{\"errCode\":\"10000\"}");
		}

		// Never null: the buffer holds either the body text or an error object.
		return response;
	}

	@Override
	protected void onPostExecute(StringBuffer response) {
		super.onPostExecute(response);

		String s = response.toString();
		Log.d(LOG_TAG, s);

		JSONObject jsonObject;
		try {
			// An empty body, or a body that is not a JSON object, throws JSONException here.
			jsonObject = new JSONObject(s);

			// A reply without errCode counts as success. errCode arrives as a string such as
			// "10001", which getInt converts; a non-numeric value throws JSONException and goes to
			// the catch.
			int errorCode = 0;
			if (jsonObject.has("errCode"))
				errorCode = jsonObject.getInt("errCode");

			if (errorCode != 0) {
				Log.i(LOG_TAG, "errorCode: " + errorCode);
				// Both failure paths call onPostExecuteHavingError before onError.
				onPostExecuteHavingError();
				onError(errorCode);
			} else
				onSuccess(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			onPostExecuteHavingError();
			onError(Config.ERROR_JSON);
		}
	}

	/**
	 * Builds a client whose "https" scheme uses PCWinSSLSocketFactory with a fresh TLS context. It
	 * reuses the given client's connection manager and parameters, so the timeouts set by the
	 * caller carry over. Returns null if any step throws.
	 */
	private DefaultHttpClient createSslClient(DefaultHttpClient client) {
		try {
			X509TrustManager trustManager = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustManager }, null);

			// Instantiate the custom SSL Socket Factory, pass to it the
			// context just created
			SSLSocketFactory sf = new PCWinSSLSocketFactory(sslContext);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			// Registering under "https" replaces the existing entry for that name, so every https
			// URL this client fetches goes through the custom factory. 443 is used only when the
			// URL names no port.
			sr.register(new Scheme("https", sf, 443));
			// The new client wraps the same connection manager, so the registration above applies
			// to it.
			return new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
			return null;
		}
	}

	protected abstract void onPostExecuteHavingError();

	protected abstract void onSuccess(JSONObject response);

	/**
	 * Does nothing by default. Subclasses override it to react to codes such as 10000, 10001 or
	 * Config.ERROR_JSON.
	 */
	public void onError(int errorCode) {
	}

	public List<BasicNameValuePair> getNameValuePairs() {
		return nameValuePairs;
	}

	/**
	 * A new list takes effect only if set before doInBackground builds the URL.
	 */
	public void setNameValuePairs(List<BasicNameValuePair> pairs) {
		nameValuePairs = pairs;
	}
}
