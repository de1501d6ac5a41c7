/*
 * Screen for creating an account with either a mobile number or an email address; the mode is
 * chosen live from what is typed into the user field. In phone mode the user requests a code
 * through GetVerifyCode, which starts a 60-second resend countdown: a Timer posts ticks to
 * handler. RegisterNew then checks the typed code. In mail mode, password and nickname fields
 * appear and RegisterMailNew registers with them. Each background task dismisses the wait
 * PopupWindow it was given first thing in onPostExecute, and a successful registration finishes
 * the activity with the number or address once the user confirms a dialog.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.Services.CheckMobileExistResult;
import com.norvivio.cleanser.Services.Result;
import com.norvivio.cleanser.tools.StringHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own touch listener for the four input fields wired in setTouchanim.
 */
public class NewRegister extends Activity implements OnTouchListener{
    ProgressBar progressBar;
    PopupWindow mWindow;
    /**
     * Handler message codes; the countdown tick uses the bare literal 1 alongside these.
     */
    private static final int MSG_MAILREGIST_FINISH = 3;
    private static final int MSG_SCROOL_LAYOUT = 4;

    private static final int MSG_HIDE_ERRORINFO = 5;
    EditText et_psw1, et_psw2, et_username, et_nickName;
    Button cmdRegister;
    ScrollView sv_root;
    TextView txtVerifyCode;
    TextView lbVerifyCode;
    /**
     * Filled from the user field by the registration tasks before the network call, then put into
     * the result Intent as MailNumber.
     */
    String mailUserName;
    View mailCode, mailCodesure, mailNickName;
    View phoneVerifycode;
    int registType;

    /**
     * Enables the code field only for an 11-character number starting with 1, e.g. 13812345678.
     * The send-code label is re-enabled with it only while no countdown runs (countDown is 0). A
     * null phoneNumber leaves both views untouched. Separately, the register button is enabled
     * exactly when the code text is non-empty. The views are looked up again here rather than
     * taken from the fields of the same names.
     */
    private void RefreshUIState(CharSequence phoneNumber, CharSequence VerifyCode) {
        TextView txtVerifyCode = (TextView) findViewById(R.id.txtNewUserVerifyCode);
        TextView lbVerifyCode = (TextView) findViewById(R.id.lbNewUserVerifyCode);
        Button cmdRegister = (Button) findViewById(R.id.cmdNewUserRegister);

        if (phoneNumber != null) {
            if (phoneNumber.length() != 11 || !phoneNumber.toString().startsWith("1")) {
                txtVerifyCode.setEnabled(false);
                lbVerifyCode.setEnabled(false);
                lbVerifyCode.setTextColor(getResources().getColor(R.color.LightGrey));
            } else {
                txtVerifyCode.setEnabled(true);
                if (countDown == 0) {
                    lbVerifyCode.setEnabled(true);
                    lbVerifyCode.setTextColor(getResources().getColor(R.color.Selected));
                }
            }
        }

        if (VerifyCode == null || VerifyCode.length() == 0) {
            cmdRegister.setEnabled(false);
            cmdRegister.setTextColor(getResources().getColor(R.color.LightGrey));
        } else {
            cmdRegister.setEnabled(true);
            cmdRegister.setTextColor(getResources().getColor(R.color.Selected));
        }
    }

    /**
     * Failure result used whenever the code flow does not go on to request a code; it carries the
     * number-already-registered message.
     */
    private Result ResultForExistMobile() {
        Result result = new Result();
        result.success = false;
        result.msg = "此手机已被注册！";
        return result;
    }

    /**
     * Both branches show the same short Toast. It also queues MSG_HIDE_ERRORINFO three seconds
     * later, which the handler receives in an empty case.
     */
    private void showMessage(boolean error, String msg) {
        if (error) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        handler.sendEmptyMessageDelayed(MSG_HIDE_ERRORINFO, 3000);
    }

    /**
     * Rebinds the two password fields to the same views onCreate already assigns to them.
     */
    private void mailPassWordCheck() {
         this.et_psw1=(EditText)findViewById(R.id.mailregist_psw_input1);
        this.et_psw2=(EditText)findViewById(R.id.mailregist_psw_input2);
    }

