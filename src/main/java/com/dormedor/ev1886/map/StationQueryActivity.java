/*
 * Searches charging stations by an optional name keyword and shows every match, ordered with
 * ComparatorMap, with its distance from a position passed in the intent. queryStation shows a
 * progress dialog and runs obtainStation on a worker thread. That method posts the search, fills
 * tempList, sorts it while distance still holds the bare number, and only then adds the display
 * label. The worker then sends MSG_ROWNUM, and mHandler replaces stationList with tempList on the
 * UI thread. Tapping a row opens StationDetailActivity, and a coordinate returned from it is
 * passed back to this screen's caller.
 */
package com.dormedor.ev1886.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电桩查询界面
 */
public class StationQueryActivity extends BaseActivity {
    private CustomProgressDialog dialog = null;
    private ListView staListView = null;
    private SimpleAdapter staAdapter = null;
    private ArrayList<HashMap<String, Object>> stationList;
    private EditText keyword = null;

    /**
     * Rows of the latest search, built on the worker thread. The handler copies them into
     * stationList and sets this back to null.
     */
    private ArrayList<HashMap<String, Object>> tempList;
    private double longitude;
    private double latitude;
    private String orgno;

    /**
     * MSG_ROWNUM ends a search and carries no data; MSG_ERROR carries text to toast.
     */
    private static final int MSG_ROWNUM = 0;
    private static final int MSG_ERROR = 1;

