/*
 * Shows one charging station, passed in through the launching intent's "bundle" extra, as a marker
 * on a Baidu map and lets the user navigate to it from their current position. onCreate sets up
 * the map, starts the location client and then builds the marker. The location listener keeps
 * curPoint updated, and that point is the start of both navigation modes. Tapping the marker fills
 * the popup and wires its navigation button, which opens a chooser between the native Baidu Maps
 * app and web navigation. The tap handler and both navigation methods share currMapPopupItem,
 * which is set only when the bundle carries both coordinates.
 */
package com.dormedor.ev1886.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.map.MapPopupItem;
import com.dormedor.ev1886.map.MarkerOverlay;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图找桩导航页
 * 
 */
public class FavMapNaviActivity extends BaseActivity {
    private static final int LINE_SEARCH = 1;
    /**
     * Progress dialog closed by mHandler, which checks it for null before dismissing.
     */
    private CustomProgressDialog dialog;
    private MapView mMapView = null;
    private MapController mMapController = null;
    private LocationClient mLocationClient = null;

    private RouteOverlay routeOverlay = null;
    private TransitOverlay transitOverlay = null;
    private MarkerOverlay stationOverlay = null;
    /**
     * Station built from the intent bundle and read by the marker tap handler and both navigation
     * methods; it stays null when the bundle lacks either coordinate.
     */
    private MapPopupItem currMapPopupItem;
    private MyLocationOverlay myLocationOverlay = null;
    private LocationData locData = null;

    /**
     * Holds the navigation chooser currently shown so that each of its options can close it; it is
     * replaced each time the chooser opens.
     */
    private Dialog naviDialog = null;

    /**
     * Navigation start point in Baidu integer microdegrees; it starts as a fixed default and each
     * location fix overwrites it.
     */
    private GeoPoint curPoint = null;
    /**
     * Read by the location listener, which re-adds the location overlay and re-centres the map on
     * a fix only when this is false.
     */
    private boolean isRefresh = true;

