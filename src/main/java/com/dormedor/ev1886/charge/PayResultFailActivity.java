/*
 * Shows the failure text passed in the "msg" string extra and, on back, removes itself from the
 * application's activity registry before finishing.
 */
package com.dormedor.ev1886.charge;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;

public class PayResultFailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result2);

        String msg = getIntent().getStringExtra("msg");
        TextView txt_pay_msg = (TextView) findViewById(R.id.txt_pay_msg);
        txt_pay_msg.setText(msg);

    }

    public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
