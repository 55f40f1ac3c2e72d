/*
 * Shows a cancelled charge as a two-column list built from the Bundle passed under "data": trade
 * number, stake number, address and cancel time. The rows are built in onCreate before the adapter
 * is attached, and the back button removes the activity from MainApplication's list before
 * finishing it.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ChargeQuitActivity extends BaseActivity {

    private ListView mListView;
    private ArrayList<HashMap<String, Object>> chargeList;
    private SimpleAdapter chargeAdapter;
    private CustomProgressDialog dialog = null;
    /**
     * The only message code that handler handles.
     */
    private static final int EXCEPTION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_quit);

        chargeAdapter = null;
        chargeList = new ArrayList<HashMap<String, Object>>();

        // The rows are filled before the adapter is built, so the first layout shows all four.
        initLVData();

        mListView = (ListView) findViewById(R.id.lvw_charge_start);

        //创建一个simpleAdapter
        String[] names = new String[]{"info_field", "info_value"};
        // By position, the map keys info_field and info_value are bound to the views
        // R.id.info_field and R.id.info_value inside each lvw_charge_detail row.
        chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, names, new int[]{R.id.info_field, R.id.info_value});

        mListView.setAdapter(chargeAdapter);
    }

    private void initLVData() {
        // The bundle is expected to carry tradeno, stakeno, addr and time; the rows always appear
        // in this fixed order.
        Bundle bundle = getIntent().getBundleExtra("data");

        HashMap<String, Object> map;

        map = new HashMap<String, Object>();
        map.put("info_field", "交易流水:");
        map.put("info_value", bundle.getString("tradeno"));
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "桩  编  号:");
        map.put("info_value", bundle.getString("stakeno"));
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "地　　址:");
        map.put("info_value", bundle.getString("addr"));
        chargeList.add(map);

        map = new HashMap<String, Object>();
        map.put("info_field", "取消时间:");
        map.put("info_value", bundle.getString("time"));
        chargeList.add(map);
    }



    /**
     * Runs on the main thread; an EXCEPTION message dismisses the dialog if one is set and shows
     * msg.obj as a toast when it is present.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case EXCEPTION:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (msg.obj != null) {
                        Toast.makeText(ChargeQuitActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    /**
     * Removes this activity from MainApplication's list and finishes it; the view argument is not
     * read.
     */
    public void backBtn(View view) {
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }
}
