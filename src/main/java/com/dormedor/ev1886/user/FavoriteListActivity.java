/*
 * Shows the user's favorite charging stations in a pull-down list, fetching pages from the server
 * on worker threads and appending them on the UI thread. onCreate binds an adapter to stationList
 * and calls initData, which takes coordinates from MapNaviActivity.locData and starts the first
 * fetch. Pull-to-refresh resets start to 0 and replaces the list, while load-more continues from
 * start. Each fetch runs obtainStationInfo while holding a lock on the activity; it fills
 * tempList, advances start and posts the row count and page to msgHandler. The handler toggles the
 * empty view and passes the page to updateView, and posted errors appear as toasts.
 */
package com.dormedor.ev1886.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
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
import com.dormedor.ev1886.map.MapNaviActivity;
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

public class FavoriteListActivity extends BaseActivity implements
        PullDownListView.OnRefreshListioner {
    /**
     * Pull-down wrapper whose inner mListView shows the rows; it also reports refresh and
     * load-more gestures to this activity.
     */
    private PullDownListView mPullDownView;
    private CustomProgressDialog dialog = null;
    private ListView stationListView = null;

    /**
     * Backing list of the adapter, changed only in handler code on the UI thread: cleared on
     * refresh and appended for every page.
     */
    private ArrayList<HashMap<String, Object>> stationList;
    /**
     * Page built by the latest fetch. Each obtainStationInfo call assigns a new list, so a later
     * fetch does not alter a page that was already posted.
     */
    private ArrayList<HashMap<String, Object>> tempList;

    private SimpleAdapter stationAdapter = null;

    /**
     * Row offset of the next page; pageNo is derived from it and limit, it grows by limit per
     * non-empty page, and a refresh resets it to 0.
     */
    private int start = 0;
    /**
     * Page size sent as pageSize; it is also the threshold updateView uses to decide whether more
     * pages may exist.
     */
    private int limit = 10;

    private LinearLayout nodataLL = null;
    // 经纬度
    private double longitude;
    private double latitude;

    private LocationClient mLocationClient = null;
    /**
     * what codes for msgHandler: the first three carry a row count in arg1 and a page in obj, and
     * EXCEPTION carries a message text in obj.
     */
    private static final int MSG_ROWNUM = 0;
    private static final int MSG_REFRESH = 1;
    private static final int MSG_MORE = 2;
    private static final int EXCEPTION = 3;
    /**
     * Handler that applies fetch results on the UI thread; it reaches the activity through
     * getReference() and drops messages once that returns null.
     */
    private CustomHandler<FavoriteListActivity> msgHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_favorite_list);
        initHandler();

        nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);
        mPullDownView = (PullDownListView) findViewById(R.id.station_list);
        mPullDownView.setRefreshListioner(this);
        stationListView = mPullDownView.mListView;

        stationList = new ArrayList<HashMap<String, Object>>();

        // Keys are matched to view ids by position, so "totalnum" and "freenum" fill txt_Fee1 and
        // txt_Fee2 and "distance" fills txt_Fee3; these keys hold labeled display strings.
        String[] names = {"name", "addr", "totalnum", "freenum", "distance"};
        stationAdapter = new SimpleAdapter(this, stationList,
                R.layout.map_station_list_item, names, new int[]{
                R.id.txt_name, R.id.txt_addr, R.id.txt_Fee1,
                R.id.txt_Fee2, R.id.txt_Fee3});
        stationListView.setAdapter(stationAdapter);

        stationListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // 跳转到电站属性Activity
                        HashMap<String, Object> station = stationList.get(position - 1);
                        Intent target = new Intent();
                        Bundle bundle = new Bundle();
                        // The detail screen gets raw values: "sname" is the unlabeled name, and
                        // the count keys take stotal, sfree and sorder rather than the labeled
                        // list strings. "name", "addr" and "distance" keep their labels.
                        bundle.putString("id", (String) station.get("id"));
                        bundle.putString("stano", (String) station.get("stano"));
                        bundle.putString("name", (String) station.get("name"));
                        bundle.putString("sname", (String) station.get("sname"));
                        bundle.putString("lat", (String) station.get("lat"));
                        bundle.putString("lgt", (String) station.get("lgt"));
                        bundle.putString("addr", (String) station.get("addr"));
                        bundle.putString("distance", (String) station.get("distance"));
                        bundle.putString("img", (String) station.get("img"));
                        bundle.putString("totalnum", (String) station.get("stotal"));
                        bundle.putString("freenum", (String) station.get("sfree"));
                        bundle.putString("ordernum", (String) station.get("sorder"));
                        // The detail activity receives every value nested in one Bundle stored
                        // under the extra "bundle".
                        target.putExtra("bundle", bundle);
                        target.setClass(FavoriteListActivity.this, FavoriteDetailActivity.class);
                        startActivity(target);
                    }
                });
        initData();
    }


    private void initData() {
        // Coordinates are copied from MapNaviActivity's static location data when it exists;
        // otherwise the previous values, 0 at first, are used for distances.
        LocationData locData = MapNaviActivity.locData;
        if (locData != null) {
            longitude = locData.longitude;
            latitude = locData.latitude;
        }
        // This dialog stays up until the MSG_ROWNUM handler dismisses it.
        dialog = CustomProgressDialog.createDialog(this);
        dialog.setMessage("请稍后……").show();
        // 初始化获取收藏列表
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread. Views are touched only in the handler
                // after the row count and page are posted. One fetch runs at a time, so start and
                // tempList belong to it.
                synchronized (FavoriteListActivity.this) {
                    int rownum = obtainStationInfo();
                    // arg1 holds the number of parsed rows and obj holds the tempList reference
                    // assigned during this call.
                    msgHandler.obtainMessage(MSG_ROWNUM, rownum, 0, tempList).sendToTarget();
                }
            }
        }).start();

    }

    /**
     * Requests high-accuracy positions in bd09ll coordinates and registers MapLocationListener,
     * which reloads the list when a result arrives.
     */
    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
        option.setNeedDeviceDirect(true); // 设置定位结果包含手机机头的方向
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new MapLocationListener());
        mLocationClient.start();
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        }
    }

    /**
     * Each location result replaces the coordinates and runs another fetch posted as MSG_ROWNUM.
     * start is not reset, so the fetch reads from the current offset and the handler appends its
     * page.
     */
    class MapLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 获取经纬度定位结果
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            // The old dialog is dismissed before the field is replaced, so it is not left on
            // screen.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = CustomProgressDialog.createDialog(FavoriteListActivity.this);
            dialog.setMessage("请稍后……").show();
            // 初始化获取收藏列表
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FavoriteListActivity.this) {
                        int rownum = obtainStationInfo();
                        msgHandler.obtainMessage(MSG_ROWNUM, rownum, 0, tempList).sendToTarget();
                    }
                }
            }).start();
        }
    }

    private void initHandler() {
        msgHandler = new CustomHandler<FavoriteListActivity>(this) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                FavoriteListActivity mainWeak = getReference().get();
                if (mainWeak != null) {
                    switch (msg.what) {
                        // Initial load: the page is appended without clearing stationList.
                        case MSG_ROWNUM:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (msg.obj != null) {
                                int rownum = msg.arg1;
                                // rownum (arg1) is the number of rows in this page (obj), not the
                                // server total.
                                // 0 swaps the list for the empty view.
                                if (rownum <= 0) {
                                    nodataLL.setVisibility(View.VISIBLE);
                                    mPullDownView.setVisibility(View.GONE);
                                } else {
                                    nodataLL.setVisibility(View.GONE);
                                    mPullDownView.setVisibility(View.VISIBLE);
                                }
                                updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
                            }
                            break;
                        // Refresh: stationList is cleared before updateView so the new first page
                        // replaces the old rows, and the header is reset with onRefreshComplete.
                        case MSG_REFRESH:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (msg.obj != null) {
                                int rownum = msg.arg1;
                                if (rownum <= 0) {
                                    nodataLL.setVisibility(View.VISIBLE);
                                    mPullDownView.setVisibility(View.GONE);
                                } else {
                                    nodataLL.setVisibility(View.GONE);
                                    mPullDownView.setVisibility(View.VISIBLE);
                                }
                                stationList.clear();
                                mPullDownView.onRefreshComplete();
                                updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
                            }
                            break;
                        // Load-more leaves visibility as it is; an empty page adds nothing and
                        // turns paging off through updateView.
                        case MSG_MORE:
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (msg.obj != null) {
                                mPullDownView.onLoadMoreComplete();
                                updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
                            }
                            break;
                        // The dialog is not dismissed here. The fetch that posted this error then
                        // posts its own row-count message, which arrives later on the same handler
                        // and dismisses it.
                        case EXCEPTION:
                            if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
                                Toast.makeText(FavoriteListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * A full page (for example 10 rows with limit 10) keeps "more" enabled. A shorter page ends
     * paging. Each page comes with its own message, so it is appended once.
     */
    private void updateView(int rownum, ArrayList<HashMap<String, Object>> page) {
        // A page of 10 with limit 10 keeps load-more on, while a page of 7 turns it off. A list
        // whose size is an exact multiple of limit keeps it on for one more request, which then
        // returns 0.
        if (rownum >= limit) {
            mPullDownView.setMore(true);
        } else {
            mPullDownView.setMore(false);
        }
        // Only appends, so callers that need a replacement clear stationList first, as MSG_REFRESH
        // does.
        stationList.addAll(page);
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a worker thread and fills tempList with one page, which the caller posts. It returns
     * the rows parsed: 0 on HTTP or JSON errors, on an empty page, on a response without
     * "rowCount", or once start has passed rowCount. Errors are posted as EXCEPTION messages.
     */
    public int obtainStationInfo() {
        int rownum = 0;
        // Assigned before any network work, so even a failed call leaves an empty, non-null page
        // to post.
        tempList = new ArrayList<HashMap<String, Object>>();
        String urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/list";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // start 0 gives page 1 and start 20 gives page 3.
        int pageNo = start / limit + 1;
        params.add(new BasicNameValuePair("pageNo", pageNo + ""));
        params.add(new BasicNameValuePair("pageSize", limit + ""));

        // The POST is blocking, which is why every caller runs this method on a worker thread.
        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            String msg = respone.ResponseText;
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String rowCount = "";
                // A response without "rowCount" skips parsing completely and returns 0 without
                // posting an error.
                if (jsonObject.has("rowCount")) {
                    rowCount = jsonObject.getString("rowCount");
                    if (!StringUtils.isEmpty(rowCount)) {
                        // start is advanced once the page is taken. With rowCount 25, pages 1 to 3
                        // move start to 30. The next call then clamps start to 25 and returns 0
                        // without reading "data".
                        if (start >= Integer.valueOf(rowCount)) {
                            start = Integer.valueOf(rowCount);
                            return rownum;
                        }
                    }
                    // 获取是否请求成功
                    String success = jsonObject.getString("success");
                    if ("true".equals(success)) {
                        JSONArray ja = jsonObject.getJSONArray("data");
                        // An empty "data" array returns 0 and leaves start unchanged.
                        if (ja != null && ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", StringUtils.getString(ja.getJSONObject(i), "id"));
                                map.put("stano", StringUtils.getString(ja.getJSONObject(i), "stano"));
                                map.put("img", StringUtils.getString(ja.getJSONObject(i), "img"));
                                // "sname" keeps the bare name for the detail screen, while "name"
                                // and "addr" get labels for the list row.
                                map.put("sname", StringUtils.getString(ja.getJSONObject(i), "name"));
                                map.put("name", "站　名：" + StringUtils.getString(ja.getJSONObject(i), "name"));
                                map.put("addr", "地　址：" + StringUtils.getString(ja.getJSONObject(i), "addr"));
                                map.put("lgt", StringUtils.getString(ja.getJSONObject(i), "lgt"));
                                map.put("lat", StringUtils.getString(ja.getJSONObject(i), "lat"));
                                map.put("stotal", StringUtils.getString(ja.getJSONObject(i), "totalnum"));
                                map.put("sfree", StringUtils.getString(ja.getJSONObject(i), "freenum"));
                                map.put("sorder", StringUtils.getString(ja.getJSONObject(i), "ordernum"));
                                // Missing counts are shown as 0 in the list, while stotal and
                                // sfree keep the empty string.
                                if ("".equals(StringUtils.getString(ja.getJSONObject(i), "totalnum"))) {
                                    map.put("totalnum", "充电桩总数：0");
                                } else {
                                    map.put("totalnum", "充电桩总数："
                                            + StringUtils.getString(ja.getJSONObject(i), "totalnum"));
                                }
                                if ("".equals(StringUtils.getString(ja.getJSONObject(i), "freenum"))) {
                                    map.put("freenum", "空闲桩数：0");
                                } else {
                                    map.put("freenum", "空闲桩数："
                                            + StringUtils.getString(ja.getJSONObject(i), "freenum"));
                                }
                                String lgt = StringUtils.getString(ja.getJSONObject(i), "lgt");
                                String lat = StringUtils.getString(ja.getJSONObject(i), "lat");
                                // The distance is computed only when both station coordinates
                                // exist. GeoPoint takes integer microdegrees, so 39.915 becomes
                                // 39915000, and the result is formatted by StringUtils.mile2km.
                                if (!lgt.equals("") && !lat.equals("")) {
                                    GeoPoint stationPoint = new GeoPoint((int)(Double.parseDouble(lat)*1E6), (int)(Double.parseDouble(lgt)*1E6));
                                    GeoPoint devicePoint = new GeoPoint((int)(latitude*1E6),(int)(longitude*1E6));
                                    double distance = DistanceUtil.getDistance(stationPoint,devicePoint);
                                    map.put("distance", "距　离：" + StringUtils.mile2km(distance));
                                } else {
                                    map.put("distance", "距　离：");
                                }
                                tempList.add(map);
                            }
                            // start moves by a full limit even when the page is shorter, which is
                            // why it can pass rowCount and get clamped on the next call.
                            rownum = ja.length();
                            start += limit;
                        }
                    } else {
                        // A response that is not successful posts the server's "message" text and
                        // returns 0.
                        msgHandler.obtainMessage(EXCEPTION, jsonObject.getString("message")).sendToTarget();
                    }
                }
            } catch (JSONException e) {
                // A JSON failure from a missing key or a wrong type ends parsing for the whole
                // page.
                e.printStackTrace();
                // Rows parsed before the failure are dropped, as rownum remains 0.
                tempList.clear();
                msgHandler.obtainMessage(EXCEPTION, "获取收藏列表出现异常，请重试！").sendToTarget();
            }
        } else {
            // On an HTTP failure the helper's error text is posted and the method returns 0.
            msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
        }
        return rownum;
    }

    /**
     * Called by the pull-down view on a pull; it replaces any open dialog and reloads from the
     * first page.
     */
    @Override
    public void onRefresh() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = CustomProgressDialog.createDialog(FavoriteListActivity.this);
        dialog.setMessage("请稍后……");
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (FavoriteListActivity.this) {
                    // The offset is reset inside the lock so it cannot change while another fetch
                    // is using it.
                    start = 0;
                    int rownum = obtainStationInfo();
                    msgHandler.obtainMessage(MSG_REFRESH, rownum, 0, tempList).sendToTarget();
                }
            }
        }).start();

    }

    @Override
    public void onLoadMore() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = CustomProgressDialog.createDialog(FavoriteListActivity.this);
        dialog.setMessage("请稍后……");
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (FavoriteListActivity.this) {
                    int rownum = obtainStationInfo();
                    msgHandler.obtainMessage(MSG_MORE, rownum, 0, tempList).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * 返回键点击事件
     */
    public void backBtn(View view) {
        // The activity is removed from the application's list of activities before it finishes.
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // The client is stopped only if it was created and started.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }
        // Queued pages and toasts are removed so they are not applied after destroy.
        msgHandler.removeCallbacksAndMessages(null);
        // The dialog is dismissed so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