    /**
     * Requests a verification code for the number in the user field, but only after Services
     * reports that the number is not yet registered.
     */
    private class GetVerifyCode extends AsyncTask<Void, Void, Result> {
        PopupWindow mWindow;

        public GetVerifyCode(PopupWindow p) {
            this.mWindow = p;
        }

        @Override
        protected Result doInBackground(Void... params) {
            TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
            String mobile = (txtUser).getText().toString();
            Result existResult = Services.LoginCheckMobileExist(mobile);
            // Only a successful check whose first value says the number does not exist goes on to
            // request the code.
            if (existResult != null && existResult.success) {
                Log.i("CheckMobileExist", "existResult is sucess");
                // Assumes value holds a CheckMobileExistResult at index 0 whenever the check
                // succeeds.
                CheckMobileExistResult result = (CheckMobileExistResult) existResult.value.get(0);
                if (!result.exist) {
                    Log.i("CheckMobileExist", "This mobile has not been registered.");
                    // The code request's own Result is returned unchanged, success or failure.
                    existResult = Services.LoginGetVerifyCode(mobile);
                    return existResult;

                }
            } else if (existResult == null) {
                // A null from the service means no response at all, reported as a network error.
                existResult = new Result();
                existResult.success = false;
                existResult.msg = "网络异常";
                return existResult;
            }
            // Reached when the number exists or the check came back unsuccessful. Unless the msg
            // test below matches, the result is replaced by the already-registered result, so an
            // unsuccessful check is also reported as an existing number.
            if (existResult.msg == "手机网络不给力哦") {
                existResult.success = false;
                existResult.msg = "网络异常";
            } else {
                existResult = ResultForExistMobile();
            }

            return existResult;
        }

        protected void onPostExecute(Result result) {
            // The wait window is dismissed before anything else, on success and failure alike.
            this.mWindow.dismiss();
            if (result != null && result.success) {
                TextView lbVerifyCode = (TextView) findViewById(R.id.lbNewUserVerifyCode);
                lbVerifyCode.setTextColor(getResources().getColor(R.color.LightGrey));
                // Sixty one-second ticks. The first tick fires at once, so the label shows 60 down
                // to 1, and the 61st tick restores the resend text and cancels the timer. Until
                // then the label stays unclickable, as set by the click handler.
                countDown = 60;

                // Tick once a second to update the resend countdown
                timer = new Timer();
                task = new TimerTask() {
                    public void run() {
                        // The tick runs on the Timer's thread, so it only posts to handler, which
                        // changes the views on the main thread; the activity travels as msg.obj.
                        Message message = new Message();
                        message.what = 1;
                        message.obj = NewRegister.this;
                        handler.sendMessage(message);
                    }
                };
                timer.schedule(task, 0, 1000);
                if (userType == PHONE_TYPE) {
                    showMessage(false, "已向您的手机发送验证码，若一分钟之内仍未收到，请点击“重新发送”。");
                } else if (userType == MAIL_TYPE) {

                }
            } else {
                // On failure no countdown starts and the label becomes clickable again at once, so
                // the user can retry.
                showMessage(true, result != null ? result.msg : "网络异常");
                TextView lbVerifyCode = (TextView) findViewById(R.id.lbNewUserVerifyCode);
                lbVerifyCode.setClickable(true);
            }
        }
    }

