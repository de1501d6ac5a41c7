/*
 * Recovers a password for an account given as a phone number or an email address. Tapping get_code
 * checks the format, then, in a background task, asks the server whether the account exists and,
 * only if it does, requests a verification code. A successful request starts a 60-second countdown
 * on the get_code label. Tapping save checks the account and a four-character code, has the server
 * verify them, and on success opens ResetPassword with the account. The text watcher keeps
 * userType current, and it picks the validation rules used by both paths and the wording of the
 * confirmation message.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.tools.StringHandler;

public class FindPasswordActivity extends Activity {
    private final static int MSG_CHECK_MOBILE = 0;
    TextView lbSetPassBack;
    EditText phone;
    TextView get_code;
    EditText code;
    Button save;
    TextView error;
    /**
     * This is recomputed on every edit of the account field.
     */
    int userType = 1; //1 : 手机 ， 2 : email

    /**
     * Created on the main thread in onCreate, it runs the countdown runnable.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        handler = new Handler();

        lbSetPassBack = (TextView) findViewById(R.id.lbSetPassBack);
        phone = (EditText) findViewById(R.id.loginPage_id);
        get_code = (TextView) findViewById(R.id.get_code);
        code = (EditText) findViewById(R.id.loginPage_code);
        save = (Button) findViewById(R.id.loginPage_save);

        // One listener serves all three views and switches on the view id.
        lbSetPassBack.setOnClickListener(listener);
        get_code.setOnClickListener(listener);
        save.setOnClickListener(listener);

        phone.addTextChangedListener(new TextWatcher() {
                                         @Override
                                         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                         }

                                         @Override
                                         public void onTextChanged(CharSequence s, int start, int before, int count) {
                                         }

                                         @Override
                                         public void afterTextChanged(Editable editable) {
                                             String userName = phone.getText().toString();

                                             if (userName.contains("@") || userName.contains(".com")) {
                                                 userType = 2;
                                             } else {
                                                 userType = 1;
                                             }
                                         }
                                     }

        );
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lbSetPassBack:
                    // Leaving the screen also stops any running countdown.
                    finish();
                    handler.removeCallbacks(timer);
                    break;
                case R.id.get_code:
                    // Disabling the button blocks repeat taps while the request runs. Every
                    // validation failure re-enables it, and so does onPostExecute.
                    get_code.setEnabled(false);

                    String ph = phone.getText().toString();
                    if (userType == 1) {
                        if (!StringHandler.testPhone(ph)) {
                            Toast.makeText(FindPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                            get_code.setEnabled(true);
                            return;
                        } else {
                            Log.d("my", "手机格式正确 ");
                            // The wait window is handed to the task, which closes it in
                            // onPostExecute.
                            PopupWindow p = Services.showWaitWindow(FindPasswordActivity.this, findViewById(R.id.root_layout), "");
                            CheckMobileAsyncTask cmat = new CheckMobileAsyncTask(FindPasswordActivity.this, ph, p);
                            cmat.execute(ph);

                            Log.d("my", "after execute!!!!!! ");
                        }
                    } else if (userType == 2) {
                        if (ph.length() > 5 && ph.contains("@") && ph.contains(".com")) {
                            PopupWindow p = Services.showWaitWindow(FindPasswordActivity.this, findViewById(R.id.root_layout), "");
                            CheckMobileAsyncTask cmat = new CheckMobileAsyncTask(FindPasswordActivity.this, ph, p);
                            cmat.execute(ph);

                            Log.d("my", "after execute!!!!!! ");
                        } else {
                            Toast.makeText(FindPasswordActivity.this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
                            get_code.setEnabled(true);
                            return;
                        }
                    }
                    break;
                case R.id.loginPage_save:
                    String co = code.getText().toString();
                    // ph was declared in the get_code case; a switch body is one scope, so it is
                    // assigned here without a new declaration.
                    ph = phone.getText().toString();
                    if (userType == 1) {
                        if (!StringHandler.testPhone(ph)) {
                            Toast.makeText(FindPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // The code must be exactly four characters: "12" shows the wrong-code
                            // toast, an empty field asks for a code, and "1234" goes to the
                            // server.
                            if (co.length() != 4 && co.length() > 0)
                                Toast.makeText(FindPasswordActivity.this, "验证码不正确！", Toast.LENGTH_SHORT).show();
                            else if (co.length() == 0)
                                Toast.makeText(FindPasswordActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                            else {
                                // The countdown stops before verification, because a successful
                                // check leaves this screen; a failed one starts it again.
                                handler.removeCallbacks(timer);
                                CheckCodeAsyncTask ccat = new CheckCodeAsyncTask(FindPasswordActivity.this, ph, co);
                                ccat.execute(ph, co);
                            }
                        }
                    }
                    else if (userType == 2) {
                        // This is the negation of the email rule used for get_code.
                        if (ph.length() < 6 || !ph.contains("@") || !ph.contains(".com")) {
                            Toast.makeText(FindPasswordActivity.this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
                            Log.d("my", "after execute!!!!!! ");
                        }
                        else {
                            if (co.length() != 4 && co.length() > 0)
                                Toast.makeText(FindPasswordActivity.this, "验证码不正确！", Toast.LENGTH_SHORT).show();
                            else if (co.length() == 0)
                                Toast.makeText(FindPasswordActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                            else {
                                handler.removeCallbacks(timer);
                                CheckCodeAsyncTask ccat = new CheckCodeAsyncTask(FindPasswordActivity.this, ph, co);
                                ccat.execute(ph, co);
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * The wall-clock time in milliseconds when the last code was sent; it stays 0 until the first
     * successful send, which the failed-verification path checks.
     */
    long start;
    /**
     * Remaining seconds are 60 minus the elapsed whole seconds, and integer division truncates:
     * after 12.5 s the label shows 48. The runnable re-posts itself every 100 ms until the count
     * reaches 0, then restores the label, its colour and its click listener.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            int time = (int) (60 - (System.currentTimeMillis() - start) / 1000);
            get_code.setText(time + "秒后重新获取");
            if (time <= 0) {
                get_code.setTextColor(0xff037bff);
                get_code.setText("　获取验证码");
                get_code.setOnClickListener(listener);
            } else
                handler.postDelayed(timer, 100);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running stops with the screen.
        handler.removeCallbacks(timer);
    }

    /**
     * doInBackground makes two server calls in sequence, and the code request is only sent when
     * the existence check says the account exists. onPostExecute runs on the main thread and
     * updates the screen.
     */
    public class CheckMobileAsyncTask extends AsyncTask<String, Integer, Services.Result> {
        private ProgressDialog pd;
        private Activity act;
        private String mobile;
        PopupWindow mWindow;

        public CheckMobileAsyncTask(Activity act, String mobile, PopupWindow p) {
            this.act = act;
            this.mobile = mobile;
            this.mWindow = p;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Services.Result doInBackground(String... args) {
            Services.Result r = Services.LoginCheckMobileExist(args[0]);
            Log.d("find", "LoginCheckMobileExist success:" + (r != null && r.success));
            if (r != null && r.success == true) {
                // The first element of value holds the existence answer.
                Services.CheckMobileExistResult wsr = (Services.CheckMobileExistResult) r.value.get(0);
                Log.d("find", "LoginCheckMobileExist:" + wsr.exist);
                if (wsr.exist == true) {
                    // r is replaced by the code request's result, so onPostExecute reports that
                    // outcome.
                    r = Services.LoginGetVerifyCode(args[0]);
                } else {
                    // An unknown account turns the successful check into a failure carrying its
                    // own message.
                    r.success = false;
                    r.msg = "帐号不存在";
                }
            }
            return r;
        }

        @Override
        protected void onPostExecute(Services.Result r) {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            // The wait window closes and the button re-enables when the server replies.
            mWindow.dismiss();
            get_code.setEnabled(true);
            // On a finishing activity no dialog or countdown is started; the wait window is
            // already closed.
            if (isFinishing())
                return;

            if (r != null && r.success == true) {
                String message = "";
                if (userType == 1) {
                    message = "我们给您的手机" + mobile + "发送了一条短信，请输入短信中的验证码。";
                } else if (userType == 2) {
                    message = "我们给您的邮箱" + mobile + "发送了一封邮件，请输入邮件中的验证码。";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FindPasswordActivity.this);
                builder.setMessage(message).setPositiveButton("确定", null).show();

                // Clearing the click listener makes taps do nothing until the timer restores it
                // when the count runs out.
                start = System.currentTimeMillis();
                get_code.setTextColor(0xffbdbdbd);
                get_code.setText("60秒后重新获取");
                get_code.setOnClickListener(null);
                handler.postDelayed(timer, 100);
            } else {
                // The server's message is shown, or a network-error text when there is no result
                // at all.
                Toast.makeText(FindPasswordActivity.this, "发送验证码失败 " + (r != null ? r.msg : "网络异常"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the account and the code for verification; on success it opens ResetPassword and
     * closes this screen.
     */
    public class CheckCodeAsyncTask extends AsyncTask<String, Integer, Services.Result> {
        private ProgressDialog pd;
        private Activity act;
        private String mobile, code;

        public CheckCodeAsyncTask(Activity act, String mobile, String code) {
            this.act = act;
            this.mobile = mobile;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Services.Result doInBackground(String... args) {
            // args[0] is the account and args[1] the code, as passed to execute(ph, co).
            Services.Result r = Services.LoginCheckVerifyCode(args[0], args[1]);
            Log.d("find", "LoginCheckCode:" + (r != null && r.success));
            return r;
        }

        @Override
        protected void onPostExecute(Services.Result r) {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }

            if (r != null && r.success == true) {
                Intent intent = new Intent(FindPasswordActivity.this, ResetPassword.class);
                // The "mobile" extra carries whatever account was entered, phone or email.
                intent.putExtra("mobile", mobile);
                startActivity(intent);
                FindPasswordActivity.this.finish();
            } else {
                Toast.makeText(FindPasswordActivity.this, "操作失败[" + (r != null ? r.msg : "网络异常") + "]，请重新输入！", Toast.LENGTH_SHORT).show();
                // the countdown of a sent code goes on
                if (start > 0 && !isFinishing())
                    handler.post(timer);
            }
        }
    }
}
