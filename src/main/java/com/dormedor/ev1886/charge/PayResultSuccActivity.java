/*
 * Shows a successful payment, with the verify code, amount and trade number taken from string
 * extras. As soon as the screen is created, it asks the server on a background thread to unlock
 * the stake named by the "stakeno" extra. The unlock result is only logged; the screen neither
 * waits for it nor changes because of it.
 */
package com.dormedor.ev1886.charge;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayResultSuccActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result1);

        String verify = getIntent().getStringExtra("verify");
        String tradeno = getIntent().getStringExtra("tradeno");
        String amt = getIntent().getStringExtra("amt");
        TextView txt_verify = (TextView) findViewById(R.id.txt_verify);
        txt_verify.setText(verify);

        TextView txt_pay_amt = (TextView) findViewById(R.id.txt_pay_amt);
        // The amount is inserted unformatted, so an extra of "12.50" shows as "成功支付12.50元".
        txt_pay_amt.setText("成功支付" + amt + "元");

        TextView txt_pay_tradeno = (TextView) findViewById(R.id.txt_pay_tradeno);
        txt_pay_tradeno.setText("订单号：" + tradeno);

        // Runs each time onCreate runs, so a re-created activity posts the unlock request again.
        unLockStake(getIntent().getStringExtra("stakeno"));
    }

    private void unLockStake(final String stakeno) {
        // The request runs on its own thread because Android rejects network calls on the main
        // thread; the thread touches no views, it only logs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = AppHelper.HTTPRUL +"a/app/trade/unlock";
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("stakeno", stakeno));
                WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
                if (respone.IsOk) {
                    String msg = respone.ResponseText;
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // getString turns a JSON boolean into text, so both true and "true" match
                        // here.
                        String success = jsonObject.getString("success");
                        if ("true".equals(success)) {
                            Log.i("evcg", "充电桩" + stakeno + "解锁成功！");
                        } else {
                            // If "message" is missing, getString throws a JSONException, which the
                            // catch below logs.
                            Log.e("evcg", jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        Log.e("evcg", e.getMessage());
                    }

                } else {
                    // IsOk false covers transport or server failures; only ErrMsg is logged.
                    Log.e("evcg", respone.ErrMsg);
                }
            }
        }).start();
    }

    public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