    /**
     * Seconds left before a resend is allowed; 0 means no countdown is running, which
     * RefreshUIState checks before re-enabling the label.
     */
    int countDown = 0;
    int PHONE_TYPE = 1;
    int MAIL_TYPE = 2;
    /**
     * Created for each successful code request; a new request replaces the reference, and
     * onDestroy cancels whichever one is current.
     */
    Timer timer;
    TimerTask task;
    /**
     * Timer ticks and the mail-registration thread both post here, so their view changes run on
     * the thread that created the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Result posted by mailRegist. Success returns the address with RESULT_MAIL_OK and
                // closes the screen; failure unlocks the password fields and the register button.
                case MSG_MAILREGIST_FINISH: {
                    Result r = (Result) msg.obj;
                    if (r.success) {
                        Toast.makeText(NewRegister.this, "邮箱注册成功，请前往邮箱激活！", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("MailNumber", mailUserName);
                        setResult(MainActivity.RESULT_MAIL_OK, intent);
                        NewRegister.this.finish();
                    } else {
                        Toast.makeText(NewRegister.this, r.msg, Toast.LENGTH_SHORT).show();
                        et_psw1.setEnabled(true);
                        et_psw2.setEnabled(true);
                        cmdRegister.setEnabled(true);
                        cmdRegister.setTextColor(getResources().getColor(R.color.Selected));
                    }
                    break;

                }
                case 1: {
                    // Takes the activity from msg.obj rather than from the enclosing instance; the
                    // tick always puts NewRegister.this there.
                    NewRegister nr = (NewRegister) msg.obj;
                    TextView lbVerifyCode = (TextView) nr.findViewById(R.id.lbNewUserVerifyCode);
                    if (nr.countDown == 0) {
                        lbVerifyCode.setClickable(true);
                        lbVerifyCode.setText("重新发送");
                        lbVerifyCode.setTextColor(nr.getResources().getColor(R.color.Selected));
                        timer.cancel();
                    } else {
                        lbVerifyCode.setText(Integer.toString(nr.countDown) + "秒 重新发送");
                        nr.countDown--;
                    }

                    break;

                }
                // Scrolls to the bottom and gives focus back to the field that was touched, which
                // onTouch stored in curEditText (none while the user has only typed).
                case MSG_SCROOL_LAYOUT:
                    sv_root.fullScroll(View.FOCUS_DOWN);
                    if (curEditText != null)
                        curEditText.requestFocus();
                    Log.d("my", "sv_root.fullScroll(View.FOCUS_DOWN);");
                    break;
                // Receives the delayed message from showMessage and does nothing with it.
                case MSG_HIDE_ERRORINFO:
                    break;
            }
        }
    };

    /**
     * Last input field touched, set by onTouch and given focus again after the scroll.
     */
    View curEditText;
    int userType = PHONE_TYPE;

    /**
     * Only ACTION_DOWN on the four input fields counts: it remembers the field and schedules the
     * scroll 250 ms later. Returning false leaves the event to the EditText, so focus and the
     * cursor still behave as usual.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int eAction = event.getAction();
        if (eAction == MotionEvent.ACTION_DOWN) {
            switch (id) {
                case R.id.txtNewUserUser:
                case R.id.mailregist_psw_input1:
                case R.id.mailregist_psw_input2:
                case R.id.mailregist_nickname_input:
                    curEditText = v;
                    handler.sendEmptyMessageDelayed(MSG_SCROOL_LAYOUT, 250);
                    break;
            }
        }
        return false;
    }

    /**
     * Must run after onCreate has bound all four fields, or setOnTouchListener would be called on
     * null.
     */
    private void setTouchanim() {
        et_psw1.setOnTouchListener(this);
        et_psw2.setOnTouchListener(this);
        et_username.setOnTouchListener(this);
        et_nickName.setOnTouchListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_new);
        et_username = (EditText) findViewById(R.id.txtNewUserUser);
        lbVerifyCode = (TextView) findViewById(R.id.lbNewUserVerifyCode);
        cmdRegister = (Button) findViewById(R.id.cmdNewUserRegister);
        txtVerifyCode = (TextView) findViewById(R.id.txtNewUserVerifyCode);
        mailCode = findViewById(R.id.mailregist_password);
        mailCodesure = findViewById(R.id.mailregist_password_sure);
        mailNickName = findViewById(R.id.mailregist_nickname);
        et_psw1 = (EditText) this.findViewById(R.id.mailregist_psw_input1);
        et_nickName = (EditText) this.findViewById(R.id.mailregist_nickname_input);
        et_psw2 = (EditText) this.findViewById(R.id.mailregist_psw_input2);
        sv_root = (ScrollView) findViewById(R.id.registrootlayout);
        phoneVerifycode = findViewById(R.id.phone_registcode);
        setTouchanim();

