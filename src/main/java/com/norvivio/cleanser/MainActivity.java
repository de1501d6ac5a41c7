/*
 * Runs the login screen. onCreate pre-fills the account field and, unless the launching intent
 * sets "reset", the password field from MyApp, then wires the register, forgot-password and login
 * controls. Pressing login saves the typed credentials, shows a wait popup and runs the Login task
 * off the main thread; on success it fills MyApp's own user and posts MSG_LOGIN_SUCCESS.
 * handleMessage then persists that user, binds push delivery, loads the cleaner list on a worker
 * thread and posts MSG_GET_CLEANERS, which opens MyCleanerActivity only when a list came back.
 * Registration results come back through onActivityResult, where a phone registration chains into
 * the SetPassword step.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.CleanerFilter;
import com.norvivio.cleanser.models.Cleaners;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements Handler.Callback
{
	/**
	 * Result code, distinct from RESULT_OK (-1), that the registration screen returns for an email
	 * account; onActivityResult then reads the "MailNumber" extra instead of "PhoneNumber".
	 */
	public static final int RESULT_MAIL_OK = 9;
	/**
	 * Message "what" codes dispatched in handleMessage; they run on the main thread because the
	 * Handler is created in onCreate.
	 */
	public static final int MSG_LOGIN_SUCCESS = 0;
	protected static final int MSG_GET_CLEANERS = 1;
	private static final int MSG_HIDE_ERRORINFO = 2;
	
	private Handler handler;
	private MyApp myApp;
	
	//getPhone
	private String mLastPhoneNumber;
	final private int Register = 0;
	final private int SetPassword = 1;
	private Button cmdLogon;
	EditText txtUser;
	EditText loginPage_pwd;
	/**
	 * Log tag used by recordCleanerToSP.
	 */
	String tag = "123";
	/**
	 * A null or empty message does nothing; otherwise a toast is shown and MSG_HIDE_ERRORINFO is
	 * queued to hide the loginPage_error label after 3000 ms.
	 */
	private void showErrorMessage(final String errorMessage)
	{
		if (errorMessage != null && !errorMessage.isEmpty())
		{
			Toast.makeText(MainActivity.this, "用户登录异常: " + errorMessage,
					Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(MSG_HIDE_ERRORINFO, 3000);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Phone registration (RESULT_OK) fills the account field and immediately starts the
		// SetPassword step with the same number, while email registration (RESULT_MAIL_OK) only
		// fills the field and focuses the password.
		switch (requestCode)
		{
			case Register:
			if (resultCode == RESULT_OK)
			{
				// Kept in a field because the SetPassword branch receives no number and refills
				// the account field from this value.
				mLastPhoneNumber = data.getStringExtra("PhoneNumber");
				Log.d("my", "手机注册 收到的回传电话号码：" + mLastPhoneNumber);
				Toast.makeText(getApplicationContext(),
						getString(R.string.register_new_done),
						Toast.LENGTH_SHORT).show();
				TextView txtUser = (TextView) this.findViewById(R.id.loginPage_id);// 获得输入控件端口
				TextView txtPassword = (TextView) this.findViewById(R.id.loginPage_pwd);// 获得输入控件端口
				txtUser.setText(mLastPhoneNumber);
				txtPassword.requestFocus();
				Intent intent = new Intent();
				intent.setClass(this, SetPassword.class);
				intent.putExtra("PhoneNumber", mLastPhoneNumber);
				startActivityForResult(intent, SetPassword);
			}
			else if (resultCode == RESULT_MAIL_OK)
			{
				mLastPhoneNumber = data.getStringExtra("MailNumber");
				Log.d("my", "邮箱注册 收到的 回传帐号：" + mLastPhoneNumber);
				TextView txtUser = (TextView) this.findViewById(R.id.loginPage_id);// 获得输入控件端口
				TextView txtPassword = (TextView) this.findViewById(R.id.loginPage_pwd);// 获得输入控件端口
				txtUser.setText(mLastPhoneNumber);
				txtPassword.requestFocus();
			}
			break;
			case SetPassword:
				Log.d("my", "case  SetPassword");
				// Other result codes from the password step leave the fields untouched.
				if (resultCode == RESULT_OK)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.register_new_done),
							Toast.LENGTH_SHORT).show();
					TextView txtUser = (TextView) this.findViewById(R.id.loginPage_id);// 获得输入控件端口
					TextView txtPassword = (TextView) this.findViewById(R.id.loginPage_pwd);// 获得输入控件端口
					txtUser.setText(mLastPhoneNumber);
					txtPassword.requestFocus();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		handler = new Handler(this);
		
		myApp = (MyApp)this.getApplication();
		
		txtUser = (EditText) this.findViewById(R.id.loginPage_id);// 获得输入控件端口
		// Email-style keyboard because the account may be an address with "@" or an 11-digit
		// number, which fomatCheck tells apart.
		txtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		txtUser.requestFocus();
		
		
		// Passing null as the default means a first launch leaves the field empty.
		String lastLoginUsername = myApp.getLastLoginUsername(null);
		if (lastLoginUsername != null) // restore saved info
		{
			txtUser.setText(lastLoginUsername);
		}
		
		loginPage_pwd = (EditText) this.findViewById(R.id.loginPage_pwd);// 获得输入控件端口
		
		// With "reset" true the saved password is not restored and the field is cleared.
		boolean shouldReset = this.getIntent().getBooleanExtra("reset", false);
		if (!shouldReset)
		{
			String lastLoginUserPwd = myApp.getLastLoginUserPwd(null);
			if (lastLoginUserPwd != null)
			{
				loginPage_pwd.setText(lastLoginUserPwd);
			}
		}
		else
		{
			loginPage_pwd.setText("");
		}
		
		//新用户注册
		TextView lbNewUser = (TextView)this.findViewById(R.id.loginPage_new);
		lbNewUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, NewRegister.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, Register);
			}
		});
		
		cmdLogon = (Button)this.findViewById(R.id.loginPage_login);
		cmdLogon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// checkNetwork is called first, then the static MyApp.hasNetwork flag decides
				// between logging in and the check-network toast.
				myApp.checkNetwork();
				if (MyApp.hasNetwork) // 如果网络好着
				{
					showErrorMessage(null);
					// An empty password shows the pleaseinputpsw toast and sends no request.
					if (!loginPage_pwd.getText().toString().equals("")
							&& loginPage_pwd.getText().toString() != null)
					{
						// The popup is handed to Login so onPostExecute can dismiss it on every
						// outcome, including a null result.
						PopupWindow p = Services.showWaitWindow(
								MainActivity.this,
								findViewById(R.id.root_layout), null);// 设置界面
						Login lo = new Login(p);
						TextView txtPass = (TextView) findViewById(R.id.loginPage_pwd);// 获得输入控件端口
						TextView txtUser = (TextView) findViewById(R.id.loginPage_id);// 获得输入控件端口
						
						// Credentials are saved before the request, so they are restored on the
						// next launch even if this login fails.
						myApp.setLastLoginUsername(txtUser.getText().toString());
						myApp.setLastLoginUserPwd(txtPass.getText().toString());
						
						// Argument order must match doInBackground: params[0] is the account,
						// params[1] the password.
						lo.execute(txtUser.getText().toString(), txtPass
								.getText().toString());
					}
					else
					{
						Toast.makeText(MainActivity.this,
								R.string.pleaseinputpsw, Toast.LENGTH_SHORT)
								.show();
					}
				}
				else
				{
					Toast.makeText(MainActivity.this, R.string.pleasechecknet,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button loginPage_forget = (Button) findViewById(R.id.loginPage_forget);
		loginPage_forget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this,
							FindPasswordActivity.class);
					startActivity(intent);
			
				}
			});
		
		// Must run after loginPage_pwd and cmdLogon are assigned above, since both listeners use
		// them.
		foucsAction();
	}

	private void foucsAction() {
		loginPage_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Log.d("my", "loginPage_pwd  focus-----" + view.isFocused());
				// Entering the password field triggers validation of the account already typed.
				if (hasFocus) {

					fomatCheck();
				}

			}
		});

		loginPage_pwd.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter on the password field takes the same path as tapping login; returning
				// false lets the key event continue to default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& (view.getId() == loginPage_pwd.getId())
						&& view.isFocused()) {
					cmdLogon.callOnClick();
				}
				return false;
			}
		});
	}
	/**
	 * Accounts containing "@" are not checked; any other must be 11 characters starting with "1".
	 * For example "12345678901" passes silently, "1234567" gets the usernameunformat toast and ""
	 * gets usernamenotnull, and on failure focus returns to the account field.
	 */
	private void fomatCheck() {
		String phoneNum = txtUser.getText().toString();
		if (phoneNum.contains("@")) {// 过滤掉含有@符号的邮箱地址
			return;
		}
		if (phoneNum.equals("") || phoneNum == null || phoneNum.length() != 11
				|| !phoneNum.startsWith("1")) {// 非空判断
			if (phoneNum.equals(null) | phoneNum.length() == 0) {
				txtUser.requestFocus();
				Toast.makeText(MainActivity.this, R.string.usernamenotnull,
						Toast.LENGTH_SHORT).show();
			} else if (!phoneNum.startsWith("1")
					| !(phoneNum.length() == 11)) {
				Log.d("MyActivity", "num not rightformate!");
				txtUser.requestFocus();
				Toast.makeText(MainActivity.this, R.string.usernameunformat,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Clears the password whenever the user comes back to this screen, so it must be typed
		// again.
		loginPage_pwd.setText("");
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/**
	 * Writes each cleaner into its own private SharedPreferences file named by its id, with keys
	 * "type", "cleaner_Name" and per-filter keys built from the index, e.g. the second filter's
	 * name goes under "filters1_name".
	 */
	private void recordCleanerToSP(HashMap<String,Cleaner> cleaners)
	{
		Cleaner cleaner = new Cleaner();
		ArrayList<CleanerFilter> filter = new ArrayList<CleanerFilter>();
		for(String str:cleaners.keySet())
		{
			cleaner = cleaners.get(str);
			String cleaner_ID = cleaner.id;
			SharedPreferences sPreferences = getSharedPreferences(cleaner_ID,Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sPreferences.edit();
			int cleanerType = cleaner.type;
			editor.putInt("type", cleanerType);
			Log.d(tag, "获取设备type-" + cleanerType);
			String cleaner_Name = cleaner.name;
			editor.putString("cleaner_Name", cleaner_Name);
			Log.d(tag, "获取设备name-" + cleaner_Name);
			filter = cleaner.filter;
			
			for (int i = 0; i < filter.size(); i++) {
				editor.putInt("filters" + i + "_id", filter.get(i).id);
				Log.d(tag, "获取滤芯id-" + filter.get(i).id);
				editor.putString("filters" + i + "_name", filter.get(i).name);
				Log.d(tag, "获取滤芯name-" + filter.get(i).name);
				editor.putString("filters" + i + "_surplus_life", filter.get(i).surplus_life);
				Log.d(tag, "获取滤芯surplus_life-" + filter.get(i).surplus_life);
				// commit writes synchronously, once per filter.
				editor.commit();
			}
			
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MainActivity.MSG_LOGIN_SUCCESS:
			// The logged-in user is stored under "login_user" before push binding and the cleaner
			// fetch start.
			myApp.putUserToSP("login_user", MyApp.my_self);
			
		    // Push binding and own-server binding are each done only when Utils reports them not
		    // yet done; login type 0 uses the key read by Utils.getMetaValue under "api_key".
		    if (!Utils.hasBind(getApplicationContext())) {
		        // login type 0: bind with the API key
		        PushManager.startWork(getApplicationContext(),
		                        0,
		                        Utils.getMetaValue(this, "api_key"));
		        Log.i("PUSH_SERVICE", "In MainAcitivity: Bind push_service. API KEY: " + Utils.getMetaValue(this, "api_key"));
		    }
		    Log.i("PUSH_SERVICE", "In MainAcitivity: has been bound. API KEY: " + Utils.getMetaValue(this, "api_key"));
		    
		    if (!Utils.hasBindOwnServer(getApplicationContext())) {
		        // bind own server
		        Utils.bindOwnServer(getApplicationContext());
		        Log.i("PUSH_SERVICE", "In LoginTransitionActivity: bind own server");
		    }
		    Log.i("PUSH_SERVICE", "In LoginTransitionActivity: has bound own server");
		    
		    // handleMessage runs on the main thread, so the cleaner list is fetched on a separate
		    // thread and the outcome is posted back as arg1: 1 when MyApp.cleaners is non-null, 0
		    // otherwise.
		    new Thread()
		    {
				public void run() {
					Cleaners cs = myApp.getCleaners();
					if (cs != null) {
						MyApp.cleaners = cs.value;
					} else {
						MyApp.cleaners = null;
					}
					
					Message msg = new Message();
					msg.what = MSG_GET_CLEANERS;
					msg.arg1 = MyApp.cleaners == null ? 0 : 1;
					handler.sendMessage(msg);
				}
		    }.start();
			break;
		case MSG_GET_CLEANERS:
			if (msg.arg1 == 1)
			{
				// Logs only whether a token exists, not the token itself.
				Log.i("LOGIN TOKEN:", MyApp.my_self.token != null ? "present" : "missing");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MyCleanerActivity.class);
				startActivity(intent);
				// Finishing here keeps the back key from returning to the login screen.
				MainActivity.this.finish();
				overridePendingTransition(R.anim.dync_in_from_right, R.anim.dync_out_to_left);
			}
			else
			{
				// On failure the user sees MyApp.responseInfo and stays on this screen.
				myApp.displayToast(this, MyApp.responseInfo);
			}
			break;
		case MSG_HIDE_ERRORINFO:
			TextView lbError = (TextView)MainActivity.this.findViewById(R.id.loginPage_error); 
	    	lbError.setVisibility(View.INVISIBLE);
			break;
		}
		// Returning false lets the Handler also call its own handleMessage.
		return false;
	}
	
	/**
	 * Runs the login request in the background and applies the result on the main thread.
	 */
	private class Login extends AsyncTask<String, Void, Services.Result>
	{
		PopupWindow mWindow;
		public Login(PopupWindow p)
		{
			mWindow = p;
		}
		@Override
		protected Services.Result doInBackground(String... params)
		{
			return Services.LoginLogin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Services.Result result)
		{
			mWindow.dismiss();
			if (result != null && result.success)
			{//登录成功
				// The first element of result.value is a UserResult; token, nickname, mobile and
				// user_id are copied into MyApp's own user, which MSG_LOGIN_SUCCESS then persists.
				MyApp.get_myself(myApp).token = ((Services.UserResult)result.value.get(0)).user.token;
				MyApp.get_myself(myApp).nickname = ((Services.UserResult)result.value.get(0)).user.nickname;
				MyApp.get_myself(myApp).mobile = ((Services.UserResult)result.value.get(0)).user.mobile;
				MyApp.get_myself(myApp).user_id = ((Services.UserResult)result.value.get(0)).user.user_id;
				Message msg = new Message();
				msg.what = MSG_LOGIN_SUCCESS;
				handler.sendMessage(msg);
			}
			else if(result!=null){
				// A server message containing "email验证" is replaced by "帐号未激活" before it is shown.
				if (result.msg.contains("email验证")) {
					result.msg="帐号未激活";
					
				}
				Toast.makeText(MainActivity.this, result.msg,
				 Toast.LENGTH_SHORT).show();
				Log.e("my", "login error " + result.msg);
			}else if(result == null){
				Toast.makeText(MainActivity.this, R.string.pleasechecknet,
						 Toast.LENGTH_SHORT).show();
			}
		}
	}
}
