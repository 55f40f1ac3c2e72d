/*
 * Shows charging stations on a Baidu map and lets the user pick one and route, navigate or open
 * its details. Each location fix updates the city label, the my-location marker and the map
 * centre, and may reload that city's stations on a worker thread. A reload posts the city code to
 * the server, turns each station into a marker, and swaps the marker overlay on the main thread.
 * Tapping a marker fills its popup and the bottom info panel and stores the station in
 * currMapPopupItem, which the navigation, route and charge actions read afterwards, so a marker
 * must be tapped first. Child activities for route search, station list or detail and city choice
 * return through onActivityResult, which redraws overlays or reloads stations.
 */
package com.dormedor.ev1886.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CityDBManager;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapNaviActivity extends BaseActivity {

	/**
	 * Static, so it holds the view of the most recently created instance; set in onCreate.
	 */
	public static MapView mMapView = null; 
	private MapController mMapController = null;
	private MKSearch mMKSearch = null;
	/**
	 * City code and name used for station loads and passed to the station list; replaced when a
	 * fix's city resolves to a code, or by the city picker result.
	 */
	private String citycode ="1101";
	private String cityname = "北京市";
	/**
	 * Static; created in initLocation, then overwritten by every fix and by station list or detail
	 * results; fetchStation reads its coordinates.
	 */
	public static LocationData locData = null;
	private LocationClient mLocationClient = null;
	private RouteOverlay routeOverlay = null;
	private TransitOverlay transitOverlay = null;
	/**
	 * Current station marker overlay; it is only replaced on the main thread inside
	 * initOverlayPoint.
	 */
	private MarkerOverlay stationOverlay = null;
	private boolean isRefresh = true;
	
	private MyLocationOverlay myLocationOverlay = null;
	private CustomProgressDialog dialog;
	private Dialog naviDialog = null;
	
	/**
	 * Station from the most recent marker tap; null until the first tap.
	 */
	private MapPopupItem currMapPopupItem;
	
	/**
	 * Request codes for startActivityForResult: LINE_SEARCH from targetLoc, STATION_LIST from
	 * fetchStation, STATION_DETAIL from the charge button and MAP_LOC from fetchCity, all
	 * dispatched in onActivityResult.
	 */
	private static final int LINE_SEARCH = 1;
	private static final int STATION_LIST = 2;
	private static final int STATION_DETAIL = 3;
	private static final int MAP_LOC = 4;
	
	private LinearLayout ll_park_info = null;
	/**
	 * Start point for navigation, routes and distance, in degrees times 1e6; the first location
	 * fix replaces it.
	 */
	private GeoPoint curPoint = null;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
		};
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.map_navi);
        ll_park_info = (LinearLayout)findViewById(R.id.ll_park_info);
        // Default position used until the first fix, with latitude and longitude as integer
        // microdegrees.
        curPoint = new GeoPoint(39913607,116404556);
        try {
	        mMapView = (MapView) findViewById(R.id.bmapView); 
	        // 地图初始化
	        mMapController = mMapView.getController();
	        mMapController.enableClick(true);
	        mMapController.setZoom(13);
	        //设置mapView的控制有放大缩小控制，true为打开
	        mMapView.setBuiltInZoomControls(true);
	        // Map taps go to MapTouchListener, which hides the station info panel.
	        mMapView.regMapTouchListner(new MapTouchListener());
	        
	        ImageView mapLocation = (ImageView)findViewById(R.id.img_map_location);
	        ImageView mapClear = (ImageView)findViewById(R.id.img_map_clear);
	        mapLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After this button is pressed, fixes only move the marker and map; they no
					// longer reload stations.
					isRefresh = false;
					// A location is requested only once the client reports it has started.
					mLocationClient.start();
					if (mLocationClient != null && mLocationClient.isStarted()) {
						mLocationClient.requestLocation() ;
					}
				}
			});
	        mapClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the my-location and route overlays and hides the panel; station
					// markers stay.
					if(myLocationOverlay!=null){
						mMapView.getOverlays().remove(myLocationOverlay);
					}
					if(routeOverlay!=null){
						mMapView.getOverlays().remove(routeOverlay);
					}
					if (transitOverlay != null) {
						mMapView.getOverlays().remove(transitOverlay);
					}
					mMapView.refresh();
					ll_park_info.setVisibility(View.GONE);
				}
			});
	        
			// The search object must exist before a city pick calls geocode; initLocation starts
			// the client, and fixes then arrive in MapLocationListener.
			initMKSearch();
			initLocation(mMapView);
        }catch(Exception e) {
        	e.printStackTrace();
        	mHandler.sendEmptyMessage(0);
        }
    }
    
	private void initMKSearch() {
		mMKSearch = new MKSearch();
		MainApplication app = (MainApplication) getApplication();
		// The search is bound to the application's map manager; only the address result is
		// overridden here.
		mMKSearch.init(app.mBMapManager, new DefaultMKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// The geocode result moves the map to the chosen city; a failed geocode (an error
				// code and no result) leaves the map where it is.
				if (error != 0 || res == null) {
					return;
				}
				mMapController.animateTo(res.geoPt);
				mMapView.refresh();
			}
		});
	}
    
	/**
	 * Runs on every fix: sets the shared city name and label, optionally reloads stations, then
	 * moves the my-location marker and animates the map to the fix.
	 */
	class MapLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// PoiCommon.city is shared static state; the worker thread below reads it to look up
			// the city code.
			PoiCommon.city = location.getCity();
			TextView txt_city = (TextView)findViewById(R.id.txt_loc_city);
			txt_city.setText(location.getCity());
			
			// isRefresh starts true, so fixes reload the city's stations. The location button sets
			// it to false, and nothing sets it back, so after that a fix only moves the map.
			if(isRefresh) {
				dialog = CustomProgressDialog.createDialog(MapNaviActivity.this);
				dialog.setMessage("请稍后……");
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The city name is mapped to a code from the local city database; an empty
						// code or "-1" keeps the previous city and skips the reload, but the
						// dialog is still dismissed.
						CityDBManager manager = new CityDBManager(MapNaviActivity.this);
						String city_code = manager.obtainCityCode(PoiCommon.city);
						if(!StringUtils.isEmpty(city_code) && !"-1".equals(city_code)) {
							citycode = city_code;
							cityname = PoiCommon.city;
							initOverlayPoint(city_code);
						}
						mHandler.sendEmptyMessage(0);
					}
				}).start();
			}
			// Degrees become integer microdegrees by multiplying by 1e6 and truncating, e.g.
			// 39.9136 becomes 39913600.
			curPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			// Removed before being added again so the map holds the my-location overlay once.
			if(myLocationOverlay!=null) {
				mMapView.getOverlays().remove(myLocationOverlay);
			}
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			myLocationOverlay.setData(locData);
			mMapView.getOverlays().add(myLocationOverlay);
			mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
			mMapView.refresh();
		}
	}
	
	/**
	 * Creates the my-location overlay and its data, then configures and starts the location client
	 * with GPS, high accuracy, bd09ll coordinates, device direction and address, so fixes carry
	 * the city name read in onReceiveLocation.
	 */
	private void initLocation(MapView mMapView) {
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		mLocationClient = new LocationClient(getApplicationContext()); 
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
        MapLocationListener myListener = new MapLocationListener();
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();
        if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation() ;
		}
	}
    
	/**
	 * The previous station overlay is removed first so that a reload replaces the markers instead
	 * of stacking them. The overlay is still added when data is empty, leaving the map without
	 * markers. This runs on worker threads, so each load fills its own overlay and the map's
	 * overlays are only changed on the main thread; of overlapping loads, the last to end shows.
	 */
	public void initOverlayPoint(String citycode) {
		// Items are added in the same order as overlayList and skipped under the same condition,
		// so a marker's tap index is also its index here.
		final List<MapPopupItem> stationItems = new ArrayList<MapPopupItem>();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMapView.getOverlays().remove(stationOverlay);
			}
		});
		// A fresh overlay is built for each load; it reaches the map only in the final main-thread
		// swap.
		final MarkerOverlay overlay = new MarkerOverlay(MapNaviActivity.this, MapNaviActivity.this.getResources().getDrawable(R.mipmap.map_gcoding), mMapView);
		overlay.setLayoutId(R.layout.map_popup_station);
		
		// 加载站点数据
		String urlStr = AppHelper.HTTPRUL + "f/app/navi/stations";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orgno", citycode));
        // The response is read as soon as the call returns, which is why callers run this method
        // on worker threads.
        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
        	String msg = respone.ResponseText;
        	try {
				JSONObject jsonObject = new JSONObject(msg);
				// A success flag other than the string "true" shows the server message and
				// returns; the old markers were already removed above, so the map is left without
				// station markers.
				String success = jsonObject.getString("success");
				if (!"true".equals(success)) {
					myRunOnUiThread(jsonObject.getString("message"));
					return;
				}
				MapPopupItem mItem = null;
        		List<OverlayItem> overlayList = new ArrayList<OverlayItem>();
				JSONArray ja = jsonObject.getJSONArray("data");
	        	if(null != ja && ja.length() >0) {
		       		for(int i = 0;i < ja.length(); i++) {
		       			JSONObject object = ja.getJSONObject(i);
		       			// Stations with an empty latitude or longitude get neither an item nor a
		       			// marker.
		       			if(StringUtils.isEmpty(object.getString("lat")) || StringUtils.isEmpty(object.getString("lon"))) {
		       				continue;
		       			}
		       			mItem = new MapPopupItem();
		       			mItem.setId(object.getString("id"));
		       			mItem.setStationno(object.getString("stano"));
		       			mItem.setAddress(object.getString("addr"));
		       			mItem.setName(object.getString("name"));
		       			mItem.setLatitude(Double.parseDouble(object.getString("lat")));
		       			mItem.setLongitude(Double.parseDouble(object.getString("lon")));
		       			mItem.setStake_num(object.getString("totalnum"));
		       			mItem.setFree_num(object.getString("freenum"));
		       			mItem.setOrder_num(object.getString("ordernum"));
		       			mItem.setImg(object.getString("img"));
		       			stationItems.add(mItem);
		       			
		       			// 显示标注点
		       			GeoPoint point = new GeoPoint((int)(mItem.getLatitude()*1E6),(int)(mItem.getLongitude()*1E6));
		       			OverlayItem stationPointItem = new OverlayItem(point, object.getString("name"),"");
		       			// A positive free count gives the normal icon; zero or an empty value
		       			// gives the yellow one, e.g. freenum 3 gives power_station and 0 gives
		       			// power_station_yellow.
		       			if(object.get("freenum") !=null && !object.get("freenum").equals("") && object.getInt("freenum")>0) { 
		       				stationPointItem.setMarker(getResources().getDrawable(R.mipmap.power_station));
		       			}else {
		       				stationPointItem.setMarker(getResources().getDrawable(R.mipmap.power_station_yellow));
		       			}
		       			overlayList.add(stationPointItem);
		       		}
		       		// Items are added only when the data array is non-empty; an empty array still
		       		// yields an overlay with no markers.
		       		overlay.addItem(overlayList);
	        	}
        	} catch (JSONException e) {
        		e.printStackTrace();
        		myRunOnUiThread("获取地图上标注点出现异常!");
        		return;
        	}
        	overlay.setOnTapListener(new MarkerOverlay.OnTapListener(){
        		@Override
        		public void onTap(int index, View popupView) {
        			// The tap index selects the matching station, as both lists share one order.
        			MapPopupItem mItem = stationItems.get(index);
        			TextView totalNum = (TextView)popupView.findViewById(R.id.station_chargepole_num);
        			// An empty count is shown as 0.
        			totalNum.setText(StringUtils.isEmpty(mItem.getStake_num())?"充电桩总数：0":"充电桩总数："+mItem.getStake_num());
        			TextView freeNum = (TextView)popupView.findViewById(R.id.station_charge_num);
        			freeNum.setText(StringUtils.isEmpty(mItem.getFree_num())?"空闲桩数量：0":"空闲桩数量："+mItem.getFree_num());
        			TextView station_name = (TextView)popupView.findViewById(R.id.station_name);
        			station_name.setText(mItem.getName());
        			TextView address = (TextView)popupView.findViewById(R.id.station_addr);
        			address.setText("地　址："+mItem.getAddress());
        			
        			ll_park_info.setVisibility(View.VISIBLE);
        			TextView parkname = (TextView)ll_park_info.findViewById(R.id.txt_park_name);
        			parkname.setText(mItem.getName());
        			TextView parkaddr = (TextView)ll_park_info.findViewById(R.id.txt_park_addr);
        			parkaddr.setText(mItem.getAddress());
        			
        			// Stores the tapped station for the buttons, whose listeners are set again on
        			// each tap.
        			currMapPopupItem=mItem;
        			Button btn_submit = (Button)findViewById(R.id.station_map_nav);
    	    		btn_submit.setOnClickListener(new navSubmitBtnClickListiner());
    	    		Button btn_charge = (Button)findViewById(R.id.station_map_charge);
    	    		btn_charge.setOnClickListener(new chargeBtnClickListiner());
        		}
        	});
        	// Remove, store, add and refresh all happen together on the main thread, so the field
        	// and the map's overlay list stay in step.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			mMapView.getOverlays().remove(stationOverlay);
        			stationOverlay = overlay;
        			mMapView.getOverlays().add(stationOverlay);
        			mMapView.refresh();
        		}
        	});
		} else {
			// An HTTP failure shows the helper's error message; the markers stay removed.
			myRunOnUiThread(respone.ErrMsg);
		}
	}
	
	/**
	 * Opens the Baidu Map app to navigate from curPoint to the tapped station; if the app is
	 * missing or too old, a dialog offers to fetch the latest app. The view argument is not read,
	 * so callers pass null.
	 */
	public void startBaiduNavi(View view){
		try {
			NaviPara para = new NaviPara();
			para.startPoint = curPoint;
			para.startName = "";
			int lat1 = (int) (this.currMapPopupItem.getLatitude()*1E6);
			int lon1 = (int) (this.currMapPopupItem.getLongitude()*1E6);
			GeoPoint end = new GeoPoint(lat1, lon1);
			para.endPoint = end;
			para.endName = "";
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BaiduMapNavigation.GetLatestBaiduMapApp(MapNaviActivity.this);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Web navigation uses the same start and end points but no start or end names, and has no
	 * fallback dialog.
	 */
	public void startWebNavi(View view) {
		NaviPara para = new NaviPara();
		para.startPoint = curPoint;
		int lat1 = (int) (MapNaviActivity.this.currMapPopupItem.getLatitude()*1E6);
		int lon1 = (int) (MapNaviActivity.this.currMapPopupItem.getLongitude()*1E6);
		GeoPoint end = new GeoPoint(lat1, lon1);
		para.endPoint = end;
		BaiduMapNavigation.openWebBaiduMapNavi(para, MapNaviActivity.this);
	}
	
    @Override
    protected void onPause() {
        // The map view is paused before, and resumed before, the activity's own lifecycle step.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the map view and stops the location client only if it is running.
        mMapView.destroy();
        if(mLocationClient != null && mLocationClient.isStarted()){
        	mLocationClient.stop();
        	mLocationClient = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Sends the current point, the tapped station's point (both in microdegrees) and the address
     * shown in the info panel to the route screen; the chosen route comes back under LINE_SEARCH.
     */
    public void targetLoc(View view) {
    	Intent intent = new Intent(this, PoiRouteActivity.class);
		MyPoint point = new MyPoint();
		point.setCurAddr("我的位置");
		point.setCurLat(curPoint.getLatitudeE6());
		point.setCurLong(curPoint.getLongitudeE6());
		TextView park_addr = (TextView) findViewById(R.id.txt_park_addr);
		point.setTargetAddr(park_addr.getText().toString());
		point.setTargetLat((int) (currMapPopupItem.getLatitude() * 1E6));
		point.setTargetLong((int) (currMapPopupItem.getLongitude() * 1E6));
		intent.putExtra("point", point);
		startActivityForResult(intent, LINE_SEARCH);
    }
    
    public void blankClick(View view) {
    	
    }
    
	/**
	 * Any tap on the map itself hides the station info panel.
	 */
	class MapTouchListener extends DefaultMKMapTouchListener {
		@Override
		public void onMapClick(GeoPoint point) {
			ll_park_info.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("InflateParams")
	class navSubmitBtnClickListiner implements View.OnClickListener {
		public void onClick(View v) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View listview = inflater.inflate(R.layout.map_nav_style_list, null);
			LinearLayout nav_baidu = (LinearLayout)listview.findViewById(R.id.nav_style_baidu);
			nav_baidu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBaiduNavi(null);
					if(naviDialog!=null) {
						naviDialog.dismiss();
					}
				}
			});
			LinearLayout nav_web = (LinearLayout)listview.findViewById(R.id.nav_style_web);
			nav_web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startWebNavi(null);
					if(naviDialog!=null) {
						naviDialog.dismiss();
					}
				}
			});
			TextView style_cancel = (TextView) listview.findViewById(R.id.nav_style_cancel);
			style_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(naviDialog != null) {
						naviDialog.dismiss();
					}
				}
			});
			AlertDialog.Builder nav_builder = new AlertDialog.Builder(MapNaviActivity.this);
			nav_builder.setInverseBackgroundForced(true);
			nav_builder.setView(listview);
			naviDialog = nav_builder.show();
		}
	}
	
	/**
	 * Packs the tapped station into a bundle of strings, with coordinates as decimal text and name
	 * and address carrying display labels, and opens the station details.
	 */
	class chargeBtnClickListiner implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", currMapPopupItem.getId());
			bundle.putString("lat", ""+currMapPopupItem.getLatitude());
			bundle.putString("lgt", ""+currMapPopupItem.getLongitude());
			bundle.putString("stano", currMapPopupItem.getStationno());
			bundle.putString("name", "站　名："+currMapPopupItem.getName());
			bundle.putString("addr", "地　址："+currMapPopupItem.getAddress());
			bundle.putString("sname", currMapPopupItem.getName());
			bundle.putString("img", currMapPopupItem.getImg());
			GeoPoint start = new GeoPoint((int) (currMapPopupItem.getLatitude() * 1E6), (int) (currMapPopupItem.getLongitude() * 1E6));
			// DistanceUtil gives the straight-line distance in metres between the station and
			// curPoint, then formatted with StringUtils.mile2km.
			double distance = DistanceUtil.getDistance(start, curPoint);
			bundle.putString("distance", "距　离："+StringUtils.mile2km(distance));
			intent.putExtra("bundle", bundle);
			intent.setClass(MapNaviActivity.this, StationDetailActivity.class);
			startActivityForResult(intent, STATION_DETAIL);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
	        case LINE_SEARCH:
	        	switch (resultCode) {
		            case Activity.RESULT_OK:
		            	// The returned type chooses the overlay: drive or walk draws
		            	// PoiCommon.route, transit draws PoiCommon.plan; both old overlays are
		            	// removed first, so at most one route shows, and an unknown type leaves
		            	// none.
		            	String type = data.getStringExtra("type");
		            	if(routeOverlay!=null) {
		            		mMapView.getOverlays().remove(routeOverlay);
		    			}
		            	if(transitOverlay!=null) {
		            		mMapView.getOverlays().remove(transitOverlay);
		    			}
		            	if (PoiCommon.route != null && ("drive".equals(type) || "walk".equals(type))) {
		            		routeOverlay = new RouteOverlay(MapNaviActivity.this, mMapView);  
		            		routeOverlay.setData(PoiCommon.route);  
		            		mMapView.getOverlays().add(routeOverlay);  
		            		mMapView.refresh();
		            		// Zooms to fit the route's span, then centres on PoiCommon.point.
		            		mMapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());  
		            		mMapView.getController().setCenter(PoiCommon.point);
		    			} else if (PoiCommon.plan != null && "transit".equals(type)){
		    				transitOverlay = new TransitOverlay(MapNaviActivity.this, mMapView);
		    				transitOverlay.setData(PoiCommon.plan);
		    				mMapView.getOverlays().add(transitOverlay);  
		    				mMapView.refresh();
		    				mMapView.getController().zoomToSpan(transitOverlay.getLatSpanE6(), transitOverlay.getLonSpanE6());  
		    				mMapView.getController().setCenter(PoiCommon.point);
		    			}
		            	break;
		        	default:
		            	break;
		        }
	        	break;
	        case STATION_LIST:
	        case STATION_DETAIL:
	        	switch (resultCode) {
		            case Activity.RESULT_OK:
		            		// Non-empty coordinates move the my-location marker and the map centre
		            		// to the returned point, e.g. a station picked from the list or detail
		            		// screen.
		            		String lgt = data.getStringExtra("lgt");
		            		String lat = data.getStringExtra("lat");
		            		if(!"".equals(lgt) && !"".equals(lat)) {
		            			if(myLocationOverlay!=null){
		            				mMapView.getOverlays().remove(myLocationOverlay);
		            			}
		            			locData.latitude = Double.parseDouble(lat);
		            			locData.longitude = Double.parseDouble(lgt);
		            			myLocationOverlay.setData(locData);
		            			mMapView.getOverlays().add(myLocationOverlay);
		            			mMapView.getController().setCenter(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
		        				mMapView.refresh();
		            		}
			            	break;
			        	default:
			            	break;
		        }
	        	break;
	        case MAP_LOC:
	        	switch (resultCode) {
		            case Activity.RESULT_OK:
		            		// The picked city's id and name replace the current ones; stations
		            		// reload on a worker thread while the geocode below recentres the map
		            		// through onGetAddrResult, and the two may finish in either order.
		            		citycode = data.getStringExtra("id");
		            		cityname = data.getStringExtra("name");
		            		TextView txt_city = (TextView)findViewById(R.id.txt_loc_city);
		        			txt_city.setText(cityname);
		        			dialog = CustomProgressDialog.createDialog(MapNaviActivity.this);
		        			dialog.setMessage("请稍后……");
		        			dialog.show();
		        			new Thread(new Runnable() {
		        				@Override
		        				public void run() {
		        					initOverlayPoint(citycode);
		        					mHandler.sendEmptyMessage(0);
		        				}
		        			}).start();
		        			mMKSearch.geocode(cityname, cityname);
			            	break;
		            default:
		            	break;
	        	}
	        	break;
		}
	}
	
	/**
	 * Shows a short toast on the main thread, so worker threads can report errors.
	 */
	private void myRunOnUiThread(final String msg) {
		runOnUiThread(new Runnable() {  
			@Override  
			public void run() {  
				Toast.makeText(MapNaviActivity.this, msg, Toast.LENGTH_SHORT).show();
			}  
		});
	}
	
	/**
	 * Passes the last location and the current city code to the station list; a picked station
	 * returns under STATION_LIST.
	 */
	public void fetchStation(View view) {
		Intent intent = new Intent();
		intent.putExtra("lgt", locData.longitude);
		intent.putExtra("lat", locData.latitude);
		intent.putExtra("orgno", citycode);
		intent.setClass(this, StationListActivity.class);
		startActivityForResult(intent, STATION_LIST);
	}
	
	/**
	 * Opens the city picker; the choice returns under MAP_LOC.
	 */
	public void fetchCity(View view) {
		Intent intent = new Intent();
		intent.setClass(this, CitySelActivity.class);
		startActivityForResult(intent, MAP_LOC);
	}
}