        et_username.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                String username = et_username.getText().toString();
                // Switch between mail and phone registration depending on the entered user name
                if ((!StringHandler.testPhone(username)) && username.contains("@") && (username.contains(".com")) && username.length() > 6) {
                    userType = MAIL_TYPE;
                    mailCode.setVisibility(View.VISIBLE);
                    mailCodesure.setVisibility(View.VISIBLE);
                    mailNickName.setVisibility(View.VISIBLE);
                    phoneVerifycode.setVisibility(View.GONE);
                    // Mail mode has no verification code, so the new fields are scrolled into view
                    // and the register button is enabled right away.
                    handler.sendEmptyMessage(MSG_SCROOL_LAYOUT);
                    cmdRegister.setEnabled(true);
                    cmdRegister.setTextColor(getResources().getColor(R.color.Selected));

                } else if (StringHandler.testPhone(username)) {
                    userType = PHONE_TYPE;
                    mailCode.setVisibility(View.GONE);
                    mailCodesure.setVisibility(View.GONE);
                    phoneVerifycode.setVisibility(View.VISIBLE);
                    mailNickName.setVisibility(View.GONE);
                    // Phone mode reapplies the normal enabling rules for the code label and the
                    // register button.
                    RefreshUIState(username, txtVerifyCode.getText().toString());
                }


            }
        });
        // Enter in the confirm-password field acts like tapping register; returning false still
        // lets the field handle the key.
        et_psw2.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    cmdRegister.callOnClick();
                }
                return false;
            }
        });
        // Each change to the code recomputes button state with the current user text;
        // onTextChanged already sees the new text in s.
        txtVerifyCode.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
                RefreshUIState(txtUser.getText().toString(), s);
            }

        });
        txtVerifyCode.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                TextView txtVerifyCode = (TextView) v;
                TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
                RefreshUIState(txtUser.getText().toString(), txtVerifyCode.getText());
                return false;
            }
        });


        et_username.requestFocus();
        // Sets the initial state: with both fields empty, the code label and the register button
        // start disabled.
        RefreshUIState(et_username.getText(), txtVerifyCode.getText());

        et_username.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                TextView txtUser = (TextView) v;
                TextView txtVerifyCode = (TextView) findViewById(R.id.txtNewUserVerifyCode);
                RefreshUIState(txtUser.getText(), txtVerifyCode.getText().toString());
                return false;
            }
        });

        final TextView lbBack = (TextView) findViewById(R.id.lbNewUserBack);
        lbBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CANCELED with no Intent, so the caller gets no number.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        lbVerifyCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow p = Services.showWaitWindow(NewRegister.this, findViewById(R.id.loNewRegisterRoot), "正在获取激活码");
                // Blocked from repeat taps until the task fails or the countdown ends.
                v.setClickable(false);
                GetVerifyCode gc = new GetVerifyCode(p);
                gc.execute();
            }
        });

        cmdRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone mode sends the typed code for checking; mail mode first requires both
                // password entries to match.
                if (userType == PHONE_TYPE) {
                    PopupWindow p = Services.showWaitWindow(NewRegister.this, findViewById(R.id.loNewRegisterRoot), "");
                    RegisterNew rn = new RegisterNew(p);
                    rn.execute();
                } else if (userType == MAIL_TYPE) {
                    EditText et_psw1, et_psw2;
                    et_psw1 = (EditText) findViewById(R.id.mailregist_psw_input1);
                    EditText et_nickname = (EditText) findViewById(R.id.mailregist_nickname_input);

                    et_psw2 = (EditText) findViewById(R.id.mailregist_psw_input2);

                    String password = et_psw1.getText().toString();
                    String passwordAgain = et_psw2.getText().toString();
                    String nickname = et_nickname.getText().toString();
                    // Matching passwords lock both fields while the request runs; RegisterMailNew
                    // unlocks them on failure.
                    if (password.equals(passwordAgain)) {
                        et_psw1.setEnabled(false);
                        et_psw2.setEnabled(false);
                        PopupWindow p = Services.showWaitWindow(NewRegister.this, findViewById(R.id.loNewRegisterRoot), "");

                        RegisterMailNew rmn = new RegisterMailNew(p);
                        rmn.execute();
                    } else {
                        // On a mismatch only the confirm field is cleared, and nothing is sent.
                        Toast.makeText(NewRegister.this, "两次密码不一致！", Toast.LENGTH_SHORT).show();
                        et_psw2.setText("");
                        et_psw1.setEnabled(true);
                        et_psw2.setEnabled(true);
                    }
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A resend countdown still running stops with the screen.
        if (timer != null)
            timer.cancel();
    }

    /**
     * Runs the mail registration on a plain thread and hands a non-null Result to handler as
     * MSG_MAILREGIST_FINISH; a null result posts nothing, so the fields stay as they were.
     */
    private void mailRegist() {
        new Thread() {
            @Override
            public void run() {
                EditText txtUser = (EditText) findViewById(R.id.txtNewUserUser);
                et_nickName = (EditText) findViewById(R.id.mailregist_nickname_input);
                mailUserName = (txtUser).getText().toString();
                Result r = Services.LoginRegister(mailUserName, et_psw1.getText().toString(), et_nickName.getText()
                        .toString(), Services.getAppVersion(NewRegister.this));
                Message msg = new Message();
                mWindow.dismiss();
                if (r != null) {
                    msg.what = MSG_MAILREGIST_FINISH;
                    msg.obj = r;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Registers the mail account with the first password, the nickname and the app version; the
     * result leads either to a confirm dialog or to an error message.
     */
    private class RegisterMailNew extends AsyncTask<Void, Void, Result> {

        PopupWindow mWindow;

        public RegisterMailNew(PopupWindow p) {
            mWindow = p;
        }

        protected Result doInBackground(Void... params) {

            EditText txtUser = (EditText) findViewById(R.id.txtNewUserUser);
            et_nickName = (EditText) findViewById(R.id.mailregist_nickname_input);
            // Stored here so the dialog's OK handler can still return the address after the task
            // has ended.
            mailUserName = (txtUser).getText().toString();
            return Services.LoginRegister(mailUserName, et_psw1.getText().toString(), et_nickName.getText()
                    .toString(), Services.getAppVersion(NewRegister.this));
        }

        protected void onPostExecute(final Result result) {
            this.mWindow.dismiss();
            // After the wait window is dismissed, a finishing activity gets neither a dialog nor a
            // message.
            if (isFinishing())
                return;
            if (result != null && result.success) {
                new AlertDialog.Builder(NewRegister.this).setTitle("提示").setMessage("您已成功注册,请前往邮箱激活")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only confirming the dialog returns MailNumber with
                                // RESULT_MAIL_OK and closes the screen.
                                TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
                                Intent intent = new Intent();
                                Log.d("my", "手机号 注册 回传号码：" + txtUser.getText().toString());
                                Intent iregist = new Intent();
                                iregist.putExtra("MailNumber", mailUserName);
                                setResult(MainActivity.RESULT_MAIL_OK, iregist);
                                NewRegister.this.finish();
                            }
                        }).show();
            } else {

                // Failure re-enables the password fields the click handler locked, so the user can
                // correct them.
                showMessage(true, result != null ? result.msg : "网络异常");
                et_psw1.setEnabled(true);
                et_psw2.setEnabled(true);
            }
        }

    }

    /**
     * Phone registration: sends the mobile and the typed code to Services for checking.
     */
    private class RegisterNew extends AsyncTask<Void, Void, Result> {

        PopupWindow mWindow;

        public RegisterNew(PopupWindow p) {
            mWindow = p;
        }

        protected Result doInBackground(Void... params) {

            TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
            TextView txtCode = (TextView) findViewById(R.id.txtNewUserVerifyCode);
            String mobile = txtUser.getText().toString();
            String verifyCode = txtCode.getText().toString();
            return Services.LoginCheckVerifyCode(mobile, verifyCode);
        }

        protected void onPostExecute(Result result) {
            this.mWindow.dismiss();
            if (isFinishing())
                return;
            if (result != null && result.success) {
                new AlertDialog.Builder(NewRegister.this).setTitle("提示").setMessage("您已成功注册，请设置密码。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView txtUser = (TextView) findViewById(R.id.txtNewUserUser);
                                Intent intent = new Intent();
                                Log.d("my", "手机号 注册 回传号码：" + txtUser.getText().toString());
                                // The caller receives the mobile as PhoneNumber together with
                                // RESULT_OK.
                                intent.putExtra("PhoneNumber", txtUser.getText().toString());
                                setResult(RESULT_OK, intent);
                                NewRegister.this.finish();
                            }
                        }).show();
            } else {
                Log.d("my", "返回的 msg值：" + (result != null ? result.msg : null));
                // A null result is shown as the generic network error, as in the other tasks.
                showMessage(true, result != null ? result.msg : "网络异常");
            }
        }

    }

}