    /**
     * Created while the activity object is built, so it handles messages on that thread's looper.
     * As an inner class it holds the activity, which is the lint warning suppressed here.
     */
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROWNUM:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Each search replaces the previous results rather than appending to them.
                    stationList.clear();
                    // 生成站点列表
                    if (tempList != null) {
                        stationList.addAll(tempList);
                        staAdapter.notifyDataSetChanged();
                    }
                    tempList = null;
                    break;
                case MSG_ERROR:
                    // An error is posted before the MSG_ROWNUM of the same search, so the toast
                    // comes first and the dialog closes afterwards.
                    if (msg.obj != null) {
                        Toast.makeText(StationQueryActivity.this, msg.obj.toString(),
                                Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.map_station_query);

        keyword = (EditText) findViewById(R.id.station_keyword);
        // 获取当前位置
        longitude = getIntent().getDoubleExtra("lgt", 0);
        latitude = getIntent().getDoubleExtra("lat", 0);
        // Missing extras give 0 for the origin; orgno is sent with every search.
        orgno = getIntent().getStringExtra("orgno");

        staListView = (ListView) findViewById(R.id.station_query_list);
        stationList = new ArrayList<HashMap<String, Object>>();
        // Same keys and item layout as the paged station list, so rows on both screens show the
        // same five labelled fields.
        String[] strFrom = new String[] { "name", "addr", "totalnum",
                "freenum", "distance" };
        staAdapter = new SimpleAdapter(this, stationList,
                R.layout.map_station_list_item, strFrom, new int[] {
                R.id.txt_name, R.id.txt_addr, R.id.txt_Fee1,
                R.id.txt_Fee2, R.id.txt_Fee3 });
        staListView.setAdapter(staAdapter);
        staListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A plain ListView, so the position indexes stationList directly.
                HashMap<String, Object> map = stationList.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("id", (String) map.get("id"));
                bundle.putString("stano", (String) map.get("stano"));
                bundle.putString("name", (String) map.get("name"));
                bundle.putString("sname", (String) map.get("sname"));
                bundle.putString("lat", (String) map.get("lat"));
                bundle.putString("lgt", (String) map.get("lgt"));
                bundle.putString("addr", (String) map.get("addr"));
                bundle.putString("distance", (String) map.get("distance"));
                bundle.putString("img", (String) map.get("img"));
                intent.putExtra("bundle", bundle);
                intent.setClass(StationQueryActivity.this,
                        StationDetailActivity.class);
                // Request code 1 is the only one that onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the detail screen's lat and lgt strings are relayed to this screen's
        // caller, and the screen closes.
        if (requestCode == 1) {
            switch (resultCode) {
                case RESULT_OK:
                    String lgt = data.getStringExtra("lgt");
                    String lat = data.getStringExtra("lat");
                    Intent intent = new Intent();
                    intent.putExtra("lat", lat);
                    intent.putExtra("lgt", lgt);
                    this.setResult(RESULT_OK, intent);
                    backBtn(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread and leaves its results in tempList. It returns nothing, so the
     * caller always follows with MSG_ROWNUM; failures also post MSG_ERROR first.
     */
    public void obtainStation() {
        tempList = new ArrayList<HashMap<String, Object>>();
        String urlStr = AppHelper.HTTPRUL + "f/app/navi/station/query";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The name filter is sent only for a non-empty keyword; otherwise the request carries only
        // type and orgno.
        if (keyword.getText() != null
                && !StringUtils.isEmpty(keyword.getText().toString())) {
            String key = keyword.getText().toString();
            params.add(new BasicNameValuePair("name", key));
        }
        params.add(new BasicNameValuePair("type", "query"));
        params.add(new BasicNameValuePair("orgno", orgno));
        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            String msg = respone.ResponseText;
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String success = jsonObject.getString("success");
                if (("true").equals(success)) {
                    JSONArray stationArray = jsonObject.getJSONArray("data");
                    if (stationArray != null && stationArray.length() > 0) {
                        for (int i = 0; i < stationArray.length(); i++) {
                            HashMap<String, Object> station = new HashMap<String, Object>();
                            station.put("id", StringUtils.getString(
                                    stationArray.getJSONObject(i), "id"));
                            station.put("stano", StringUtils.getString(
                                    stationArray.getJSONObject(i), "stano"));
                            station.put("img", StringUtils.getString(
                                    stationArray.getJSONObject(i), "img"));
                            station.put(
                                    "name",
                                    "站　名："
                                            + StringUtils.getString(
                                            stationArray.getJSONObject(i),
                                            "name"));
                            station.put("sname", StringUtils.getString(
                                    stationArray.getJSONObject(i), "name"));
                            station.put("addr", "地　址："
                                    + StringUtils.getString(
                                    stationArray.getJSONObject(i), "addr"));
                            station.put("lgt", StringUtils.getString(
                                    stationArray.getJSONObject(i), "lgt"));
                            station.put("lat", StringUtils.getString(
                                    stationArray.getJSONObject(i), "lat"));
                            // An empty count shows as 0 rather than as a blank.
                            if (("").equals(StringUtils.getString(
                                    stationArray.getJSONObject(i), "totalnum"))) {
                                station.put("totalnum", "充电桩总数：0");
                            } else {
                                station.put(
                                        "totalnum",
                                        "充电桩总数："
                                                + StringUtils.getString(
                                                stationArray
                                                        .getJSONObject(i),
                                                "totalnum"));
                            }
                            if (("").equals(StringUtils.getString(
                                    stationArray.getJSONObject(i), "freenum"))) {
                                station.put("freenum", "空闲桩数：0");
                            } else {
                                station.put(
                                        "freenum",
                                        "空闲桩数："
                                                + StringUtils.getString(
                                                stationArray
                                                        .getJSONObject(i),
                                                "freenum"));
                            }
                            String lgt = StringUtils.getString(
                                    stationArray.getJSONObject(i), "lgt");
                            String lat = StringUtils.getString(
                                    stationArray.getJSONObject(i), "lat");
                            if (!lgt.equals("") && !lat.equals("")) {
                                // GeoPoint takes integer microdegrees, so 31.23 becomes 31230000.
                                GeoPoint start = new GeoPoint(
                                        (int) (Double.parseDouble(lat) * 1e6),
                                        (int) (Double.parseDouble(lgt) * 1e6));
                                GeoPoint end = new GeoPoint(
                                        (int) (latitude * 1e6),
                                        (int) (longitude * 1e6));
                                double distance = DistanceUtil.getDistance(
                                        start, end);
                                // Kept as the bare number string, such as "1523.4", because the
                                // label is added only after sorting.
                                station.put("distance", distance + "");
                            } else {
                                // Stations without coordinates get an empty distance.
                                station.put("distance", "");
                            }
                            tempList.add(station);
                        }
                        // 获取距离后排序
                        ComparatorMap comparator = new ComparatorMap();
                        // Sets a process-wide system property, which JDK sorting reads to choose
                        // the legacy merge sort, before the sort runs.
                        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                        // Sorts in place while distance holds numbers or empty strings.
                        Collections.sort(tempList, comparator);
                        for (int i = 0; i < tempList.size(); i++) {
                            HashMap<String, Object> temp = tempList.get(i);
                            // A number becomes the distance label plus StringUtils.mile2km of its
                            // value; an empty distance becomes the bare label.
                            if (temp.get("distance") != null
                                    && !temp.get("distance").equals("")) {
                                temp.put(
                                        "distance",
                                        "距　离："
                                                + StringUtils.mile2km(Double
                                                .parseDouble(temp.get(
                                                        "distance")
                                                        .toString())));
                            } else {
                                temp.put("distance", "距　离："
                                        + temp.get("distance"));
                            }
                        }
                    }
                } else {
                    // The server reported failure, so its message field is shown.
                    mHandler.obtainMessage(MSG_ERROR,
                            jsonObject.getString("message")).sendToTarget();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error is reported with fixed text; rows parsed before the error stay in
                // tempList.
                mHandler.obtainMessage(MSG_ERROR,
                        "获取充电站/点失败，请重试！").sendToTarget();
            }
        } else {
            mHandler.obtainMessage(MSG_ERROR,
                    respone.ErrMsg).sendToTarget();
        }
    }

    /**
     * Button handler: shows the dialog, then searches off the UI thread.
     */
    public void queryStation(View view) {
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……");
        dialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                obtainStation();
                // Sent after obtainStation returns, whether or not the search succeeded, so the
                // dialog closes and the list is rebuilt.
                mHandler.sendEmptyMessage(MSG_ROWNUM);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 返回
     */
    public void backBtn(View view) {
        // Also called from onActivityResult to close this screen after a result has been relayed.
        MainApplication app = MainApplication.getInstance();
        app.removeActivity(this);
        this.finish();
    }
}
