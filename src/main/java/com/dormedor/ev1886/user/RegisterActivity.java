/*
 * Collects a phone number, verification code, real name and a password entered twice, checks them
 * locally, then posts them to the server's registration endpoint. Network calls run on new
 * threads, and every message for the user is posted to the handler, which runs on the thread that
 * created the activity and shows toasts and the countdown. Requesting a code starts a one-second
 * timer that disables the code button for 60 ticks, and the timer field doubles as the "countdown
 * running" flag. When the reply's "success" is the text "true", the user is sent to
 * BindEmailActivity.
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

public class RegisterActivity extends BaseActivity {

    /**
     * Message kinds for the handler: MSG_VERIFY advances the countdown by one tick, and MSG_ERROR
     * toasts msg.obj, which is also used for success notices.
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
     * Seconds left in the countdown. Each tick shows it and then decrements it, and it is reset to
     * 60 when it reaches 0.
     */
    private int timeNum = 60;

    /**
     * Non-null only while a countdown runs. It is set in sendVerifyCode and cleared by the handler
     * when the countdown ends, and that is what blocks repeated code requests.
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
                    // Trace: the first tick (0 s) shows "60秒" and leaves 59. The tick at 58 s
                    // shows "2秒" and leaves 1. The tick at 59 s sets "1秒", drops to 0 and restores
                    // the button in the same call.
                    timeNum--;
                    if (timeNum <= 0) { // 如果倒计时结束，恢复按钮状态
                        // Cancelling stops further ticks. Nulling timer lets sendVerifyCode run
                        // again, and timeNum returns to 60 for the next run.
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
                    // A null text, such as a null ErrMsg, is skipped instead of toasted.
                    if (msg.obj != null)
                        Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_reg);

        usrPhone = (EditText) findViewById(R.id.txt_user_phone);
        usrName = (EditText) findViewById(R.id.txt_user_name);
        verifyCode = (EditText) findViewById(R.id.txt_verify_code);
        usrPwd = (EditText) findViewById(R.id.txt_user_pw);
        usrPwdCfm = (EditText) findViewById(R.id.txt_user_pw1);
        btnVerify = (Button) findViewById(R.id.btn_fetch_verify);
        btn_submit = (Button) findViewById(R.id.btn_user_submit);
        // Each tap starts its own thread for registerInfo, so the blocking HTTP call stays off the
        // handler's thread.
        btn_submit.setOnClickListener(new SubmitBtnClickListiner());
    }

    private class SubmitBtnClickListiner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    registerInfo();
                }
            }).start();
        }
    }

    /**
     * 验证填写的注册信息，返回是否通过验证
     */
    private boolean checkRegisterInfo() {
        // Checks run in the order phone, code, name, passwords, and the first failure posts its
        // message and returns false, so only one toast appears. For example, a bad phone with an
        // empty code shows only the phone message. This runs on a worker thread, which is why
        // messages go through the handler.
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
        String name = usrName.getText().toString();
        if (name == null || name.equals("")) {
            handler.obtainMessage(MSG_ERROR, "请填写真实姓名！").sendToTarget();
            return result;
        }
        String pw = usrPwd.getText().toString();
        String pw1 = usrPwdCfm.getText().toString();
        // Both password fields must be non-empty by StringUtils.isEmpty and equal; "abc" against
        // "abd" fails here.
        if (StringUtils.isEmpty(pw) || StringUtils.isEmpty(pw1)
                || !pw.equals(pw1)) {
            handler.obtainMessage(MSG_ERROR, "密码为空或两次密码不一致！").sendToTarget();
            return result;
        }
        result = true;
        return result;
    }

    /**
     * 注册
     *
     */
    private void registerInfo() {
        // On failed validation this returns silently, because checkRegisterInfo has already posted
        // the reason.
        if (checkRegisterInfo()) {
            try {
                String urlStr = AppHelper.HTTPRUL + "f/app/login/reg";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The endpoint receives mobile, name, pwd and code. pwd comes from the first
                // password field, and the confirmation field is used only by the local check.
                params.add(new BasicNameValuePair("mobile", usrPhone.getText()
                        .toString()));
                params.add(new BasicNameValuePair("name", usrName.getText()
                        .toString()));
                params.add(new BasicNameValuePair("pwd", usrPwd.getText()
                        .toString()));
                params.add(new BasicNameValuePair("code", verifyCode.getText()
                        .toString()));
                // This blocks the worker thread until the server replies. Any exception from here
                // on is logged and toasted as a failed registration.
                WebHelperResponse respone = WebHepler.postData(
                        urlStr, params);
                if (respone.IsOk) {
                    String msg = respone.ResponseText;
                    /* 将返回的数据转换成JSONObject */
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // getString throws if "success" is missing; that JSONException is logged
                        // and toasted as a failure. Only the text "true" counts as success; any
                        // other value shows the server's "message".
                        String success = jsonObject.getString("success");
                        if ("true".equals(success)) {
                            // 在后台线程中运行，提示交给handler显示
                            handler.obtainMessage(MSG_ERROR, "注册成功！").sendToTarget();
                            Intent intent = new Intent();
                            // BindEmailActivity receives type="reg" here, while ResetPwActivity
                            // starts it with no extra.
                            intent.putExtra("type", "reg");
                            intent.setClass(RegisterActivity.this, BindEmailActivity.class);
                            startActivity(intent);
                        } else {
                            handler.obtainMessage(MSG_ERROR,
                                    jsonObject.getString("message")).sendToTarget();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        handler.obtainMessage(MSG_ERROR, "注册失败，请重试！").sendToTarget();
                    }
                } else {
                    // The request itself failed, so the helper's ErrMsg is toasted, or nothing is
                    // shown if it is null.
                    handler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.obtainMessage(MSG_ERROR, "注册失败，请重试！").sendToTarget();
            }
        }
    }

    public void sendVerifyCode(View view) {
        // Because timer serves as the running flag, a tap during the countdown does nothing and
        // sends no second request.
        if (timer != null) { // 倒计时未结束
            return;
        }
        final String phone = usrPhone.getText().toString();
        // This runs on the click's thread, so the toast is shown directly instead of through the
        // handler.
        if (!Validate.checkMobile(phone)) {
            Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_VERIFY);
            }
        };
        // The first tick fires at once, then one every 1000 ms. The countdown starts before the
        // request and runs whatever its result.
        timer.schedule(task, 0, 1000);
        // The post runs on its own thread. A failed or non-JSON reply is toasted, but other
        // exceptions are only logged.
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
        // Stops pending ticks so they no longer reach the handler after destruction. timer is null
        // whenever no countdown is running.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public void backBtn(View view) {
        // Removes this activity through MainApplication before finishing it.
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }
}
