/*
 * Sends HTTP GET requests with Apache HttpClient and returns either the response body or a text
 * describing the failure, as a String. Each instance builds its client in the constructor through
 * getHttpClient, with timeouts, an optional proxy and a shared retry handler. doGet with a
 * parameter list appends three fixed parameters, encodes the query and hands off to doGet with a
 * URL. That call attaches stored headers and cookies, saves cookies back after a 200 reply, and
 * shuts the connection manager down before returning, so one built client serves one request.
 */
package com.norvivio.cleanser.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.http.SSLSocketFactoryEx;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClients {
	/**
	 * Sent as the from_platform query value: the fixed prefix, the OS release and the device model
	 * joined by spaces, which URLEncoder later turns into plus signs.
	 */
	public static final String from_platform = "cleaner_android "
			+ Build.VERSION.RELEASE + " " + Build.MODEL;
	static String SV = "1";
	/**
	 * Holds the last result and is overwritten by every doGet.
	 */
	private String strResult = "服务器无法连接，请检查网络";
	private Activity activity = null;
	private DefaultHttpClient httpClient;
	private Context context = null;
	private HttpParams httpParams;
	private long contentLength;
	private static final String APP_FOR = "hostipal";
	/**
	 * Shared by all instances. Once executionCount reaches 3, no retry is made. Before that, a
	 * missing response is retried and a failed SSL handshake is not. Any other IOException is
	 * retried only for requests without a body, such as the GETs sent here.
	 */
	private  static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {  
	    public boolean retryRequest(IOException exception, int executionCount,  
	            HttpContext context) {  
	        if (executionCount >= 3) {  
	              
	            return false;  
	        }  
	        if (exception instanceof NoHttpResponseException) {  
	            
	            return true;  
	        }  
	        if (exception instanceof SSLHandshakeException) {  
	            
	            return false;  
	        }  
	        HttpRequest request = (HttpRequest) context  
	                .getAttribute(ExecutionContext.HTTP_REQUEST);  
	        boolean hasEntity = (request instanceof HttpEntityEnclosingRequest);  
	        if (!hasEntity) {  
	            return true;  
	        }  
	        return false;  
	    }  
	};  
	public HttpClients(Activity act) {
		// Keeps the base context for the cookie helper, as well as the Activity; the client is
		// ready when the constructor returns.
		context = act.getBaseContext();
		this.activity = act;
		getHttpClient();
	}

	public HttpClients(Context context) {
		this.context = context;
		getHttpClient();
	}

	public String doGet(String url, List<NameValuePair> params) {
		String paramStr = "";
		if (params == null) {
			Log.d("my", "params=null");
			params = new ArrayList<NameValuePair>();
		}

		// The pairs are added to the caller's own list, which is changed in place; a null list is
		// first replaced by a new one.
		params.add(new BasicNameValuePair("app_for", APP_FOR));
		Log.d("my", "app_for---" + APP_FOR);
		
		params.add(new BasicNameValuePair("sv", SV));
		Log.d("my", "sv---" + SV);
		
		params.add(new BasicNameValuePair("from_platform", from_platform));
		Log.d("my", "from_platform---" + from_platform);
		
		// Each pair adds "&name=value" with the value URL-encoded. For a single pair a=1, the
		// string starts "&a=1&app_for=", and replaceFirst then turns that first "&" into "?".
		for (NameValuePair obj : params) {
			paramStr = paramStr + "&" + obj.getName() + "="
					+ URLEncoder.encode(obj.getValue());
		}
		Log.d("my", "paramStr---" + paramStr);
		if (!paramStr.equals("")) {
			paramStr = paramStr.replaceFirst("&", "?");
			url = url + paramStr;

		}
		Log.d("my", "URL---" + url);
		return doGet(url);
	}

	public String doGet(String url) {
		// Offline, no request is made and a fixed JSON-like text with status 0 is returned
		// instead.
		if (!MyApp.hasNetwork) {
			strResult = "{'status':0,'msg':'当前网络不可用，请检查网络设置'}";
			return strResult;
		}
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeaders(getHeader());
		try {
			MyHttpCookies cookies = new MyHttpCookies(context);
			CookieStore cookie = cookies.getuCookie();
			// A stored cookie store, when there is one, replaces the client's own before the
			// request, so earlier session cookies are sent.
			if (cookie != null) {
				httpClient.setCookieStore(cookies.getuCookie());
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			Log.d("GET", url);
			// Only a 200 reply yields the body and saves the client's cookies. Any other status
			// gives "Error Response: " plus the status line, e.g. "Error Response: HTTP/1.1 404
			// Not Found".
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				cookies.setuCookie(httpClient.getCookieStore());
			} else {
				strResult = "Error Response: "
						+ httpResponse.getStatusLine().toString();
			}
			Log.d("GET", strResult);
		} catch (ClientProtocolException e) {
			// A failing request returns the exception message, or an empty string when there is
			// none.
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every path. After shutdown the connection manager refuses new connections,
			// so a second doGet on this instance needs getHttpClient to rebuild the client first.
			httpRequest.abort();
			this.shutDownClient();
		}
		Log.i("my", "strResult--" + strResult);
		return strResult;
	}

	public DefaultHttpClient getHttpClient() {
		this.httpParams = new BasicHttpParams();
		// Both values are in milliseconds: 20 seconds to connect and 20 seconds of read
		// inactivity.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		MyHttpCookies cookies = new MyHttpCookies(context);
		String proxyStr = cookies.getHttpProxyStr();
		// A null or blank proxy string leaves the direct route; otherwise that host is used on
		// port 80.
		if (proxyStr != null && proxyStr.trim().length() > 0) {
			HttpHost proxy = new HttpHost(proxyStr, 80);
			// the client is built from these params below
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
		// Each call replaces the field with a new client built from fresh params.
		httpClient = new DefaultHttpClient(this.httpParams);
		httpClient.setHttpRequestRetryHandler(requestRetryHandler);  
		// Registration uses MyApp.instance rather than the context held by this object.
		SSLSocketFactoryEx.registerHttps(MyApp.instance, httpClient);
		return httpClient;
	}

	private Header[] getHeader() {
		MyHttpCookies cookies = new MyHttpCookies(context);
		return cookies.getHttpHeader();
	}

	public void shutDownClient() {
		httpClient.getConnectionManager().shutdown();
	}
	
	

	public long getContentLength() {
		return contentLength;
	}

	public static String nullToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

}
