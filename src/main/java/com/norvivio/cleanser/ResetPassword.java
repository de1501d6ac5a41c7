/*
 * Lets the user set a new password for the mobile number passed in the "mobile" extra. One click
 * listener serves both the back label and the finish button, telling them apart by view id. The
 * finish button checks the two fields locally and, if they pass, runs ResetPasswordAsyncTask,
 * which calls Services.LoginResetPassword in the background and then shows a toast on the UI
 * thread. On success it brings MainActivity forward with a "reset" flag and closes this screen; on
 * failure the user stays here.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ResetPassword extends Activity {
	TextView lbSetPassTitle;
	EditText txtSetPassNewPassword;
	EditText txtSetPassRepeatPassword;
	Button cmdSetPassFinish;
	TextView lbSetPassBack;
	TextView error;
	LinearLayout layout_nickname;
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lbSetPassBack:
				finish();
				break;
			case R.id.cmdSetPassFinish:
				String pwd =txtSetPassNewPassword.getText().toString();
				String repwd = txtSetPassRepeatPassword.getText().toString();
				// Checked in order: a password under 6 characters fails first, for example "abc12"
				// with 5, before any match check; only a password of 6 or more characters typed
				// identically twice is sent.
				if (pwd.length()<6) {
					Toast.makeText(ResetPassword.this, "密码至少需要 6 位", Toast.LENGTH_SHORT).show();
				}else if (!repwd.equals(pwd)) {
					Toast.makeText(ResetPassword.this, "两次输入的密码必须相同！", Toast.LENGTH_SHORT).show();
				}else {
					ResetPasswordAsyncTask rpat = new ResetPasswordAsyncTask(ResetPassword.this);
					String mobile = getIntent().getStringExtra("mobile");
					// doInBackground reads the arguments by position: mobile first, then the
					// password.
					rpat.execute(mobile,pwd);
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		lbSetPassTitle = (TextView) findViewById(R.id.lbSetPassTitle);
		txtSetPassNewPassword = (EditText) findViewById(R.id.txtSetPassNewPassword);
		txtSetPassRepeatPassword = (EditText) findViewById(R.id.txtSetPassRepeatPassword);
		cmdSetPassFinish = (Button) findViewById(R.id.cmdSetPassFinish);
		lbSetPassBack = (TextView) findViewById(R.id.lbSetPassBack);
		lbSetPassTitle.setText("重置密码");
		lbSetPassBack.setOnClickListener(listener);
		cmdSetPassFinish.setOnClickListener(listener);
	}

	public class ResetPasswordAsyncTask extends AsyncTask<String, Integer, Services.Result> {
		private ProgressDialog pd;
		private Activity act;

		public ResetPasswordAsyncTask(Activity act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Services.Result doInBackground(String... args) {
			return Services.LoginResetPassword(args[0], args[1]);
		}

		@Override
		protected void onPostExecute(Services.Result r) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (r.success) {
				Toast.makeText(act, "密码重置成功，请登录！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ResetPassword.this, com.norvivio.cleanser.MainActivity.class);
				// REORDER_TO_FRONT brings an existing MainActivity in the task to the front
				// instead of stacking a new one; the extra carries reset=true for it to read.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("reset", true);
				ResetPassword.this.startActivity(intent);
				ResetPassword.this.finish();
			} else {
				// On failure this screen stays open with both fields still filled in, so the user
				// can retry.
				Toast.makeText(act, "密码重置失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}

		}
	}

}
