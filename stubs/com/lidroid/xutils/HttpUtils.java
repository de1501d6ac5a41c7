// Small working replacement of xUtils 2's HttpUtils: send() makes a real HTTP request through
// Apache HttpClient on a worker thread and posts the callback to the main looper. A 2xx answer goes
// to onSuccess with the body; another status to onFailure with the status and the body as message;
// no answer to onFailure with code 0. GET and POST put the query string parameters in the URL;
// POST sends the body parameters as a UTF-8 form.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	private final DefaultHttpClient httpClient = new DefaultHttpClient();

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				int code = 0;
				String body = null;
				Exception error = null;
				try {
					String fullUrl = url;
					if (params != null && !params.getQueryStringParams().isEmpty()) {
						fullUrl += (url.contains("?") ? "&" : "?")
								+ URLEncodedUtils.format(params.getQueryStringParams(), "UTF-8");
					}
					HttpUriRequest request;
					if (method == HttpMethod.POST) {
						HttpPost post = new HttpPost(fullUrl);
						if (params != null && !params.getBodyParams().isEmpty()) {
							post.setEntity(new UrlEncodedFormEntity(params.getBodyParams(), "UTF-8"));
						}
						request = post;
					} else {
						request = new HttpGet(fullUrl);
					}
					HttpResponse response = httpClient.execute(request);
					code = response.getStatusLine().getStatusCode();
					body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					code = 0;
					error = e;
				}
				final int fCode = code;
				final String fBody = body;
				final Exception fError = error;
				main.post(new Runnable() {
					public void run() {
						if (fError == null && fCode >= 200 && fCode < 300) {
							callBack.onSuccess(new ResponseInfo<String>(fBody));
						} else if (fError == null) {
							callBack.onFailure(new HttpException(fCode, fBody, null), fBody);
						} else {
							callBack.onFailure(new HttpException(0, fError.toString(), fError), fError.toString());
						}
					}
				});
			}
		}.start();
	}
}
