/*
 * Changes the user's password. The save button reads three fields and requires the new and
 * repeated values to match and to pass Services.isValidPassword. It then runs UpdatePassword with
 * the session token, the current password and the new one. On success it shows a toast and
 * finishes about one second later; otherwise it shows the server's message.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.Services.Result;

public class UpdatePasswordActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.updatepassword);

    	TextView cmdUpdatePassBack = (TextView) this.findViewById(R.id.cmdUpdatePassBack);
        cmdUpdatePassBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        TextView txtCurrent = (TextView) this.findViewById(R.id.txtUpdatePassCurrentPassword);
        // Input starts in the current-password field.
        txtCurrent.requestFocus();
        
        Button cmdSave = (Button) this.findViewById(R.id.cmdUpdatePassSave);
        cmdSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TextView txtOrigin = (TextView) findViewById(R.id.txtUpdatePassCurrentPassword);
            	TextView txtNew = (TextView) findViewById(R.id.txtUpdatePassNewPassword);
            	TextView txtRepeat = (TextView) findViewById(R.id.txtUpdatePassRepeatPassword);
            	
            	String passOrigin = txtOrigin.getText().toString();
            	String passNew = txtNew.getText().toString();
            	String passRepeat = txtRepeat.getText().toString();
            	
            	// The match check comes first, so a mismatched pair reports the mismatch even when
            	// neither value would be valid.
            	if(passNew.equals(passRepeat)) {
            		if(Services.isValidPassword(passNew)) {
            			UpdatePassword up = new UpdatePassword();
            			// The order token, current password, new password must match params[0],
            			// params[1] and params[2] in doInBackground.
            			up.execute(MyApp.my_self.token, passOrigin, passNew);
            		} else {
            			Toast.makeText(UpdatePasswordActivity.this, "无效密码", Toast.LENGTH_SHORT).show();
            		}
            	} else {
        			Toast.makeText(UpdatePasswordActivity.this, "密码不一致", Toast.LENGTH_SHORT).show();
            	}
            }
        });
    }
    
	private class UpdatePassword extends AsyncTask<String, Void, Result> {
		@Override
		protected Result doInBackground(String... params) {
			return Services.ProfileChangePassword(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result.success) {
				Toast.makeText(UpdatePasswordActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
				// The one-second pause runs on its own thread, so the main thread stays free while
				// the toast shows; finish is then called from that thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						UpdatePasswordActivity.this.finish();
					}
				}).start();
			} else {
				Toast.makeText(UpdatePasswordActivity.this, result.msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
