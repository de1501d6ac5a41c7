/*
 * Checks for a newer app version, offers it, downloads the package file and starts its
 * installation. Background threads and the UI are coordinated through one Handler whose callback
 * is this class. check_new shows a progress dialog, queries myApp.check_update on a worker thread
 * and posts the outcome; handleMessage either toasts it or shows the update dialog. That dialog's
 * button starts a download thread, which posts progress, completion or error messages back. On
 * completion, the saved file is installed only if it has this app's package name and the same
 * signatures as the installed app, and the Activity is then finished.
 */
package com.norvivio.cleanser.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * handleMessage is the single entry for every message, so the what codes 8 to 11 must stay
 * distinct.
 */
public class UpdateManager implements Handler.Callback{
	  public String mSavePath;
	  private ProgressBar mProgress;
	  private AlertDialog mDownloadDialog;
	  public static final int DOWNLOAD = 9;
	  private static final int DOWNLOAD_FINISH = 10;
	  public static final int DOWNLOAD_ERROR = 11;
	  
	  /**
	   * Percentage written by the download thread and read on the handler thread when a DOWNLOAD
	   * message arrives; the message itself carries no value.
	   */
	  public int progress;
	  private Activity act = null;
	  protected Handler handler;
	  protected static final int MSG_CHECK_UPDATED = 8;
	  String  apk_update_url = "";
	  private ProgressDialog pd;
	  protected MyApp myApp;
	  /**
	   * The download loop stops once this is true, without sending DOWNLOAD_FINISH.
	   */
	  boolean cancelUpdate = false;//用户选择取消更新
	  public boolean isIntoMain = false;
	  String fileName = "cleanser_update.apk";
	/**
	 * Used as the expected length only when the server reports none.
	 */
	public static final int APK_FILE_SIZE = 4134319;

	  public UpdateManager(Activity act){
		  this.act = act;
		  myApp = (MyApp) act.getApplication();
		  // The Handler is tied to the Looper of the thread running the constructor, so it must be
		  // built on the UI thread for the dialogs and toasts in handleMessage.
		  this.handler = new Handler(this);
	  }

