/*
 * Shows the final figures of a charging session, parsed from a JSON string passed as the "data"
 * extra, and leads to payment once the session has an end time. onCreate binds the adapter to an
 * empty list first, then adds six rows and notifies it. The values kept in fields during parsing
 * (trade and stake numbers, end time, amount, address) are what paySubmit puts into the
 * ChargePayActivity intent. Any exception while parsing is logged and reported with a toast.
 */
package com.dormedor.ev1886.charge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StakeChgDetailActivity extends BaseActivity {
    private ListView mListView;
    private SimpleAdapter chargeAdapter = null;
    private ArrayList<HashMap<String, Object>> chargeList;
    private String stakeno;
    /**
     * After onCreate this holds the formatted amount when rcvamt is non-empty, so payment receives
     * the same number that is displayed.
     */
    private String amt;
    private String endtime;
    private String tradeno;
    private String addr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_stake_chgdetail);

        chargeList = new ArrayList<HashMap<String, Object>>();
        mListView = (ListView) findViewById(R.id.lvw_charge_end);
        String[] names = new String[]{"info_field", "info_value"};
        // The adapter is attached before any rows exist, which is why notifyDataSetChanged is
        // called once all rows are added.
        chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail,
                names, new int[]{R.id.info_field, R.id.info_value});
        mListView.setAdapter(chargeAdapter);

        String data = getIntent().getStringExtra("data");
        try {
            JSONObject jo = new JSONObject(data);
            // The address is not shown as a row; it is only forwarded to the payment screen.
            addr = StringUtils.getString(jo, "addr");

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("info_field", "交易流水:");
            tradeno = StringUtils.getString(jo, "tradeno");
            map.put("info_value", tradeno);
            chargeList.add(map);

            map = new HashMap<String, Object>();
            map.put("info_field", "充  电  桩:");
            stakeno = StringUtils.getString(jo, "stakeno");
            map.put("info_value", stakeno);
            chargeList.add(map);

            map = new HashMap<String, Object>();
            map.put("info_field", "开始时间:");
            map.put("info_value", StringUtils.getString(jo, "starttime"));
            chargeList.add(map);

            map = new HashMap<String, Object>();
            map.put("info_field", "完成时间:");
            endtime = StringUtils.getString(jo, "endtime");
            map.put("info_value", endtime);
            chargeList.add(map);

            map = new HashMap<String, Object>();
            map.put("info_field", "总  电  量:");
            String power = StringUtils.getString(jo, "power");
            // An empty power value gives a blank cell instead of a bare "KWh" unit.
            if(StringUtils.isEmpty(power)) {
                map.put("info_value", "");
            }else {
                map.put("info_value", StringUtils.formatDec(power) + "KWh");
            }
            chargeList.add(map);

            map = new HashMap<String, Object>();
            map.put("info_field", "消费金额:");
            amt = StringUtils.getString(jo, "rcvamt");
            if(StringUtils.isEmpty(amt)) {
                map.put("info_value", "");
            }else {
                // amt is replaced by its formatted form, so the row text and the value passed on
                // to payment agree.
                amt = StringUtils.formatDec(amt);
                map.put("info_value", amt + "元");
            }
            chargeList.add(map);

            chargeAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
            Log.e("evcg", e.getMessage());
            Toast.makeText(this, "解析json格式参数出现异常！", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A session counts as unfinished while endtime is empty; payment is refused until then.
     */
    public void paySubmit(View v){
        if(StringUtils.isEmpty(endtime)) {
            Toast.makeText(this, "充电尚未完毕，不能进行支付结算", Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent();
            intent.putExtra("tradeno", tradeno);
            intent.putExtra("amt", amt);

            // random and review are always sent as empty strings from this screen.
            intent.putExtra("random", "");
            intent.putExtra("review", "");

            intent.putExtra("addr", addr);
            intent.putExtra("stakeno", stakeno);

            intent.setClass(this, ChargePayActivity.class);
            // This screen is not finished here, so returning from payment comes back to it.
            startActivity(intent);
        }
    }
    
    /**
     * Removes this activity from the application's registry before finishing; used as a click
     * handler.
     */
    public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
