/*
 * Shows a charging trade's number, amount, stake number and address, lets the user rate the
 * session, and pays the amount through Alipay or WeChat, or settles a zero amount with the server.
 * The order details are read from Intent extras in onCreate and kept in fields that every later
 * step reads. Each network or SDK call runs on its own background thread and reports back through
 * mHandler, which runs on the UI thread and opens the success or failure screen, shows a toast, or
 * restores the review icons. After a successful payment, the charge screens listed in
 * MainApplication's mList are finished along with this one.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.pay.alipay.PayResult;
import com.dormedor.ev1886.pay.wechat.WechatUtil;
import com.dormedor.ev1886.utils.StringUtils;
import com.dormedor.ev1886.wxapi.WXPayEntryActivity;
import com.dormedor.ev1886.zbar.CaptureActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePayActivity extends BaseActivity {
    /**
     * Trade number taken from the Intent; it is sent with every server request and passed on to
     * the result screens.
     */
    private String tradeno;
    /**
     * Amount to pay as a decimal string; chargePay parses it to choose between a refusal, the
     * zero-amount path and a real payment.
     */
    private String money;
    /**
     * Current rating: "0" is good, "1" is bad, and any other value leaves both icons as laid out;
     * it changes only after the server accepts a review.
     */
    private String review;
    /**
     * Forwarded unchanged to the result screens under the key "verify", and given to
     * WXPayEntryActivity on the WeChat path.
     */
    private String random;
    private String stakeno;
    private String addr;

    private RadioGroup radioGroup;
    private RadioButton alipayRadio;
    private RadioButton wechatRadio;
    /**
     * Progress dialog shared by payment and review; each new request replaces the reference, and
     * worker threads dismiss whichever dialog it holds.
     */
    private CustomProgressDialog dialog = null;
    /**
     * Selected payment method, kept in step with the radio group; it is "alipay" until the user
     * picks WeChat.
     */
    private String payStyle = "alipay";

    private ImageView goodReview = null;
    private ImageView badReview = null;

    /**
     * Alipay pay result; msg.obj is the raw result string returned by PayTask.pay.
     */
    private static final int SDK_PAY_FLAG = 0;

    /**
     * Account-check result; msg.obj is the Boolean from checkAccountIfExist.
     */
    private static final int SDK_CHECK_FLAG = 1;

    /**
     * Any failed request, parse or payment setup; msg.obj is the text to show, and the review
     * icons are also redrawn from the stored rating.
     */
    private static final int TRADE_PAY_ERROR = 2;
    /**
     * A zero-amount trade that the server has settled.
     */
    private static final int TRADE_PAY_ZERO = 3;

    private IWXAPI api;

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread; the worker threads use it to touch views and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult splits the raw SDK string into the status code, the success flag
                    // and the total fee read below.
                    PayResult payResult = new PayResult((String) msg.obj);

                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    String success = payResult.getSuccess();
                    // The amount reported in the Alipay result, not the local money field, is what
                    // the success screen receives as "amt".
                    String totalFee = payResult.getTotal_fee();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")
                            && "true".equalsIgnoreCase(success)) {
                        Intent intent = new Intent();
                        intent.putExtra("verify", random);
                        intent.putExtra("tradeno", tradeno);
                        intent.putExtra("amt", totalFee);
                        intent.putExtra("stakeno", stakeno);
                        intent.setClass(ChargePayActivity.this, PayResultSuccActivity.class);
                        startActivity(intent);
                        // The listed charge screens are finished so the user does not return to
                        // them from the success screen; matches are gathered first and finished in
                        // a second loop, so removeActivity is only called after the walk over
                        // mList is done.
                        List<Activity> list = MainApplication.getInstance().mList;
                        List<Activity> tmp = new ArrayList<>();
                        for (Iterator<Activity> iter = list.iterator(); iter.hasNext(); ) {
                            Activity act = iter.next();
                            if ((act instanceof ChargeEndActivity)
                                    || (act instanceof ChargeDetailActivity)
                                    || (act instanceof StakeChgDetailActivity)) {
                                tmp.add(act);
                            }
                        }

                        for (Iterator<Activity> iter = tmp.iterator(); iter.hasNext(); ) {
                            Activity act = iter.next();
                            MainApplication.getInstance().removeActivity(act);
                            act.finish();
                        }
                        // Finishes this activity as well, leaving the success screen on top.
                        backBtn(null);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(ChargePayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        Intent intent = new Intent();
                        intent.putExtra("msg", "订单支付失败");
                        intent.setClass(ChargePayActivity.this, PayResultFailActivity.class);
                        startActivity(intent);
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        Intent intent = new Intent();
                        intent.putExtra("msg", "网络连接出错");
                        intent.setClass(ChargePayActivity.this, PayResultFailActivity.class);
                        startActivity(intent);
                    }
                    // A status that matches none of the branches above ends here with no feedback
                    // to the user.
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // obj holds the Boolean from checkAccountIfExist, so the toast ends with true
                    // or false.
                    if (msg.obj != null) {
                        Toast.makeText(ChargePayActivity.this, "检查结果为：" + msg.obj,
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
                case TRADE_PAY_ERROR: {
                    // a failed review puts the icons back on the stored review
                    goodReview.setImageResource("0".equals(review) ? R.mipmap.icon_good_pressed : R.mipmap.icon_good_normal);
                    badReview.setImageResource("1".equals(review) ? R.mipmap.icon_bad_pressed : R.mipmap.icon_bad_normal);
                    if (msg.obj != null) {
                        Toast.makeText(ChargePayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Same navigation as a paid trade, but "amt" is fixed at 0.00 and no stakeno extra
                // is sent; a different set of screens is closed: scan, monitor, detail and stake
                // detail, not ChargeEndActivity.
                case TRADE_PAY_ZERO: {
                    Intent intent = new Intent();
                    intent.putExtra("verify", random);
                    intent.putExtra("tradeno", tradeno);
                    intent.putExtra("amt", "0.00");
                    intent.setClass(ChargePayActivity.this, PayResultSuccActivity.class);
                    startActivity(intent);
                    List<Activity> list = MainApplication.getInstance().mList;
                    List<Activity> tmp = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Activity activity = list.get(i);
                        if ((activity instanceof ChargeDetailActivity)
                                || (activity instanceof CaptureActivity)
                                || (activity instanceof ChargeMonitorActivity)
                                || (activity instanceof StakeChgDetailActivity)) {
                            tmp.add(activity);
                        }
                    }

                    for (int i = 0; i < tmp.size(); i++) {
                        Activity activity = tmp.get(i);
                        MainApplication.getInstance().removeActivity(activity);
                        activity.finish();
                    }
                    backBtn(null);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_pay);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        // All order data is read once here; the request threads later read these fields, not the
        // Intent.
        Intent intent = getIntent();
        random = intent.getStringExtra("random");
        tradeno = intent.getStringExtra("tradeno");
        review = intent.getStringExtra("review");
        money = intent.getStringExtra("amt");
        stakeno = intent.getStringExtra("stakeno");
        addr = intent.getStringExtra("addr");

        // initView must run after the fields are set, because it writes them into the labels and
        // uses review to pick the icons.
        initView();
    }

    private void initView() {
        TextView txt_flow = (TextView) findViewById(R.id.txt_flow_no);
        txt_flow.setText(tradeno);
        TextView txt_amt = (TextView) findViewById(R.id.txt_rcv_amt);
        txt_amt.setText(money + "元");
        TextView stakeNo = (TextView) findViewById(R.id.txt_stake_no);
        stakeNo.setText(stakeno);
        TextView stakeAddr = (TextView) findViewById(R.id.txt_stake_addr);
        stakeAddr.setText(addr);

        radioGroup = (RadioGroup) findViewById(R.id.rg_group_type);
        alipayRadio = (RadioButton) findViewById(R.id.rb_alipay);
        wechatRadio = (RadioButton) findViewById(R.id.rb_wechat);
        // The checked id is compared with the two buttons, so any other id leaves payStyle at its
        // previous value.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == alipayRadio.getId()) {
                    payStyle = "alipay";
                } else if (checkedId == wechatRadio.getId()) {
                    payStyle = "wechat";
                }
            }
        });

        goodReview = (ImageView) findViewById(R.id.img_good_review);
        badReview = (ImageView) findViewById(R.id.img_bad_review);
        // With no stored rating, both icons keep the images from the layout.
        if ("0".equals(review)) {
            goodReview.setImageResource(R.mipmap.icon_good_pressed);
            badReview.setImageResource(R.mipmap.icon_bad_normal);
        } else if ("1".equals(review)) {
            goodReview.setImageResource(R.mipmap.icon_good_normal);
            badReview.setImageResource(R.mipmap.icon_bad_pressed);
        }
    }

    /**
     * call alipay or wechat sdk pay. 调用SDK支付
     */
    public void chargePay(View view) {
        // The amount decides the path. "-1" parses below zero and shows a toast. "0.00" parses to
        // 0.0 and goes to dealTradeZero. "12.50" goes to the method in payStyle. An empty amount
        // shows the toast in the final else.
        if (!StringUtils.isEmpty(money)) {
            double ss = Double.parseDouble(money);
            if (ss < 0.00) {
                Toast.makeText(this, "请确认支付金额有效，然后重新支付", Toast.LENGTH_SHORT).show();
            } else if (ss == 0.00) {
                dealTradeZero();
            } else {
                // payStyle holds a single value, so at most one of the two blocks below runs.
                if ("alipay".equals(payStyle)) {
                    dialog = CustomProgressDialog.createDialog(this);
                    dialog.setMessage("支付交易进行中...");
                    dialog.show();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 获取订单支付信息
                                String result = obtainAlipayOrder(money, tradeno);
                                // The progress dialog is dismissed before the Alipay SDK opens its
                                // own screen.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // obtainAlipayOrder always returns text that parses, falling back
                                // to a built object whose success is 'false'. A server or parse
                                // failure therefore lands in the else branch with its message.
                                JSONObject jsonObject = new JSONObject(result);
                                String success = jsonObject.getString("success");
                                if ("true".equals(success)) {
                                    // 设置支付宝SDK
                                    PayTask alipay = new PayTask(ChargePayActivity.this);
                                    String payInfo = jsonObject.getString("data");
                                    // 调用支付接口，获取支付结果
                                    String payResult = alipay.pay(payInfo);
                                    // 回传给页面
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = payResult;
                                    mHandler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = TRADE_PAY_ERROR;
                                    msg.obj = jsonObject.getString("message");
                                    mHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Log.v("error", e.getMessage());
                                Message msg = new Message();
                                msg.what = TRADE_PAY_ERROR;
                                msg.obj = e.getMessage();
                                mHandler.sendMessage(msg);
                            }
                        }
                    };

                    Thread payThread = new Thread(payRunnable);

                    payThread.start();
                }

                if ("wechat".equals(payStyle)) {
                    dialog = CustomProgressDialog.createDialog(this);
                    dialog.setMessage("正在获取预支付订单...");
                    dialog.show();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 获取订单支付信息
                                String result = genPrepay(money, tradeno);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                JSONObject jsonObject = new JSONObject(result);
                                String success = jsonObject.getString("success");
                                if ("true".equals(success)) {
                                    // The server supplies prepayid, appid and mchid; the nonce,
                                    // timestamp and signature are made on the device.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String prepayid = data.getString("prepayid");
                                    String appid = data.getString("appid");
                                    String mchid = data.getString("mchid");

                                    PayReq req = new PayReq();
                                    req.appId = appid;
                                    req.partnerId = mchid;
                                    req.prepayId = prepayid;
                                    // packageValue is the prepay id behind the fixed prefix
                                    // prepay_id=, and the same string goes into the signature.
                                    req.packageValue = "prepay_id=" + prepayid;
                                    req.nonceStr = WechatUtil.genNonceStr();
                                    req.timeStamp = String.valueOf(WechatUtil.genTimeStamp());
                                    // The signature parameters are added in ascending key order,
                                    // and each value is the one already set on req, so the
                                    // signature covers exactly the fields that are sent.
                                    List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                                    signParams.add(new BasicNameValuePair("appid", req.appId));
                                    signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                                    signParams.add(new BasicNameValuePair("package", req.packageValue));
                                    signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                                    signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                                    signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

                                    req.sign = WechatUtil.genAppSign(signParams);
                                    Log.e("orion", signParams.toString());
                                    // These static fields are filled before sendReq, so
                                    // WXPayEntryActivity already holds this trade's number, verify
                                    // value, fee and stake when the request leaves; "chg" is the
                                    // type recorded for it.
                                    WXPayEntryActivity.type = "chg";
                                    WXPayEntryActivity.tradeno = tradeno;
                                    WXPayEntryActivity.verify = random;
                                    WXPayEntryActivity.fee = money + "";
                                    WXPayEntryActivity.stakeno = stakeno;
                                    // sendReq hands off to WeChat; a successful request posts
                                    // nothing to mHandler, so no result for this path is handled
                                    // in this class.
                                    api.sendReq(req);
                                } else {
                                    Message msg = new Message();
                                    msg.what = TRADE_PAY_ERROR;
                                    msg.obj = jsonObject.getString("message");
                                    mHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log.v("error", e.getMessage());
                                Message msg = new Message();
                                msg.what = TRADE_PAY_ERROR;
                                msg.obj = e.getMessage();
                                mHandler.sendMessage(msg);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    };

                    Thread payThread = new Thread(payRunnable);

                    payThread.start();
                }

            }
        } else {
            Toast.makeText(this, "请确认金额，然后开始支付", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Settles a zero-amount trade using only its trade number; every outcome, including a
     * transport error, reaches mHandler as TRADE_PAY_ZERO or TRADE_PAY_ERROR.
     */
    private void dealTradeZero() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = AppHelper.HTTPRUL + "a/app/trade/tradezero";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tradeno", tradeno));
                WebHelperResponse respone = WebHepler.postData(urlStr, params);
                if (respone.IsOk) {
                    String msg = respone.ResponseText;
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        String success = jsonObject.getString("success");
                        if ("true".equals(success)) {
                            mHandler.obtainMessage(TRADE_PAY_ZERO, "充电完成！").sendToTarget();
                        } else {
                            mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.obtainMessage(TRADE_PAY_ERROR, "解析返回结果出现异常！").sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(TRADE_PAY_ERROR, respone.ErrMsg).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Posts the amount and trade number to the charge Alipay endpoint and returns text the caller
     * can always parse: the response if it is a JSON object, otherwise a failure object whose
     * message says either that parsing failed or that the server could not be reached.
     */
    private String obtainAlipayOrder(String money, String tradeno) {
        String result;
        String urlStr = AppHelper.HTTPRUL + "a/app/chg/alipay";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("money", money));
        params.add(new BasicNameValuePair("tradeno", tradeno));

        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            result = respone.ResponseText;
            try {
                // Parsed only to test the text; the object is discarded and the caller parses it
                // again.
                new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
                result = "{success:'false',message:'解析返回数据时出现异常！'}";
            }
        } else {
            result = "{success:'false',message:'连接不到服务器！'}";
        }
        return result;
    }

    /**
     * Works like obtainAlipayOrder but against the WeChat endpoint; on success the caller expects
     * a data object holding prepayid, appid and mchid.
     */
    private String genPrepay(String money, String tradeno) {
        String result;
        String urlStr = AppHelper.HTTPRUL + "a/app/chg/wechat";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("money", money));
        params.add(new BasicNameValuePair("tradeno", tradeno));

        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            result = respone.ResponseText;
            try {
                new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
                result = "{success:'false',message:'解析返回数据时出现异常！'}";
            }
        } else {
            result = "{success:'false',message:'连接不到服务器！'}";
        }
        return result;
    }

    /**
     * Removes this activity from MainApplication's list and finishes it; the handlers pass null
     * because the view is never read.
     */
    public void backBtn(View view) {
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }

    /**
     * get the sdk version. 获取SDK版本号
     */
    public void getSDKVersion() {
        // Builds a PayTask on this activity and shows the Alipay SDK version string as a toast.
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * check whether the device has authentication alipay account.</br> 查询终端设备是否存在支付宝认证账户
     */
    public void check(View v) {
        // checkAccountIfExist runs on a worker thread, and its Boolean result is passed to
        // mHandler as SDK_CHECK_FLAG for the toast.
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(ChargePayActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * Does nothing if the rating is already good; otherwise the icons switch at once and doReview
     * sends "0".
     */
    public void doGoodReview(View view) {
        if (!"0".equals(review)) {
            goodReview.setImageResource(R.mipmap.icon_good_pressed);
            badReview.setImageResource(R.mipmap.icon_bad_normal);
            doReview("0");
        }
    }

    /**
     * Does nothing if the rating is already bad; otherwise the icons switch at once and doReview
     * sends "1".
     */
    public void doBadReview(View view) {
        if (!"1".equals(review)) {
            goodReview.setImageResource(R.mipmap.icon_good_normal);
            badReview.setImageResource(R.mipmap.icon_bad_pressed);
            doReview("1");
        }
    }

    /**
     * Sends rating r for this trade. review changes to r only when the server answers true, so on
     * failure TRADE_PAY_ERROR restores the icons from the old value. Example: review is "0" and
     * the user taps bad, so the icons show bad; if the server refuses, they go back to good.
     */
    private void doReview(final String r) {
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后...");
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = AppHelper.HTTPRUL + "a/app/chg/review";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tradeno", tradeno));
                params.add(new BasicNameValuePair("review", r));
                WebHelperResponse respone = WebHepler.postData(urlStr, params);
                // The dialog is dismissed whatever the result, before the response is examined.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (respone.IsOk) {
                    String msg = respone.ResponseText;
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        String success = jsonObject.getString("success");
                        if ("true".equals(success)) {
                            // No message is sent on success, because the icons already show r.
                            review = r;
                        } else {
                            mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        mHandler.obtainMessage(TRADE_PAY_ERROR, "评价失败！").sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(TRADE_PAY_ERROR, respone.ErrMsg).sendToTarget();
                }
            }
        }).start();
    }

}
