/*
 * Shows the charging stations for an organisation code as a paged, pull-to-refresh list, with each
 * station's distance from a position passed in the launching intent. Every load runs
 * obtainStationInfo on a new worker thread. That method posts the page request, fills tempList and
 * advances start, then the worker sends the page's row count to msgHandler. On the UI thread the
 * handler dismisses the progress dialog, and updateView appends tempList to stationList. Refresh
 * resets start and clears the list first, while load-more keeps both, so only one load should run
 * at a time. A tapped station opens StationDetailActivity, and a coordinate returned from it or
 * from StationQueryActivity is passed back to this screen's caller.
 */
package com.dormedor.ev1886.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomHandler;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.PullDownListView;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电桩列表界面
 */
public class StationListActivity extends BaseActivity implements
        PullDownListView.OnRefreshListioner {

    private PullDownListView mPullDownView;
    private CustomProgressDialog dialog = null;
    private ListView stationListView = null;
    private SimpleAdapter stationAdapter = null;
    private ArrayList<HashMap<String, Object>> stationList;
    /**
     * Offset of the next record to request. obtainStationInfo turns it into a page number and
     * moves it forward by limit after each page; onRefresh resets it to 0 from the worker thread.
     */
    private int start = 0;
    /**
     * Sent as pageSize. updateView also compares each page's row count with it to decide whether
     * more pages may follow.
     */
    private int limit = 10;
    /**
     * Rows of the latest page, built on the worker thread and read on the UI thread through
     * msgHandler. updateView sets it back to null after merging so a page is never added twice.
     */
    private ArrayList<HashMap<String, Object>> tempList;
    /**
     * Distance origin in degrees, from the lgt and lat extras; it is 0 when an extra is absent.
     */
    private double longitude;
    private double latitude;
    /**
     * Sent with every list request and forwarded to the query screen.
     */
    private String orgno;

    /**
     * The first three codes carry the loaded row count and say which kind of load finished;
     * EXCEPTION carries text to toast.
     */
    private static final int MSG_ROWNUM = 0;
    private static final int MSG_REFRESH = 1;
    private static final int MSG_MORE = 2;
    private static final int EXCEPTION = 3;
    private CustomHandler<StationListActivity> msgHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_station_list);
        initHandler();
        // The dialog stays up until the row-count message of the first load arrives.
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……");
        dialog.show();

        // 获取当前位置
        longitude = getIntent().getDoubleExtra("lgt", 0);
        // Missing extras give 0, so distances are then measured from latitude 0, longitude 0.
        latitude = getIntent().getDoubleExtra("lat", 0);
        orgno = getIntent().getStringExtra("orgno");
        mPullDownView = (PullDownListView) this.findViewById(R.id.station_list);
        mPullDownView.setRefreshListioner(this);
        stationListView = mPullDownView.mListView;

        stationList = new ArrayList<HashMap<String, Object>>();
        // Map keys for the five text views of a row, in the same order as the id array: labelled
        // name, address, total count, free count and distance.
        String[] strFrom = new String[] { "name", "addr", "totalnum",
                "freenum", "distance" };
        // The adapter reads stationList directly, so that list is only changed on the UI thread
        // and each change is followed by notifyDataSetChanged.
        stationAdapter = new SimpleAdapter(this, stationList,
                R.layout.map_station_list_item, strFrom, new int[] {
                        R.id.txt_name, R.id.txt_addr, R.id.txt_Fee1,
                        R.id.txt_Fee2, R.id.txt_Fee3 });
        stationListView.setAdapter(stationAdapter);

        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List positions are one ahead of stationList indices here, so tapping position 1
                // opens entry 0.
                HashMap<String, Object> map = stationList.get(position - 1);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("id", (String) map.get("id"));
                bundle.putString("stano", (String) map.get("stano"));
                // name holds the labelled text and sname the bare name; every value is passed on
                // as a string.
                bundle.putString("name", (String) map.get("name"));
                bundle.putString("sname", (String) map.get("sname"));
                bundle.putString("lat", (String) map.get("lat"));
                bundle.putString("lgt", (String) map.get("lgt"));
                bundle.putString("addr", (String) map.get("addr"));
                bundle.putString("distance", (String) map.get("distance"));
                bundle.putString("img", (String) map.get("img"));
                intent.putExtra("bundle", bundle);
                intent.setClass(StationListActivity.this,
                        StationDetailActivity.class);
                // Request code 2 marks the detail screen for onActivityResult.
                startActivityForResult(intent, 2);
            }
        });

        // 加载数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // start is still 0 here, so page 1 is requested.
                int rownum = obtainStationInfo();
                // The int is boxed into msg.obj. Any EXCEPTION message from the same load was
                // posted earlier, so its toast shows before the dialog closes.
                msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
            }
        }).start();
    }

    private void initHandler(){
        msgHandler = new CustomHandler<StationListActivity>(this) {
            @Override
            public void handleMessage(Message msg) {
                // All handling is skipped when getReference().get() returns null.
                StationListActivity outer = getReference().get();
                if (outer != null) {
                    switch (msg.what) {
                        case MSG_ROWNUM:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // msg.obj is a boxed row count from a loader, so this check passes for
                            // every row-count message, including a count of 0.
                            if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
                                updateView(msg.obj.toString());
                            }
                            break;
                        case MSG_REFRESH:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
                                // Refresh replaces rather than appends: the old rows are dropped
                                // before the new page is merged.
                                stationList.clear();

                                mPullDownView.onRefreshComplete();
                                updateView(msg.obj.toString());
                            }
                            break;
                        case MSG_MORE:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
                                mPullDownView.onLoadMoreComplete();
                                updateView(msg.obj.toString());
                            }
                            break;
                        // Only shows the text; the dialog is closed by the row-count message that
                        // the same load sends afterwards.
                        case EXCEPTION:
                            if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
                                Toast.makeText(StationListActivity.this,
                                        msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Turns load-more on only when the page came back full: with limit 10, a count of 10 sets it,
     * while 7 or 0 clears it. It then merges tempList into the adapter's list. Throws
     * NumberFormatException if the text is not an integer.
     */
    private void updateView(String rowCountText) {
        int rownum = Integer.parseInt(rowCountText);
        if (rownum >= limit) {
            mPullDownView.setMore(true);
        } else {
            mPullDownView.setMore(false);
        }
        // 生成站点列表
        if (tempList != null) {
            stationList.addAll(tempList);
            stationAdapter.notifyDataSetChanged();
        }
        tempList = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from the query screen and 2 from the detail screen. On RESULT_OK the
        // returned lat and lgt strings are relayed to this screen's caller and the screen closes.
        if (requestCode == 1 || requestCode == 2) {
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
     * Runs on a worker thread. It requests the page at start, fills tempList and returns how many
     * stations that page held, not the server's total. Network and JSON failures are sent to
     * msgHandler as EXCEPTION and give 0.
     */
    public int obtainStationInfo() {
        int rownum = 0;
        tempList = new ArrayList<HashMap<String, Object>>();
        String urlStr = AppHelper.HTTPRUL + "f/app/navi/station/list";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Offset to a 1-based page: start 0 gives page 1, and start 20 with limit 10 gives page 3.
        int pageNo = start / limit + 1;
        params.add(new BasicNameValuePair("pageNo", pageNo + ""));
        params.add(new BasicNameValuePair("pageSize", limit + ""));
        params.add(new BasicNameValuePair("orgno", orgno));
        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            String msg = respone.ResponseText;
            try {
                JSONObject jsonObject = new JSONObject(msg);
                // Without rowCount the data array is not read, and 0 is returned.
                if (!jsonObject.has("rowCount")) {
                    rownum = 0;
                } else {
                    String rowCount = jsonObject.getString("rowCount");
                    if (!StringUtils.isEmpty(rowCount)) {
                        // Past the end: with rowCount 25, pages 1 to 3 move start to 30. The next
                        // call clamps start to 25 and returns 0 without parsing, so updateView
                        // turns load-more off.
                        if (start >= Integer.valueOf(rowCount)) {
                            start = Integer.valueOf(rowCount);
                            return rownum;
                        }
                        // start advances before success is checked, and it does not move at all
                        // when rowCount is empty.
                        start += limit;
                    }

                    String success = jsonObject.getString("success");
                    if (("true").equals(success)) {
                        JSONArray stationArray = jsonObject.getJSONArray("data");
                        if (stationArray != null && stationArray.length() > 0) {
                            for (int i = 0; i < stationArray.length(); i++) {
                                HashMap<String, Object> station = new HashMap<String, Object>();
                                station.put("id",
                                        StringUtils.getString(
                                                stationArray.getJSONObject(i), "id"));
                                station.put("stano", StringUtils.getString(
                                        stationArray.getJSONObject(i), "stano"));
                                station.put("img",
                                        StringUtils.getString(
                                                stationArray.getJSONObject(i), "img"));
                                station.put("name",
                                        "站　名："
                                                + StringUtils.getString(
                                                stationArray.getJSONObject(i), "name"));
                                station.put("sname", StringUtils.getString(
                                        stationArray.getJSONObject(i), "name"));
                                station.put("addr",
                                        "地　址："
                                                + StringUtils.getString(
                                                stationArray.getJSONObject(i), "addr"));
                                station.put("lgt",
                                        StringUtils.getString(
                                                stationArray.getJSONObject(i), "lgt"));
                                station.put("lat",
                                        StringUtils.getString(
                                                stationArray.getJSONObject(i), "lat"));
                                // An empty count shows as 0 rather than as a blank.
                                if (("").equals(StringUtils.getString(
                                        stationArray.getJSONObject(i), "totalnum"))) {
                                    station.put("totalnum", "充电桩总数：0");
                                } else {
                                    station.put("totalnum", "充电桩总数："
                                            + StringUtils.getString(
                                            stationArray.getJSONObject(i), "totalnum"));
                                }
                                if (("").equals(StringUtils.getString(
                                        stationArray.getJSONObject(i), "freenum"))) {
                                    station.put("freenum", "空闲桩数：0");
                                } else {
                                    station.put("freenum", "空闲桩数："
                                            + StringUtils.getString(
                                            stationArray.getJSONObject(i), "freenum"));
                                }
                                String lgt = StringUtils.getString(
                                        stationArray.getJSONObject(i), "lgt");
                                String lat = StringUtils.getString(
                                        stationArray.getJSONObject(i), "lat");
                                if (!lgt.equals("") && !lat.equals("")) {
                                    // GeoPoint takes integer microdegrees, so 31.23 becomes
                                    // 31230000. This local start is the station point and hides
                                    // the paging field.
                                    GeoPoint start = new GeoPoint(
                                            (int) (Double.parseDouble(lat) * 1e6),
                                            (int) (Double.parseDouble(lgt) * 1e6));
                                    GeoPoint end = new GeoPoint(
                                            (int) (latitude * 1e6),
                                            (int) (longitude * 1e6));
                                    // The straight-line distance is formatted by
                                    // StringUtils.mile2km after the label.
                                    double distance = DistanceUtil.getDistance(
                                            start, end);
                                    station.put("distance", "距　离："
                                            + StringUtils.mile2km(distance));
                                } else {
                                    // Stations without coordinates keep the label with no value.
                                    station.put("distance", "距　离：");
                                }
                                tempList.add(station);
                            }
                            // The page length, not rowCount, is what updateView compares with
                            // limit.
                            rownum = stationArray.length();
                        }
                    } else {
                        msgHandler.obtainMessage(EXCEPTION,
                                jsonObject.getString("message")).sendToTarget();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msgHandler.obtainMessage(EXCEPTION,
                        "获取充电站/点失败，请重试").sendToTarget();
            }
        } else {
            msgHandler.obtainMessage(EXCEPTION,
                    respone.ErrMsg).sendToTarget();
        }
        return rownum;
    }

    @Override
    public void onRefresh() {
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……");
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset inside the worker so this load always requests page 1.
                start = 0;
                int rownum = obtainStationInfo();
                msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onLoadMore() {
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……");
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses start as the last load left it, so the following page is requested.
                int rownum = obtainStationInfo();
                msgHandler.obtainMessage(MSG_MORE, rownum).sendToTarget();
            }
        }).start();
    }

    /**
     * 充电桩查询按钮
     *
     * @param view
     */
    public void queryStation(View view) {
        Intent intent = new Intent();
        intent.putExtra("lgt", longitude);
        intent.putExtra("lat", latitude);
        intent.putExtra("orgno", orgno);
        intent.setClass(this, StationQueryActivity.class);
        // Request code 1 routes a coordinate chosen there back through onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * 返回
     *
     * @param view
     */
    @SuppressWarnings("unused")
    public void backBtn(View view) {
        // Also called from onActivityResult to close this screen after a result has been relayed.
        MainApplication app = MainApplication.getInstance();
        app.removeActivity(this);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Drops messages still queued so that no handler code runs for this screen after it is
        // destroyed.
        msgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
