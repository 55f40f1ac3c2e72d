/*
 * Resets a password: it takes a phone number, verification code and a new password entered twice,
 * checks them locally, and posts them with the name field to the server's reset endpoint. The
 * structure matches registration: worker threads do the HTTP calls, and one handler turns their
 * results into toasts and drives the 60-tick verification-code countdown. The timer field is the
 * guard that keeps a second code request from starting while a countdown runs. When the reply's
 * "success" is "true", BindEmailActivity is started.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.Validate;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwActivity extends BaseActivity {

    /**
     * MSG_VERIFY drives one countdown tick, and MSG_ERROR toasts msg.obj for any notice, success
     * ones included.
     */
    private static final int MSG_VERIFY = 0;
    private static final int MSG_ERROR = 1;

    private Button btn_submit;
    private Button btnVerify = null;
    private EditText usrPhone;
    private EditText usrName;
    private EditText verifyCode;
    private EditText usrPwd;
    private EditText usrPwdCfm;

    /**
     * Countdown value, shown and then decremented on each tick, and restored to 60 when it hits 0.
     */
    private int timeNum = 60;

    /**
     * Non-null from the start of a countdown until the handler clears it at the end;
     * sendVerifyCode returns early while it is set.
     */
    private Timer timer = null;
    private TimerTask task = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VERIFY:
                    // 更改倒计时的显示数字和显示的背景图
                    btnVerify.setBackgroundResource(R.drawable.btn_user_disable);
                    btnVerify.setClickable(false);
                    btnVerify.setText(timeNum + "秒");
                    // Trace: tick 1 at 0 s shows "60秒" and leaves 59. Tick 59 at 58 s shows "2秒"
                    // and leaves 1. Tick 60 at 59 s drops to 0 and restores the button in the same
                    // call.
                    timeNum--;
                    if (timeNum <= 0) { // 如果倒计时结束，恢复按钮状态
                        // Ending the countdown cancels the timer, clears timer so a new request is
                        // allowed, and resets timeNum to 60.
                        timer.cancel();
                        btnVerify.setBackgroundResource(R.drawable.btn_user_submit);
                        btnVerify.setClickable(true);
                        btnVerify.setText("获取验证码");
                        timer = null;
                        task = null;
                        timeNum = 60;
                    }
                    break;
                case MSG_ERROR:
                    // Null texts, such as a null ErrMsg, are not toasted.
                    if (msg.obj != null)
                        Toast.makeText(ResetPwActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_reset_pw);

        usrPhone = (EditText) findViewById(R.id.txt_user_phone);
        usrName = (EditText) findViewById(R.id.txt_user_name);
        verifyCode = (EditText) findViewById(R.id.txt_verify_code);
        usrPwd = (EditText) findViewById(R.id.txt_user_pw);
        usrPwdCfm = (EditText) findViewById(R.id.txt_user_pw1);
        btnVerify = (Button) findViewById(R.id.btn_fetch_verify);
        btn_submit = (Button) findViewById(R.id.btn_user_submit);
        // Each tap runs resetPw on a new thread, keeping the blocking request off the handler's
        // thread.
        btn_submit.setOnClickListener(new SubmitBtnClickListiner());
    }

    private class SubmitBtnClickListiner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    resetPw();
                }
            }).start();
        }
    }

    /**
     * 验证填写的重置信息，返回是否通过验证
     */
    private boolean checkResetInfo() {
        // Checks are phone, code, then passwords, and the first failure posts one message and
        // returns false. Unlike registration, the name field is not among them.
        boolean result = false;
        String phone = usrPhone.getText().toString();
        if (!Validate.checkMobile(phone)) {
            handler.obtainMessage(MSG_ERROR, "请输入正确的手机号码！").sendToTarget();
            return result;
        }
        String verify = verifyCode.getText().toString();
        if (verify == null || verify.equals("")) {
            handler.obtainMessage(MSG_ERROR, "请输入验证码！").sendToTarget();
            return result;
        }
        String pw = usrPwd.getText().toString();
        String pw1 = usrPwdCfm.getText().toString();
        // Both fields must be non-empty by StringUtils.isEmpty and identical; "abc" against "abd"
        // posts the password message.
        if (StringUtils.isEmpty(pw) || StringUtils.isEmpty(pw1)
                || !pw.equals(pw1)) {
            handler.obtainMessage(MSG_ERROR, "密码为空或两次密码不一致！").sendToTarget();
            return result;
        }
        result = true;
        return result;
    }

    /**
     * 重置密码
     *
     */
    private void resetPw() {
        // When validation fails, nothing more happens here, since checkResetInfo has already
        // posted the reason.
        if (checkResetInfo()) {
            try {
                String urlStr = AppHelper.HTTPRUL + "f/app/login/resetpwd";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("mobile", usrPhone.getText()
                        .toString()));
                // The name field is sent as typed, even when empty, because checkResetInfo does
                // not test it.
                params.add(new BasicNameValuePair("name", usrName.getText()
                        .toString()));
                // pwd is the new password from the first field; the confirmation field serves only
                // the local equality check.
                params.add(new BasicNameValuePair("pwd", usrPwd.getText()
                        .toString()));
                params.add(new BasicNameValuePair("code", verifyCode.getText()
                        .toString()));
                // This blocks the worker thread until the server answers. A reply that is not JSON
                // or lacks "success" is toasted as a failed reset; other exceptions are only logged.
                WebHelperResponse respone = WebHepler.postData(
                        urlStr, params);
                if (respone.IsOk) {
                    String msg = respone.ResponseText;
                    /* 将返回的数据转换成JSONObject */
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // A missing "success" key throws, and that exception is toasted as a failure.
                        // Only the text "true" is treated as success; otherwise the server's
                        // "message" is shown.
                        String success = jsonObject.getString("success");
                        if ("true".equals(success)) {
                            // Posts the same success text that registration uses, then starts
                            // BindEmailActivity with no extras.
                            handler.obtainMessage(MSG_ERROR, "注册成功！").sendToTarget();
                            Intent intent = new Intent(ResetPwActivity.this, BindEmailActivity.class);
                            // This activity is not finished, so it remains beneath
                            // BindEmailActivity.
                            startActivity(intent);
                        } else {
                            handler.obtainMessage(MSG_ERROR,
                                    jsonObject.getString("message")).sendToTarget();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        handler.obtainMessage(MSG_ERROR, "重置密码失败，请重试！").sendToTarget();
                    }
                } else {
                    // For a failed request, the helper's ErrMsg is toasted when it is non-null.
                    handler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendVerifyCode(View view) {
        // While a countdown runs, timer is set and the tap is ignored, so only one code request is
        // made per countdown.
        if (timer != null) { // 倒计时未结束
            return;
        }
        final String phone = usrPhone.getText().toString();
        // Click handlers run on the main thread, so this toast is shown directly.
        if (!Validate.checkMobile(phone)) {
            Toast.makeText(ResetPwActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_VERIFY);
            }
        };
        // Ticks start at once and repeat every 1000 ms. The countdown runs whether or not the code
        // request succeeds.
        timer.schedule(task, 0, 1000);
        // The request runs on its own thread. Reply failures are toasted, while other exceptions
        // are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlStr = AppHelper.HTTPRUL + "f/home/sendMobileVadate";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("mobile", usrPhone.getText().toString()));
                    WebHelperResponse respone = WebHepler.postData(urlStr, params);
                    if (respone.IsOk) {
                        String msg = respone.ResponseText;
                        /*将返回的数据转换成JSONObject*/
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            String success = jsonObject.getString("success");
                            if ("true".equals(success)) {
                                handler.obtainMessage(MSG_ERROR, "成功发送验证信息到您的手机，请查看！").sendToTarget();
                            } else {
                                handler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            handler.obtainMessage(MSG_ERROR, "获取验证码失败，请重试！").sendToTarget();
                        }
                    } else {
                        handler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise keep posting to the handler; timer is null
        // when no countdown runs.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public void backBtn(View view) {
        // Removes this activity through MainApplication, then finishes it.
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }
}
