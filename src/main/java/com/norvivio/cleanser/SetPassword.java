/*
 * Finishes a phone-number registration by letting the user choose a password and a nickname, then
 * registering them with Services.LoginRegister. The phone number arrives as the "PhoneNumber"
 * Intent extra. The password and repeat fields are rechecked on every text change, key event and
 * focus change through RefreshUIState, which enables the finish button only for a matching
 * password of six or more characters. The finish button shows a wait popup and starts
 * RegisterUser. Its result either shows a confirmation dialog that closes the screen with
 * RESULT_OK, or shows a toast.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class SetPassword extends Activity {

    private String mPhoneNumber;

    /**
     * Reads the password and nickname fields as they are when the task runs and sends them with
     * the phone number and app version; the repeat field is not sent, and its match is enforced
     * only through the button state.
     */
    private Services.Result DoRegisterUser() {
    	TextView txtPass = (TextView) findViewById(R.id.txtSetPassNewPassword);
    	TextView txtName = (TextView) findViewById(R.id.txtSetPassNickName);
    	String pass = txtPass.getText().toString();
    	String name = txtName.getText().toString();
    	
    	Log.d("my","手机注册 传入的用户名："+mPhoneNumber);
    	return Services.LoginRegister(mPhoneNumber,
    	                              pass,
    	                              name,
    	                              Services.getAppVersion(this));
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_password);

    	
        // 从Intent中获取传入的手机号
        mPhoneNumber = getIntent().getStringExtra("PhoneNumber");
        Log.d("my","手机注册 传入的手机号："+mPhoneNumber);

        TextView txtNewPass = (TextView) findViewById(R.id.txtSetPassNewPassword);
        TextView txtRepeatPass = (TextView) findViewById(R.id.txtSetPassRepeatPassword);
        Button cmdOK = (Button) findViewById(R.id.cmdSetPassFinish);

        TextView lbBack = (TextView)findViewById(R.id.lbSetPassBack);
        cmdOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            PopupWindow p = Services.showWaitWindow(SetPassword.this,findViewById(R.id.loSetPassRoot),"正在登记密码");
            RegisterUser ru = new RegisterUser(p);
            ru.execute();
            }
        });
        lbBack.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
        	// Leaving through the back label reports RESULT_CANCELED without contacting the
        	// server.
        	SetPassword.this.setResult(RESULT_CANCELED);        	
        	finish();
         }
     });

        // Calls RefreshUIState with showErrorHint false, so while the user types any error hint is
        // cleared, but the button state still follows the input.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView txtNewPass = (TextView) findViewById(R.id.txtSetPassNewPassword);
                TextView txtRepeatPass = (TextView) findViewById(R.id.txtSetPassRepeatPassword);
                RefreshUIState(txtNewPass.getText(),txtRepeatPass.getText(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Key and focus events pass showErrorHint true, so these are where the "too short" and
        // "mismatch" hints appear; returning false lets the field still handle the key.
        View.OnKeyListener kl = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                TextView txtNewPass = (TextView) findViewById(R.id.txtSetPassNewPassword);
                TextView txtRepeatPass = (TextView) findViewById(R.id.txtSetPassRepeatPassword);
                RefreshUIState(txtNewPass.getText(),txtRepeatPass.getText(), true);
                return false;

            }
        };

        View.OnFocusChangeListener fc = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView txtNewPass = (TextView) findViewById(R.id.txtSetPassNewPassword);
                TextView txtRepeatPass = (TextView) findViewById(R.id.txtSetPassRepeatPassword);
                RefreshUIState(txtNewPass.getText(),txtRepeatPass.getText(), true);
            }
        };


        txtNewPass.addTextChangedListener(tw);
        txtNewPass.setOnKeyListener(kl);
        txtNewPass.setOnFocusChangeListener(fc);

        txtRepeatPass.addTextChangedListener(tw);
        txtRepeatPass.setOnKeyListener(kl);
        txtRepeatPass.setOnFocusChangeListener(fc);
    }

    /**
     * 显示错误信息到 lbSetPassMessage
     *
     * @param error null 或 "" 表示无错误，否则显示错误信息
     */
    private void showErrorMessage(String error) {
        TextView lbMessage = (TextView) findViewById(R.id.lbSetPassMessage);
        // An empty or null message clears the text and switches the background from the Error
        // color back to the ErrorMessage color.
        if(error == null || error.isEmpty()) {
            lbMessage.setText("");
            lbMessage.setBackgroundColor(getResources().getColor(R.color.ErrorMessage));
        }
        else {
            lbMessage.setBackgroundColor(getResources().getColor(R.color.Error));
            lbMessage.setText(error);
        }
    }

    /**
     * 检查当前输入是否合法，并更新界面（错误信息、按钮状态）
     *
     * @param showErrorHint 是否显示错误信息
     */
    protected void RefreshUIState(CharSequence pass, CharSequence repeat, boolean showErrorHint) {
        Button cmdOK = (Button) findViewById(R.id.cmdSetPassFinish);

        // The only state that enables the button: at least six characters and a repeat field with
        // identical text, compared through toString.
        if (pass.length() >= 6 && pass.toString().equals(repeat.toString())) {
            showErrorMessage(null);
            cmdOK.setEnabled(true);
            cmdOK.setTextColor(getResources().getColor(R.color.Selected));
        } else {
            // 未要求提示或密码为空时不显示错误提示
            if (showErrorHint && pass.length() > 0) {
                if (pass.length() < 6) {
                    showErrorMessage("密码太短");
                } else if ((repeat.length()!=0) && pass.toString().equals(repeat.toString()) == false) {
                    showErrorMessage("密码输入不一致");
                } else {
                    showErrorMessage(null);
                }
            } else {
                showErrorMessage(null);
            }

            cmdOK.setEnabled(false);
            cmdOK.setTextColor(getResources().getColor(R.color.LightGrey));
        }
    }

    
    /**
     * Runs DoRegisterUser off the UI thread; it holds the wait popup passed in from the finish
     * button and dismisses it on completion.
     */
    private class RegisterUser extends AsyncTask<Void, Void, Services.Result> {
    	
    	PopupWindow mWindow;
    	
    	public RegisterUser(PopupWindow p)
    	{
    		mWindow = p;
    	}
    	
        @Override
        protected Services.Result doInBackground(Void... params) {
            return DoRegisterUser();
        }

        @Override
        protected void onPostExecute(Services.Result result) {
        	// The popup is dismissed before the isFinishing check, so it closes even when the
        	// activity is already closing, while no dialog or toast is shown in that case.
        	mWindow.dismiss();
            if (isFinishing())
                return;
            if (result != null && result.success == true) {
                new AlertDialog.Builder(SetPassword.this)
                .setTitle("提示")
                .setMessage("密码设置完成！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity finishes only after the user confirms the dialog.
                        setResult(RESULT_OK);        	
                    	finish();
                    }
                }).show();
            } else {
                // A null result is reported as a network error, and any other failure shows the
                // server's message.
                Toast.makeText(getApplicationContext(), result != null ? result.msg : "网络异常",
                        Toast.LENGTH_SHORT).show();


            }
        }

    }    
    

}