	  public void showUpdateInfo(String info,String title,boolean force_update,final String update_url) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.act);
	     // A forced update offers no cancel button; both branches set the same message.
	     if (force_update==true) {
	       builder.setMessage(info);
	    }else{
	       builder.setMessage(info);
	       builder.setNegativeButton("取消",null);
	     }
	     builder.setTitle(title);

	     builder.setPositiveButton("更新", new android.content.DialogInterface.OnClickListener()
	     {
	      public void onClick(DialogInterface dialog, int which)
	      {
	       dialog.dismiss();
	       // Stored before the download starts, because the download thread reads the URL from
	       // this field.
	       UpdateManager.this.apk_update_url = update_url;
	       showDownloadDialog();
	      }
	     });
	     builder.create().show();
	   }
	  
	  public void check_new() {
		  pd = new ProgressDialog(this.act);
		pd.setMessage("正在检查...");
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The pause comes before the check, so the checking dialog stays up for at
					// least one second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = MSG_CHECK_UPDATED;
				// Message arg1 starts at 0, so the offline and error paths reach the toast branch
				// of handleMessage, with msg.obj as its text.
				if (MyApp.hasNetwork) {
					Log.i("检查新版本", "有网络！");
					
					JSONObject updateJson = myApp.check_update();
					if (updateJson != null) {// 网络有返回数据Json格式
						Log.i("my", "接口返回：！" + updateJson);
						int iUpdate = 0;
						try {
							// When "update" is missing or not a number, the exception is logged
							// and iUpdate stays 0, which counts as no update.
							iUpdate = updateJson.getInt("update");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						boolean is_update = iUpdate > 0 ? true : false;
						if (is_update) {
							Log.i("my", "判断发现需要更新");
							String update_url = updateJson.optString("update_url");
							Log.d("my", "///////////this update--" + update_url);

							
							String title = updateJson.optString("title");
							String info = updateJson.optString("info");
							// "force_update" 1 makes the update forced (as the settings check reads
							// it); any other value makes it optional.
							boolean force_update = (updateJson.optInt("force_update") == 1) ? true : false;
							// The order url, title, info, force flag is fixed, because
							// handleMessage reads the items back by index 0 to 3.
							ArrayList ps = new ArrayList();
							ps.add(update_url);
							ps.add(title);
							ps.add(info);
							ps.add(force_update);
							msg.obj = ps;
							msg.arg1 = 1;
						} else {// 不需要更新
							Log.i("my", "判断发现无需更新");
							msg.arg1 = 0;
							msg.obj = "当前已经是最新版本！";
							//检查更新时，如果已经是最新的版本，就把APK删除
							File file = new File(Environment.getExternalStorageDirectory().getPath()+"/spmm/"+ fileName);
							if (file.exists()) {
								file.delete();
							}
						}
						
					}else {
						msg.obj = "出错:" + MyApp.responseInfo;
						Log.i("检查新版本", "出错:" + MyApp.responseInfo);
					}
				
				} else {
					msg.obj = "网络连接不可用，请检查网络设置！";
					Log.i("检查新版本", "网络连接不可用，请检查网络设置！");
				}
				// Posted to the handler's thread, where handleMessage also dismisses the checking
				// dialog.
				handler.sendMessage(msg);
			}
		}).start();
	  }

	  public void download(String update_url) {
	    this.apk_update_url = update_url;
	    showDownloadDialog();
	  }

	  private void showDownloadDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.act);
	    builder.setTitle("正在下载，请稍候");
	    final LayoutInflater inflater = LayoutInflater.from(this.act);
	    View v = inflater.inflate(R.layout.softupdate_progress, null);
	    this.mProgress = ((ProgressBar)v.findViewById(R.id.update_progress));
	    builder.setView(v);
	   
	    
	    this.mDownloadDialog = builder.create();
	    this.mDownloadDialog.show();
	    mDownloadDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // The download runs on its own thread, so this returns at once with the dialog showing.
	    downloadApk();
	  }

	  private void downloadApk() {
	    new downloadApkThread().start();
	  }

	  private void installApk() {

	    File apkfile = new File(this.mSavePath);
	    if (!apkfile.exists()) {
	      return;
	    }
	    // A file that fails the signature or package check is deleted, and no installer is
	    // started.
	    if (!hasSameSignature(apkfile)) {
	      apkfile.delete();
	      return;
	    }
	    Intent i = new Intent("android.intent.action.VIEW");
	    i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
	    act.startActivity(i);
	  }

	  private boolean hasSameSignature(File apkfile) {
	    try {
	      PackageManager pm = act.getPackageManager();
	      PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
	      // A file that cannot be parsed, has no signatures or belongs to another package is
	      // rejected.
	      if (archive == null || archive.signatures == null || !act.getPackageName().equals(archive.packageName)) {
	        return false;
	      }
	      PackageInfo installed = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
	      // Arrays.equals compares element by element in order, so both sides need the same
	      // signatures in the same order.
	      return installed.signatures != null && installed.signatures.length > 0
	          && Arrays.equals(installed.signatures, archive.signatures);
	    } catch (PackageManager.NameNotFoundException e) {
	      return false;
	    }
	  }

	  private class downloadApkThread extends Thread
	  {
	    public downloadApkThread()
	    {
	    }

	    public void run()
	    {
	        try
	        {
	          // Without mounted external storage, nothing is downloaded and no message is sent;
	          // only the dialog is dismissed.
	          if (Environment.getExternalStorageState().equals("mounted"))
	          {
	            String sdpath = Environment.getExternalStorageDirectory() + "/spmm/";
	            // The save path is set here, before any message that leads to installApk reading
	            // it.
	            UpdateManager.this.mSavePath = (sdpath + fileName);
	            URL url = new URL(UpdateManager.this.apk_update_url);
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

	            conn.connect();
	            int length = conn.getContentLength();

	            InputStream is = conn.getInputStream();
	            // getContentLength returns -1 when the length is unknown. APK_FILE_SIZE is then
	            // used as the length, so the percentage is approximate and can pass 100.
	            if(length==-1)
	            {
	            	length=APK_FILE_SIZE;//预估值
	            }
	            File file = new File(sdpath);
	            if (!file.exists())
	            {
	              // mkdir creates only the last directory, so its parent must already exist.
	              file.mkdir();
	            }
	            File ApkFile = new File(UpdateManager.this.mSavePath);
	            FileOutputStream fos = new FileOutputStream(ApkFile);
	            int count = 0;

	            byte[] buf = new byte[1024];

	            do
	            {
	              int numread = is.read(buf);
	              
	              count += numread;
	              
	              // With length 4096, after two full reads count is 2048 and progress is 2048 /
	              // 4096 * 100 = 50.
	              UpdateManager.this.progress = ((int)((float) count / length * 100.0F));
	              
	              
	              
	              UpdateManager.this.handler.sendEmptyMessage(DOWNLOAD);
	              // End of stream sends DOWNLOAD_FINISH, which runs installApk on the handler
	              // thread.
	              if (numread <= 0)
	              {
	                UpdateManager.this.handler.sendEmptyMessage(DOWNLOAD_FINISH);
	                break;
	              }

	              fos.write(buf, 0, numread);
	            }

	            while (!UpdateManager.this.cancelUpdate);
	              fos.close();

	              is.close();
	          }
	        } catch (MalformedURLException e) {
	        	 // Errors reach the handler as DOWNLOAD_ERROR with the exception text, which
	        	 // handleMessage shows in a toast.
	        	 Message msg = new Message();
	       	  	 msg.what = DOWNLOAD_ERROR;
	       	  	 msg.obj = e.getLocalizedMessage();
	       	  	 handler.sendMessage(msg);
	        } catch (IOException e) {
	        	Message msg = new Message();
	       	  	msg.what = DOWNLOAD_ERROR;
	       	  	msg.obj = e.getLocalizedMessage();
	       	  	handler.sendMessage(msg);
	        }
	      // Reached after success, after an error and in the unmounted case alike.
	      mDownloadDialog.dismiss();
	    }
	  }

	@Override
	public boolean handleMessage(Message msg) {
		// Every message, download progress included, clears the checking dialog if it is still up.
		if(pd!=null){
			pd.dismiss();
			pd=null;
		}
		switch (msg.what)
	    {
	    case MSG_CHECK_UPDATED:
	    	if (msg.arg1 == 0) {
				Log.i("检查新版本", "不需要更新");
				Toast.makeText(this.act, (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
				
			} else {
				Log.i("检查新版本", "更新操作");
				ArrayList ps = (ArrayList) msg.obj;

				String update_url = (String) ps.get(0);
		
				String title = (String) ps.get(1);
				String info = (String) ps.get(2);
				boolean force_update = (Boolean) ps.get(3);
				showUpdateInfo(info, title, force_update, update_url);
			}
			break;
	    case DOWNLOAD:
	      mProgress.setProgress(progress);
	      break;
	    case DOWNLOAD_FINISH:
	    	// The flag is set before installing, and the Activity is finished even when installApk
	    	// returns without starting the installer.
	    	isIntoMain = true;
	      installApk();
	      act.finish();
	      break;
	    case DOWNLOAD_ERROR:
	      Toast.makeText(this.act, "下载失败：" + msg.obj, Toast.LENGTH_SHORT).show();
	      break;
	    default:
	      break;
	    }
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}
}
