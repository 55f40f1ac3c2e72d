/*
 * Shows the details of a charging session that has just started, read from the "data" bundle of
 * the launching intent, as a two-column label/value list, and offers a button that opens the
 * monitor screen. onCreate fills the row list through initLVData before the adapter is built, so
 * the list is complete when first drawn and needs no change notification. initLVData also stores
 * the trade and stake numbers that the monitor button forwards. The handler only reacts to the
 * EXCEPTION code, by closing the progress dialog and showing any message text.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ChargeStartActivity extends BaseActivity {
    private ListView mListView;
    private CustomProgressDialog dialog = null;
    private SimpleAdapter chargeAdapter = null;
    /**
     * Backing rows for the list view; each map holds an "info_field" label and an "info_value"
     * text, the two keys the adapter binds to views.
     */
    private ArrayList<HashMap<String, Object>> chargeList;

    private static final int EXCEPTION = 0;
    /**
     * Set by initLVData during onCreate and read later by the monitor button's click listener.
     */
    private String tradeno;
    private String stakeno;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 出现异常时处理
                case EXCEPTION:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The toast text is msg.obj.toString(); a message with no object only closes
                    // the dialog.
                    if (msg.obj != null) {
                        Toast.makeText(ChargeStartActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_start);

        // The list must exist before initLVData appends to it.
        chargeList = new ArrayList<HashMap<String, Object>>();
        initLVData();
        mListView = (ListView) findViewById(R.id.lvw_charge_start);
        // The key order matches the view-id order below, so "info_field" fills R.id.info_field and
        // "info_value" fills R.id.info_value.
        String[] names = new String[] {"info_field", "info_value"};
        chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, names, new int[] {
                R.id.info_field, R.id.info_value});
        mListView.setAdapter(chargeAdapter);

        Button charge_monitor = (Button) findViewById(R.id.btn_charge_monitor);
        charge_monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("stakeno", stakeno);
                intent.putExtra("tradeno", tradeno);
                intent.setClass(ChargeStartActivity.this, ChargeMonitorActivity.class);
                startActivity(intent);
                // backBtn does not read its View argument, so null is passed; this screen closes
                // once the monitor is started.
                backBtn(null);
            }
        });
    }

    /**
     * Appends five rows in fixed order: tradeno, stakeno, addr, time, usr. Each row gets a new map
     * because the list keeps references, and reusing one map would leave every row showing the
     * last values.
     */
    private void initLVData() {

        // 获取启动本Activity的Intent
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("info_field", "交易流水:");
        tradeno = bundle.getString("tradeno");
        map.put("info_value", tradeno);
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "桩  编  号:");
        stakeno = bundle.getString("stakeno");
        map.put("info_value", stakeno);
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "地　　址:");
        map.put("info_value", bundle.getString("addr"));
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "交易时间:");
        map.put("info_value", bundle.getString("time"));
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "交  易  人:");
        map.put("info_value", bundle.getString("usr"));
        chargeList.add(map);
    }

    /**
     * Removes this activity from the application's registry before finishing it; the View
     * parameter gives it a click-handler signature.
     */
    public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
