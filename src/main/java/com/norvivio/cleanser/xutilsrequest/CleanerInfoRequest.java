/*
 * Static wrappers around several server calls. Each builds xUtils RequestParams, takes a new
 * HttpUtils from getHttpUtils, sends to MyApp.url_root plus a path read from string resources, and
 * answers through an OnResult. A transport failure passes the exception code and message to
 * MyApp.onResultCallback. On success the body is parsed as JSON with a required integer status;
 * some calls also copy fields of a nested value object into a map under renamed keys. A
 * JSONException is reported as status 0 with a fixed parse-error message.
 */
package com.norvivio.cleanser.xutilsrequest;

import android.content.res.Resources;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.R;
import com.norvivio.cleanser.http.SSLSocketFactoryEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanerInfoRequest {
	
	/** 更新硬件版本
	 * @param token
	 * @param spn
	 */
	public  static void updateHardware(Resources resource, String token, String spn,
			final OnResult onResult){
			// Sends token and spn as query parameters by GET, with spn under the key id. Only
			// status and msg are read from the reply, and the map passed on is null.
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("token", token);
			params.addQueryStringParameter("id", spn);
			
			HttpUtils httpUtils = getHttpUtils();
			 String url = MyApp.url_root + resource.getString(R.string.update_hardware);
			 httpUtils.send(HttpMethod.GET, 
					 url, 
					 params,
					 new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String msg) {
					// The failure path is the same in every method here: the exception code stands
					// in for the status, and nothing is reported when no listener was given.
					arg0.printStackTrace();
					Log.i("test", msg);
					if (onResult != null) {
						MyApp.onResultCallback(arg0.getExceptionCode(), msg, null, onResult);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					int status;
					String msg;
					try {
						JSONObject jobj = new JSONObject(arg0.result);
						status = jobj.getInt("status");
						msg = jobj.getString("msg");
					
						Log.d("升级时返回的数据：", "status:" + status + ",msg:" + msg);
						
						if(onResult != null){
							onResult.onResult(status, msg, null);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						// Reached when the body is not JSON or lacks an integer status or a string
						// msg. The listener then gets status 0 and the fixed parse-error text
						// instead of the server's values.
						MyApp.onResultCallback(0, "数据解析错误", null, onResult);
					}
				}
			});
	 }

	/** 获取升级状态信息
	 * @param token
	 * @param id
	 * @param onResult 
	 */
	public static void getUpdateState(Resources resource, String token, String id, final OnResult onResult) {
		// Sends token and id as query parameters but uses POST. The server's finish flag is
		// returned in the map under the key finish.
		Log.d("my", "getUpdateState----");
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", token);
		params.addQueryStringParameter("id", id);
		
		HttpUtils httpUtils = getHttpUtils();
		String url = MyApp.url_root + resource.getString(R.string.judge_update_state);
		httpUtils.send(HttpMethod.POST, 
			 url,
			 params, new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String msg) {
					arg0.printStackTrace();
					Log.i("test", msg);
					if (onResult != null) {
						MyApp.onResultCallback(arg0.getExceptionCode(), msg, null, onResult);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					int status;
					String msg;
					//返回键值对
					Map<String, Object> map = new HashMap<String, Object>();
					
					try {
						JSONObject jobj = new JSONObject(arg0.result);
						status = jobj.getInt("status");
						msg = jobj.getString("msg");
						JSONObject valueobj;
						// value is read as text and parsed again as JSON. An empty string leaves
						// the map empty but the callback still fires, while a missing value key
						// throws and takes the parse-error path.
						if(jobj.getString("value").length() > 0){
							valueobj = new JSONObject(jobj.getString("value"));
							int finish = valueobj.getInt("finish");
							map.put("finish", finish);
						}
						if (onResult != null) {
							onResult.onResult(status, msg, map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyApp.onResultCallback(0, "数据解析错误", null, onResult);
					}
				}
		});
	}
	
	/** 检测版本更新
	 * @param version 版本
	 * @param onResultCallback
	 */
	public static void checkVersion(String version, 
								final OnResult onResultCallback){
		// Asks whether a build newer than version exists, always sending platform as 1. The map
		// holds needUpdate and, only when update is 1, also title, info, updateUrl and
		// forceUpdate.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("version", version);
		params.addQueryStringParameter("platform", "1");
		
		HttpUtils httpUtils = getHttpUtils();
		String url = MyApp.url_root + MyApp.instance.getString(R.string.check_version);
		httpUtils.send(HttpMethod.GET, 
			 url,
			 params, 
			 new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String msg) {
					arg0.printStackTrace();
					Log.i("test", msg);
					if (onResultCallback != null) {
						MyApp.onResultCallback(arg0.getExceptionCode(), msg, null, onResultCallback);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					int status;
					String msg;
					//返回键值对
					Map<String, Object> map = new HashMap<String, Object>();
					
					try {
						JSONObject jobj = new JSONObject(arg0.result);
						status = jobj.getInt("status");
						msg = jobj.getString("msg");
						JSONObject valueobj;
						boolean needUpdate;
						if(jobj.getString("value").length() > 0){
							valueobj = new JSONObject(jobj.getString("value"));
							int isUpdate = valueobj.getInt("update");
							// Worked case: update 1 gives needUpdate true plus the four detail
							// keys; update 0 or any other number gives needUpdate false and no
							// further keys.
							needUpdate = isUpdate == 1 ? true : false;//1表示有新版本
							map.put("needUpdate", needUpdate);
							if(isUpdate == 1){
								String title = valueobj.getString("title");
								map.put("title", title);
								String info = valueobj.getString("info");
								map.put("info", info);
								String updateUrl = valueobj.getString("update_url");
								map.put("updateUrl", updateUrl);
								// Stored as a Boolean that is true only for exactly 1, so a
								// force_update of 2 yields false.
								map.put("forceUpdate", valueobj.getInt("force_update") == 1);
							}
						}
						if (onResultCallback != null) {
							onResultCallback.onResult(status, msg, map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyApp.onResultCallback(0, "数据解析错误", null, onResultCallback);
					}
				}
		});
	}
	
	/**
	 * @param token
	 * @param cleaner_id 
	 * @param filter_id
	 * @param onResultCallback
	 */
	public static void shareSuccess(String token, String cleaner_id, String filter_id, final OnResult onResultCallback){
		// Posts token, cleaner_id and filter_id as form body fields, not as query parameters. Only
		// status is read, so on success the listener receives an empty msg and a null map.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("cleaner_id", cleaner_id);
		params.addBodyParameter("filter_id", filter_id);
		
		HttpUtils httpUtils = getHttpUtils();
		String url = MyApp.url_root + MyApp.instance.getString(R.string.share_success);
		httpUtils.send(HttpMethod.POST, 
			 url,
			 params, 
			 new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String msg) {
					arg0.printStackTrace();
					Log.i("test", msg);
					if(onResultCallback != null){
						MyApp.onResultCallback(arg0.getExceptionCode(), msg, null, onResultCallback);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					int status;
					
					try {
						JSONObject jobj = new JSONObject(arg0.result);
						status = jobj.getInt("status");
						if(onResultCallback != null){
							onResultCallback.onResult(status, "", null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyApp.onResultCallback(0, "数据解析错误", null, onResultCallback);
					}
				}
		});
	}
	
	/** 获取活动信息
	 * @param token
	 * @param cleaner_id
	 * @param onResultCallback
	 */
	public static void getActivityInfo(String token, String cleaner_id, final OnResult onResultCallback){
		// Fetches by GET. activity_name and activity_url from the nested value come back under
		// activityName and activityUrl, and the map stays empty when value is an empty string.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", token);
		params.addQueryStringParameter("cleaner_id", cleaner_id);
		
		HttpUtils httpUtils = getHttpUtils();
		String url = MyApp.url_root + MyApp.instance.getString(R.string.get_activity);
		httpUtils.send(HttpMethod.GET, 
			 url,
			 params, 
			 new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String msg) {
					arg0.printStackTrace();
					Log.i("test", msg);
					if(onResultCallback != null){
						MyApp.onResultCallback(arg0.getExceptionCode(), msg, null, onResultCallback);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					int status;
					String msg;
					//返回键值对
					Map<String, Object> map = new HashMap<String, Object>();
					
					try {
						JSONObject jobj = new JSONObject(arg0.result);
						status = jobj.getInt("status");
						msg = jobj.getString("msg");
						JSONObject valueobj;
						if(jobj.getString("value").length() > 0){
							valueobj = new JSONObject(jobj.getString("value"));
							String activity_name = valueobj.getString("activity_name");
							map.put("activityName", activity_name);
							String activity_url = valueobj.getString("activity_url");
							map.put("activityUrl", activity_url);
						}
						if (onResultCallback != null) {
							onResultCallback.onResult(status, msg, map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyApp.onResultCallback(0, "数据解析错误", null, onResultCallback);
					}
				}
		});
	}
	
	/**
	 * A new client is built for each request. HTTPS registration through SSLSocketFactoryEx with
	 * the application instance is done before the client is returned, so every send goes out with
	 * it in place.
	 */
	private static HttpUtils getHttpUtils(){
		HttpUtils httpUtils = new HttpUtils();
		SSLSocketFactoryEx.registerHttps(MyApp.instance, httpUtils.getHttpClient());
		return httpUtils;
	}

}
