/*
 * Shows one saved charging station: header fields come from the launching intent's "bundle" extra,
 * and its charging terminals are loaded from the server on a background thread. Worker threads
 * never touch views. obtainStake and the thread started by magFav post messages to msgHandler,
 * which runs on the main thread and updates the terminal list, the status counters, the favorite
 * icon and the toasts. obtainStake builds rows in tempList, and the MSG_ROWNUM message sent after
 * it returns copies them into stakeList, which the adapter displays. onDestroy drops queued
 * messages so late results do not reach a closed screen.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.map.StakeDetailActivity;
import com.dormedor.ev1886.map.StationDetailAdapter;
import com.dormedor.ev1886.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电站/点详情列表框类
 */
public class FavoriteDetailActivity extends BaseActivity {
    /**
     * Message codes for msgHandler: MSG_ROWNUM publishes the loaded rows and closes the dialog,
     * MSG_DATA carries the station status object, MSG_FAV flips the favorite state after a
     * successful request, and MSG_ERROR shows a toast.
     */
    private static final int MSG_ROWNUM = 0x00; // 列表框行数
    private static final int MSG_DATA = 0x01; // 响应数据
    private static final int MSG_FAV = 0x02; //收藏电站/点
    private static final int MSG_ERROR = 0x03; // 错误提示

    private CustomProgressDialog dialog = null;