    /**
     * Any message, whatever its what value, only closes the progress dialog if one exists.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            // 关闭查询进度条
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fav_map_navi);

        // Fallback start point so that navigation has a start before the first location fix
        // arrives.
        curPoint = new GeoPoint(39913607, 116404556);

        try {
            mMapView = (MapView) findViewById(R.id.bmapView);
            mMapController = mMapView.getController();
            mMapController.enableClick(true);
            mMapController.setZoom(13);

            // 显示内置缩放控件
            mMapView.setBuiltInZoomControls(true);

            // Location is started before the marker is built; a fix can arrive at any later time
            // and then changes curPoint, locData and the location overlay, not the station marker.
            initLocation(mMapView);

            // 初始化换站地图点
            initOverlayPoint();
        } catch (Exception e) {
            e.printStackTrace();
            // Map setup, the location start and bundle parsing all throw into this catch, for
            // example a NumberFormatException from a malformed lat or freenum string; the screen
            // stays open and the handler is asked to close the progress dialog.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 初始化地图定位
     *
     * @param mMapView
     */
    private void initLocation(MapView mMapView) {
        // 定位图层初始化
        myLocationOverlay = new MyLocationOverlay(mMapView);
        // 设置定位数据
        locData = new LocationData();
        // 定位初始化
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
        // Device direction and address are requested, but the listener reads only latitude and
        // longitude.
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new MapLocationListener());
        mLocationClient.start();
        // 定位服务已启动时请求定位
        if (mLocationClient != null && mLocationClient.isStarted()) {
            // requestLocation is sent only when isStarted already reports true right after
            // start().
            mLocationClient.requestLocation();
        }
    }

    /**
     * 初始化换站地点标志信息
     */
    public void initOverlayPoint() {
        // Removing the previous overlay first keeps repeated calls from stacking two station
        // overlays; on the first call stationOverlay is still null.
        mMapView.getOverlays().remove(stationOverlay);
        stationOverlay = new MarkerOverlay(this,
                getResources().getDrawable(R.mipmap.map_gcoding),
                mMapView);

        stationOverlay.setLayoutId(R.layout.user_favorite_popup);
        Bundle bundle = getIntent().getBundleExtra("bundle");

        List<OverlayItem> overlayList = new ArrayList<OverlayItem>();
        // Both coordinate strings must be non-empty; if either is missing, no marker, info panel
        // text or popup item is set.
        if (!StringUtils.isEmpty(bundle.getString("lat")) && !StringUtils.isEmpty(bundle.getString("lgt"))) {
            MapPopupItem item = new MapPopupItem();
            item.setId(bundle.getString("id"));
            item.setStationno(bundle.getString("stano"));
            item.setAddress(bundle.getString("addr"));
            item.setName(bundle.getString("sname"));
            item.setLatitude(Double.parseDouble(bundle.getString("lat")));
            item.setLongitude(Double.parseDouble(bundle.getString("lgt")));
            item.setStake_num(bundle.getString("totalnum"));
            item.setFree_num(bundle.getString("freenum"));
            item.setOrder_num(bundle.getString("ordernum"));
            item.setImg(bundle.getString("img"));
            currMapPopupItem = item;
            // The fixed info panel in the layout shows the name and address separately from the
            // tap popup.
            LinearLayout ll_park_info = (LinearLayout) findViewById(R.id.ll_park_info);
            TextView parkname = (TextView) ll_park_info.findViewById(R.id.txt_park_name);
            parkname.setText(item.getName());
            TextView parkaddr = (TextView) ll_park_info.findViewById(R.id.txt_park_addr);
            parkaddr.setText(item.getAddress());

            // 构造一个点
            GeoPoint point = new GeoPoint(
                    (int) (item.getLatitude() * 1e6),
                    (int) (item.getLongitude() * 1e6));

            OverlayItem stationPointItem = new OverlayItem(point, bundle.getString("name"), "");

            // The free pile count picks the marker: "3" gives the power_station icon, while an
            // empty string or "0" gives the yellow variant; a non-numeric string throws
            // NumberFormatException.
            if (!StringUtils.isEmpty(bundle.getString("freenum")) && Integer.parseInt(bundle.getString("freenum")) > 0) {
                stationPointItem.setMarker(getResources().getDrawable(R.mipmap.power_station));
            } else {
                stationPointItem.setMarker(getResources().getDrawable(R.mipmap.power_station_yellow));
            }
            overlayList.add(stationPointItem);

            stationOverlay.addItem(overlayList);

            // The handler ignores index because the overlay holds a single item, and reads every
            // value from currMapPopupItem.
            stationOverlay.setOnTapListener(new MarkerOverlay.OnTapListener() {
                public void onTap(int index, View popupView) {

                    MapPopupItem mItem = currMapPopupItem;

                    TextView totalNum = (TextView) popupView.findViewById(R.id.station_chargepole_num);
                    // A missing count shows as 0 rather than an empty value; the free and bookable
                    // counts below follow the same rule.
                    totalNum.setText(StringUtils.isEmpty(mItem.getStake_num()) ? "充电桩总数：0" : "充电桩总数：" + mItem.getStake_num());
                    TextView freeNum = (TextView) popupView.findViewById(R.id.station_charge_num);
                    freeNum.setText(StringUtils.isEmpty(mItem.getFree_num()) ? "空闲桩数量：0" : "空闲桩数量：" + mItem.getFree_num());
                    TextView orderNum = (TextView) popupView.findViewById(R.id.station_order_num);
                    orderNum.setText(StringUtils.isEmpty(mItem.getOrder_num()) ? "可预约数量：0" : "可预约数量：" + mItem.getOrder_num());
                    TextView station_name = (TextView) popupView.findViewById(R.id.station_name);
                    station_name.setText(mItem.getName());
                    TextView address = (TextView) popupView.findViewById(R.id.station_addr);
                    address.setText(mItem.getAddress());
                    Button btn_submit = (Button) findViewById(R.id.station_map_nav);
                    // The navigation button's listener is set again on every tap, replacing the
                    // previous one.
                    btn_submit.setOnClickListener(new navSubmitBtnClickListiner());
                }
            });

            mMapView.getOverlays().add(stationOverlay);
            // Centres the map on the station, converting the bundle's coordinate strings the same
            // way as the marker point; refresh redraws after the overlay change.
            mMapController.animateTo(new GeoPoint((int) (Double.parseDouble(bundle.getString("lat")) * 1e6),
                    (int) (Double.parseDouble(bundle.getString("lgt")) * 1e6)));
            mMapView.refresh();
        }
    }

    /**
     * 启动百度地图导航(Native)
     */
    public void startBaiduNavi(View view) {
        // 构建 导航参数
        NaviPara para = new NaviPara();
        // The start is whatever curPoint holds when the method runs: the latest fix, or the
        // onCreate default if no fix has arrived yet. Start and end names are left empty.
        para.startPoint = curPoint;
        para.startName = "";

        // The destination comes from currMapPopupItem, so this method expects initOverlayPoint to
        // have built the station.
        int lat1 = (int) (currMapPopupItem.getLatitude() * 1e6);
        int lon1 = (int) (currMapPopupItem.getLongitude() * 1e6);

        GeoPoint end = new GeoPoint(lat1, lon1);

        para.endPoint = end;
        para.endName = "";

        try {
            BaiduMapNavigation.openBaiduMapNavi(para, this);
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    BaiduMapNavigation.GetLatestBaiduMapApp(FavMapNaviActivity.this);
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * 启动百度地图导航(Web)
     */
    public void startWebNavi(View view) {
        // 构建 导航参数
        NaviPara para = new NaviPara();
        // Uses the same start and end points as startBaiduNavi but sets no names and catches
        // nothing.
        para.startPoint = curPoint;
        int lat1 = (int) (currMapPopupItem.getLatitude() * 1e6);
        int lon1 = (int) (currMapPopupItem.getLongitude() * 1e6);

        GeoPoint end = new GeoPoint(lat1, lon1);

        para.endPoint = end;
        BaiduMapNavigation.openWebBaiduMapNavi(para, this);
    }

    protected void onPause() {
        // Pause and resume are forwarded to the map view together with the activity's own.
        mMapView.onPause();
        super.onPause();
    }

    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    protected void onDestroy() {
        // The map view is destroyed before the location client stops; the client is stopped and
        // cleared only if it reports started.
        mMapView.destroy();

        if (mLocationClient != null) {
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
                mLocationClient = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map view state is saved into and restored from the same Bundle the activity uses.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

    // 点击空白处不做处理
    public void blankClick(View view) {
    }

    /**
     * Unregisters this activity through MainApplication before finishing it.
     */
    public void backBtn(View view) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }


    /**
     * 实现定位监听
     *
     */
    class MapLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Every fix replaces curPoint, so navigation started later uses the newest position.
            curPoint = new GeoPoint(
                    (int) (location.getLatitude() * 1e6),
                    (int) (location.getLongitude() * 1e6));

            // The location overlay is removed first so that re-adding it below never leaves it on
            // the map twice.
            if (myLocationOverlay != null) {
                mMapView.getOverlays()
                        .remove(myLocationOverlay);
            }
            // locData is updated on every fix, even when the overlay is not redrawn.
            locData.latitude = location.getLatitude();
            locData.longitude = location.getLongitude();
            if (!isRefresh) {
                myLocationOverlay.setData(locData);
                mMapView.getOverlays().add(myLocationOverlay);

                mMapController.animateTo(new GeoPoint(
                        (int) (locData.latitude * 1e6),
                        (int) (locData.longitude * 1e6)));
                mMapView.refresh();
            }
        }
    }

    /**
     * 弹出窗口中的导航功能
     *
     */
    class navSubmitBtnClickListiner implements View.OnClickListener {
        /**
         * Builds the chooser from map_nav_style_list on each click; its three entries start native
         * navigation, start web navigation, or only close.
         */
        public void onClick(View v) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listview = li.inflate(R.layout.map_nav_style_list, null);
            LinearLayout nav_baidu = (LinearLayout) listview.findViewById(R.id.nav_style_baidu);
            nav_baidu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Navigation starts before the chooser is dismissed; null is passed because
                    // both methods ignore their View argument.
                    startBaiduNavi(null);
                    if (naviDialog != null) {
                        naviDialog.dismiss();
                    }
                }
            });

            LinearLayout nav_web = (LinearLayout) listview.findViewById(R.id.nav_style_web);
            nav_web.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startWebNavi(null);
                    if (naviDialog != null) {
                        naviDialog.dismiss();
                    }
                }
            });

            TextView style_cancel = (TextView) listview.findViewById(R.id.nav_style_cancel);
            style_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (naviDialog != null) {
                        naviDialog.dismiss();
                    }
                }
            });

            // 定义一个AlertDialog.Builder对象
            AlertDialog.Builder nav_builder = new AlertDialog.Builder(FavMapNaviActivity.this);
            nav_builder.setInverseBackgroundForced(true);
            nav_builder.setView(listview);

            // show() builds and displays the dialog; storing it in naviDialog lets the option
            // listeners above dismiss it.
            naviDialog = nav_builder.show();

        }

    }

}
