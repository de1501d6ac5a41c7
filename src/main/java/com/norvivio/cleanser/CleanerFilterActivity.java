/*
 * Shows one filter of the current cleaner and lets the user reset it. The filter name and id
 * arrive as intent extras. The reset button asks for confirmation, then ResetFilterAsyncTask sends
 * the reset request off the UI thread with the app token and MyCleanerActivity.curCleanerID. On
 * success the screen closes with a slide, and about a second later a broadcast asks the cleaner
 * detail screen to reload.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CleanerFilterActivity extends Activity {
	private String name;
	private int filter_id;

	@Override
	public void onCreate(Bundle si) {
		super.onCreate(si);
		this.setContentView(R.layout.activity_cleaner_filter);
		Intent i = getIntent();
		// A missing extra gives -1, which is then sent to the service as the string "-1".
		filter_id = i.getIntExtra("filter_id", -1);
		name = i.getStringExtra("name");
		Log.i("CleanerFilterActivity", name);
		// Names longer than 10 characters are cut to the first 10 plus "...", so a 12-character
		// name shows as 13 characters.
		if (name.length() > 10)
			name = name.substring(0, 10) + "...";
		TextView tittle_view = (TextView) findViewById(R.id.tittle_view);
		tittle_view.setText(name);
	}

	public void backBtnOnClick(View v) {
		finish();
		// Closes with the left-in, right-out animation pair, the same pair used after a successful
		// reset.
		overridePendingTransition(R.anim.dync_in_from_left,
				R.anim.dync_out_to_right);
	}

	public void resetFilterBtnOnClick(View v) {
		// Confirmation dialog: only the positive button starts the reset, and the negative one
		// just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认重置滤芯吗？");
		builder.setTitle("重置提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Log.i("reset oncleck", "点击确认 重置滤芯");
				dialog.dismiss();
				// A new task is built on each confirmation because an AsyncTask instance can be
				// executed only once.
				ResetFilterAsyncTask rfat = new ResetFilterAsyncTask(
						CleanerFilterActivity.this);
				rfat.execute(String.valueOf(filter_id));
			}
		});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public class ResetFilterAsyncTask extends
			AsyncTask<String, Integer, Services.Result> {
		private Activity act;
		private ProgressDialog pd;

		public ResetFilterAsyncTask(Activity act) {
			Log.i("ResetFilterAsyncTask", "执行重置的 异步过程");
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "执行重置的 异步过程");
			// Runs on the UI thread before the request, so the progress dialog covers the whole
			// wait.
			pd = new ProgressDialog(act);
			pd.show();
		}

		@Override
		protected Services.Result doInBackground(String... args) {
			Log.i("doInBackground", "执行重置的 异步过程");
			// Runs off the UI thread. args[0] is the filter id string passed to execute.
			return Services.ControlFilterReset(
					MyApp.my_self.token, MyCleanerActivity.curCleanerID,
					args[0]);
		}

		@Override
		protected void onPostExecute(Services.Result r) {

			Log.i("onPostExecute", "执行重置的 异步过程");
			// pd is cleared after dismissing so that a later pass skips the dismiss.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (r.success) {// 重置 成功 的操作
				Toast.makeText(CleanerFilterActivity.this, "重置滤芯成功！",
						Toast.LENGTH_SHORT).show();
				// The broadcast is sent from a separate thread after a one-second sleep, while the
				// activity finishes right away below. The thread still uses the activity as its
				// context.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							// 组织intent 和发送广播 另滤芯界面更新
							Intent restFilterIntent = new Intent();
							restFilterIntent
									.setAction("CLEANERFILTERACTIVITY_SENDTO_REFUSH_CLEANERDETAIL");
							CleanerFilterActivity.this
									.sendBroadcast(restFilterIntent);
							Log.d("my", "发送 滤芯更换成功的广播");
						} catch (InterruptedException e) {
							Log.i("sleep error", "延迟 异常  直接关闭 当前activity");
							CleanerFilterActivity.this.finish();
							overridePendingTransition(
									R.anim.dync_in_from_left,
									R.anim.dync_out_to_right);
							e.printStackTrace();
						}
					}
				}).start();
				CleanerFilterActivity.this.finish();
				overridePendingTransition(R.anim.dync_in_from_left,
						R.anim.dync_out_to_right);
			} else {
				// The service's r.msg is shown inside brackets, and the screen stays open so the
				// user can try again.
				Toast.makeText(CleanerFilterActivity.this,
						"重置失败[" + r.msg + "]，请稍后重试！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