    private Bundle bundle;
    private ListView stakeListView = null; //充电终端ListView
    /**
     * Bound to stakeAdapter and changed only in msgHandler, so the list is modified on the main
     * thread.
     */
    private ArrayList<HashMap<String, Object>> stakeList; // 充电终端ListView 数据源
    /**
     * Filled by the worker thread in obtainStake, then handed over and set back to null by
     * MSG_ROWNUM.
     */
    private ArrayList<HashMap<String, Object>> tempList; // 临时数据源
    private StationDetailAdapter stakeAdapter = null;
    /**
     * isFav starts from the server's "fav" field and is flipped by MSG_FAV; it decides whether
     * magFav calls the delete or the save endpoint.
     */
    private boolean isFav = false;
    /**
     * Set on the first tap and cleared when the request ends, so repeated taps do not start
     * parallel requests.
     */
    private boolean isRunning = false;
    private ImageView favImg = null;
    private ImageView statImg = null;
    private TextView statName = null;
    /**
     * Overwritten by magFav before every request; obtainStake uses its own local variable of the
     * same name.
     */
    private String urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_station_detail);
        // The bundle supplies sname, img, name, distance and addr for the header, and id for both
        // server requests.
        bundle = this.getIntent().getBundleExtra("bundle");
        initView(bundle);

        stakeListView = (ListView) findViewById(R.id.ll_station_stake);
        stakeList = new ArrayList<HashMap<String, Object>>();

        // Each key here must match a key that obtainStake puts into the row maps. from[i] is shown
        // in to[i]; for example "stakeno" goes to txt_stake_code.
        String[] from = {"num", "stakeno", "name", "free", "type", "order",
                "praise"};
        int[] to = {R.id.txt_stake_num, R.id.txt_stake_code,
                R.id.txt_stake_name, R.id.txt_stake_free,
                R.id.txt_stake_type, R.id.txt_stake_order,
                R.id.txt_stake_goodview};
        stakeAdapter = new StationDetailAdapter(this, stakeList,
                R.layout.map_station_detail_item, from, to);
        stakeListView.setAdapter(stakeAdapter);
        stakeListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        HashMap<String, Object> map = stakeList.get(position);

                        Intent intent = new Intent();
                        // The terminal number is wrapped in '#' on both sides, so stakeno "A01" is
                        // passed as "#A01#".
                        intent.putExtra("result", "#" + map.get("stakeno") + "#");
                        intent.setClass(FavoriteDetailActivity.this, StakeDetailActivity.class);

                        startActivity(intent);
                    }

                });

        // 创建ProgressDialog
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……");
        dialog.show();
        // The network call must run off the main thread. MSG_ROWNUM is sent after obtainStake
        // returns, whatever the outcome, so the dialog is closed and the list is replaced by
        // whatever rows were parsed, possibly none.
        new Thread(new Runnable() {
            @Override
            public void run() {
                obtainStake();
                msgHandler.sendEmptyMessage(MSG_ROWNUM);
            }

        }).start();
    }

    /**
     * 加载控件
     */
    public void initView(Bundle bundle) {
        favImg = (ImageView) findViewById(R.id.img_fav);
        statName = (TextView) findViewById(R.id.txt_station_name);
        statName.setText(bundle.getString("sname"));

        //网络加载图片
        statImg = (ImageView) findViewById(R.id.img_station_url);
        // A non-empty image path is appended to the server base and loaded at 150x100. The station
        // placeholder icon is used when there is no path or the load fails.
        if (!StringUtils.isEmpty(bundle.getString("img"))) {
            Picasso.with(this).load(AppHelper.HTTPRUL
                    + bundle.getString("img")).resize(150, 100)
                    .error(R.mipmap.icon_em_station).into(statImg);
        } else {
            statImg.setImageResource(R.mipmap.icon_em_station);
        }

        // 填充数据
        TextView name = (TextView) findViewById(R.id.txt_stat_name);
        name.setText(bundle.getString("name"));
        TextView distance = (TextView) findViewById(R.id.txt_stat_distance);
        distance.setText(bundle.getString("distance"));
        TextView addr = (TextView) findViewById(R.id.txt_stat_addr);
        addr.setText(bundle.getString("addr"));
    }

    /**
     * 显示电桩
     */
    @SuppressLint("UseValueOf")
    public void obtainStake() {
        // A fresh list on each call means a failed load publishes an empty list, which clears any
        // earlier rows.
        tempList = new ArrayList<HashMap<String, Object>>();

        String urlStr = AppHelper.HTTPRUL + "f/app/navi/stat/detail";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Without a station id no request is sent. The error toast appears, and the MSG_ROWNUM
        // sent afterwards still empties the list.
        if (StringUtils.isEmpty(bundle.getString("id"))) {
            msgHandler
                    .obtainMessage(MSG_ERROR, "请首先选择充电站/点！").sendToTarget();
        } else {
            params.add(new BasicNameValuePair("sid", bundle.getString("id")));
            WebHelperResponse respone = WebHepler.postData(urlStr, params);

            if (respone.IsOk) {
                String msg = respone.ResponseText;
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String success = jsonObject.getString("success");
                    // getString turns a JSON boolean true into "true", so both a string and a
                    // boolean flag pass this check.
                    if ("true".equals(success)) {
                        if ("true".equals(jsonObject.getString("fav"))) {
                            // isFav is set before MSG_DATA is queued, so the handler reads the new
                            // value when it picks the icon.
                            isFav = true;
                        }
                        msgHandler.obtainMessage(MSG_DATA,
                                jsonObject.getJSONObject("status")).sendToTarget();
                        // A missing "data" array throws into the catch below. The status message
                        // already sent still updates the header counts.
                        JSONArray data = jsonObject.getJSONArray("data");
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                HashMap<String, Object> mapTemp = new HashMap<String, Object>();
                                mapTemp.put("id", StringUtils.getString(
                                        data.getJSONObject(i), "id"));
                                // Row numbers are 1-based: the third terminal in the array gets
                                // num 3.
                                mapTemp.put("num", i + 1);
                                mapTemp.put("stakeno", StringUtils.getString(
                                        data.getJSONObject(i), "stakeno"));
                                mapTemp.put(
                                        "name",
                                        "名称："
                                                + StringUtils.getString(
                                                data.getJSONObject(i),
                                                "name"));
                                mapTemp.put("free", StringUtils.getString(
                                        data.getJSONObject(i), "isfree"));
                                mapTemp.put("type", StringUtils.getString(
                                        data.getJSONObject(i), "type"));
                                mapTemp.put("order", StringUtils.getString(
                                        data.getJSONObject(i), "order"));
                                mapTemp.put("praise", StringUtils.getString(
                                        data.getJSONObject(i), "praise"));
                                tempList.add(mapTemp);
                            }
                        }
                    } else {
                        msgHandler
                                .obtainMessage(MSG_ERROR,
                                        jsonObject.getString("message"))
                                .sendToTarget();
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not valid JSON or lacks a required field such as
                    // success, status, data or message. Rows added before the failure stay in
                    // tempList and are still shown.
                    e.printStackTrace();
                    msgHandler.obtainMessage(MSG_ERROR, "获取充电站/点信息失败，请重试！").sendToTarget();
                }
            } else {
                msgHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROWNUM:
                    // The dialog may already have been closed by MSG_ERROR, because an error
                    // message is queued before this one.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    stakeList.clear();
                    if (tempList != null) {
                        stakeList.addAll(tempList);
                        stakeAdapter.notifyDataSetChanged();
                    }
                    // Released so that the next load starts from a new list; the null check above
                    // covers an error that happened before tempList was filled.
                    tempList = null;
                    break;
                case MSG_DATA:
                    if (isFav) {
                        favImg.setImageResource(R.mipmap.station_favorite_sel);
                    } else {
                        favImg.setImageResource(R.mipmap.station_favorite_nor);
                    }
                    if (msg.obj != null) {
                        try {
                            JSONObject data = (JSONObject) msg.obj;
                            // Only "total" is checked. Every other count key is read with getInt,
                            // so a missing one throws and is logged, and the labels after it keep
                            // their old text. For example, kfree 2, korder 1 and ktotal 5 give
                            // "空闲2/可预约1/总数5".
                            if (data != null && data.has("total")) {
                                TextView total = (TextView) findViewById(R.id.txt_stake_total);
                                total.setText("充电终端(" + data.getInt("total") + ")");
                                TextView quick_sta = (TextView) findViewById(R.id.txt_quick_sta);
                                String quickStr = "空闲" + data.getInt("kfree") +
                                        "/可预约" + data.getInt("korder") +
                                        "/总数" + data.getInt("ktotal");
                                quick_sta.setText(quickStr);
                                TextView slow_sta = (TextView) findViewById(R.id.txt_slow_sta);
                                String slowStr = "空闲" + data.getInt("mfree") +
                                        "/可预约" + data.getInt("morder") +
                                        "/总数" + data.getInt("mtotal");
                                slow_sta.setText(slowStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("evcg", e.getMessage());
                        }
                    }
                    break;
                case MSG_FAV:
                    // MSG_FAV is only sent after the server reports success, so flipping here
                    // matches the endpoint magFav chose: del when isFav was true, save when it was
                    // false.
                    if (isFav) {
                        favImg.setImageResource(R.mipmap.station_favorite_nor);
                        Toast.makeText(FavoriteDetailActivity.this, "已取消收藏！", Toast.LENGTH_SHORT).show();
                        isFav = false;
                    } else {
                        favImg.setImageResource(R.mipmap.station_favorite_sel);
                        Toast.makeText(FavoriteDetailActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
                        isFav = true;
                    }
                    break;
                case MSG_ERROR:
                    // Closes the loading dialog as soon as an error arrives; a null message object
                    // closes the dialog without a toast.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (msg.obj != null) {
                        Toast.makeText(FavoriteDetailActivity.this,
                                msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() { // 程序关闭之前
        // The progress dialog goes with the screen, and queued results no longer reach its views.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Passing null removes every pending message and callback for this handler, so no queued
        // result touches the views after destruction.
        msgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 收藏按钮事件
     *
     * @param view
     */
    public void magFav(View view) {
        // isRunning is cleared in every branch of the worker below. The next tap is allowed once
        // the request finishes, whatever its result; a failed request shows nothing.
        if (!isRunning) {
            isRunning = true;
            if (isFav) {
                urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/del";
            } else {
                urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The station id is sent as "mstation.id" here, while the detail request sends
                    // it as "sid".
                    params.add(new BasicNameValuePair("mstation.id", bundle
                            .getString("id")));
                    WebHelperResponse respone = WebHepler
                            .postData(urlStr, params);
                    if (respone.IsOk) {
                        String msg = respone.ResponseText;
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            String success = jsonObject.getString("success");
                            if ("true".equals(success)) {
                                msgHandler.sendEmptyMessage(MSG_FAV);
                            }
                            // Cleared both on success and when the server answers with anything
                            // other than "true".
                            isRunning = false;
                        } catch (JSONException e) {
                            Log.e("evcg", e.getMessage());
                            isRunning = false;
                        }
                    } else {
                        isRunning = false;
                    }
                }
            }).start();

        }
    }

    /**
     * 定位按钮事件
     *
     * @param view
     */
    public void locStation(View view) {
        // The whole bundle is forwarded, so FavMapNaviActivity receives the same station fields
        // under the same "bundle" key.
        Intent data = new Intent(this, FavMapNaviActivity.class);
        data.putExtra("bundle", bundle);
        startActivity(data);
    }

    /**
     * 返回按钮
     *
     * @param view
     */
    public void backBtn(View view) {
        // The activity is deregistered from the application object before it finishes.
        MainApplication.getInstance().removeActivity(this);
        FavoriteDetailActivity.this.finish();
    }
}
