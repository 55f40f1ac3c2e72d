/*
 * Shows a route-planning screen between a start and an end address carried in by a MyPoint extra,
 * and on opening runs a driving search at once. Each of driveRoute, transitRoute and walkRoute
 * shows a blocking progress dialog, highlights its own button and sends an asynchronous MKSearch
 * request. MapSearchListener then dismisses the dialog and refills the shared addrItems list
 * behind the ListView. Tapping a row stores the chosen route or plan and its start point in
 * PoiCommon static fields, returns the type to the caller and finishes. Tapping the start or end
 * text opens PoiSearchActivity to replace that address.
 */
package com.dormedor.ev1886.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.CustomProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 路径规划
 */
public class PoiRouteActivity extends Activity {
	private BMapManager mBMapManager = null;
	private MKSearch mMKSearch = null;
	
	private SimpleAdapter addrAdapter = null;
	private ArrayList<HashMap<String, Object>> addrItems = null;
	
	private TextView txt_begin = null;
	private TextView txt_end = null;
	
	private Button drive = null;
	private Button transit = null;
	private Button walk = null;
	
	private CustomProgressDialog dialog;

	/**
	 * Start coordinates copied from point at creation. They stay valid after onActivityResult sets
	 * point's current coordinates to -1, and every search uses them whenever the start text equals
	 * the fixed my-location label.
	 */
	private int plat;
	private int plong;
	
	/**
	 * Shared with the search methods and changed by onActivityResult; a latitude of -1 means the
	 * address has no coordinates and must be searched by name.
	 */
	private MyPoint point = null;
	
	/**
	 * Request codes that let onActivityResult tell whether the start or the end address came back.
	 */
	private static final int MSG_CUR = 0;// 旅程起始点选择
	private static final int MSG_TGT = 1;// 旅程终点选择
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
 	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制为竖屏
 	    setContentView(R.layout.map_poi_route);
 	    
 	    Intent intent = getIntent();
        // The cast and the getters right after it need the launching intent to carry a MyPoint
        // under "point".
        point = (MyPoint) intent.getSerializableExtra("point");
		
		plat = point.getCurLat();
		plong = point.getCurLong();
 	    
		drive = (Button) findViewById(R.id.drive);
		transit = (Button) findViewById(R.id.transit);
		walk = (Button) findViewById(R.id.walk);
		
		MainApplication app = (MainApplication)this.getApplication();
		app.addActivity(this);
		
		// Reuses the application-wide map manager, creating and initialising one only when none
		// exists and storing it back so other screens share it; MKSearch.init below needs it.
		mBMapManager = app.mBMapManager;
        if (app.mBMapManager == null) {  
            app.mBMapManager = new BMapManager(getApplicationContext());  
            /** 
             *  初始化BMapManager 
             */  
            app.mBMapManager.init(MainApplication.strKey, new MainApplication.MyGeneralListener());   
            mBMapManager = app.mBMapManager;
        }
        
        mMKSearch = new MKSearch();
        mMKSearch.init(mBMapManager, new MapSearchListener());
        
        addrItems = new ArrayList<HashMap<String, Object>>();
        
        ListView listView = (ListView) findViewById(R.id.suggest_addr);
        // The info_img key holds a drawable resource id that SimpleAdapter binds to the
        // nav_route_type view; rows also carry route, plan, point and type keys that are not shown
        // but are read on click.
        String[] from = { "info_addr", "info_mile", "info_img" };
		int[] to = {R.id.info_addr, R.id.info_mile, R.id.nav_route_type};
		addrAdapter = new SimpleAdapter(this, addrItems, R.layout.map_poi_route_item, from, to);
		listView.setAdapter(addrAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long listID) {
				HashMap<String, Object> item = addrItems.get(pos);
				
				String type = (String)item.get("type");
				// Drive and walk rows hold an MKRoute and transit rows an MKTransitRoutePlan, so
				// the type extra tells the caller which PoiCommon field to read; a row of any
				// other type sets no result.
				if("drive".equals(type) || "walk".equals(type)) {
					PoiCommon.route = (MKRoute) item.get("route");
					PoiCommon.point = (GeoPoint)item.get("point");
					
					Intent data=new Intent();
					data.putExtra("type", type);
					setResult(RESULT_OK, data);
				} else if("transit".equals(type)) {
					PoiCommon.plan = (MKTransitRoutePlan) item.get("plan");
					PoiCommon.point = (GeoPoint)item.get("point");
					
					Intent data=new Intent();
					data.putExtra("type", type);
					setResult(RESULT_OK, data);
				}
				
				// Finishes whether or not a result was set.
				backBtn(null);
			}
        });
        
        // 点击旅程起点
        txt_begin = (TextView) findViewById(R.id.map_search_start);
        txt_begin.setText(point.getCurAddr());
        txt_begin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PoiRouteActivity.this, PoiSearchActivity.class);
				intent.putExtra("addr", point.getCurAddr());
				startActivityForResult(intent, MSG_CUR);
			}
        });
        
        // 点击旅程终点
        txt_end = (TextView) findViewById(R.id.map_search_end);
    	txt_end.setText(point.getTargetAddr());
        txt_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PoiRouteActivity.this, PoiSearchActivity.class);
				intent.putExtra("addr", point.getTargetAddr());
				startActivityForResult(intent, MSG_TGT);
			}
        });
        
        // Starts with the driving mode; the list fills later, when onGetDrivingRouteResult is
        // called back.
        driveRoute(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == MSG_CUR) {
			switch (resultCode) {
			case RESULT_OK:
				String key = data.getStringExtra("key");
				// Only an address that differs ignoring case replaces the old one, so reselecting
				// the same text keeps its coordinates.
				if(!key.equalsIgnoreCase(point.getCurAddr())) {
					txt_begin.setText(key);
					
					point.setCurAddr(key);
					// The -1 coordinates make the next search send the new address as a name
					// instead of a stale point.
					point.setCurLat(-1);
					point.setCurLong(-1);
				}
				
				break;
			}
		} else if(requestCode == MSG_TGT) {
			switch (resultCode) {
			case RESULT_OK:
				String key = data.getStringExtra("key");
				if(!key.equalsIgnoreCase(point.getTargetAddr())) {
					txt_end.setText(key);
					
					point.setTargetAddr(key);
					point.setTargetLat(-1);
					point.setTargetLong(-1);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Every callback dismisses the progress dialog first; on error 0 with a result it rebuilds
	 * addrItems, otherwise it empties the list and shows a toast, so rows from an earlier mode
	 * never linger.
	 */
	class MapSearchListener extends DefaultMKSearchListener {
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int error) {
			if (dialog != null)
				dialog.dismiss();

			if (error == 0 && res != null) {
				addrItems.clear();
				// Only the first plan is read, and each of its routes becomes one row labelled
				// "start--end" with its formatted distance.
				for (int i = 0; i < res.getPlan(0).getNumRoutes(); i++) {
					MKRoute route = res.getPlan(0).getRoute(i);
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("route", route);
					// The result's start point goes into every row and ends up in PoiCommon.point
					// when that row is tapped.
					map.put("point", res.getStart().pt);
					
					String addr = point.getCurAddr() + "--" + point.getTargetAddr();

					map.put("info_addr", addr);
					map.put("info_mile", mile2km(route.getDistance()));
					map.put("info_img", R.mipmap.nav_route_drive);
					map.put("type", "drive");

					addrItems.add(map);
				}
				
				addrAdapter.notifyDataSetChanged();
			} else {
				addrItems.clear();
				addrAdapter.notifyDataSetChanged();
				
				Toast.makeText(PoiRouteActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res,
				int error) {
			if (dialog != null)
				dialog.dismiss();

			if (error == 0 && res != null) {
				addrItems.clear();
				// Transit lists every plan rather than the routes of plan 0, labelled by the
				// plan's own content text.
				for (int i = 0; i < res.getNumPlan(); i++) {
					MKTransitRoutePlan plan = res.getPlan(i);
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("plan", plan);
					map.put("point", res.getStart().pt);
					
					map.put("info_addr", plan.getContent());
					map.put("info_mile", mile2km(plan.getDistance()));
					map.put("info_img", R.mipmap.nav_route_transit);
					map.put("type", "transit");

					addrItems.add(map);
				}
				
				addrAdapter.notifyDataSetChanged();
			} else {
				addrItems.clear();
				addrAdapter.notifyDataSetChanged();
				
				Toast.makeText(PoiRouteActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult res,
				int error) {
			if (dialog != null)
				dialog.dismiss();

			if (error == 0 && res != null) {
				addrItems.clear();
				// Same layout as the driving rows, differing only in icon and type.
				for (int i = 0; i < res.getPlan(0).getNumRoutes(); i++) {
					MKRoute route = res.getPlan(0).getRoute(i);
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("route", route);
					map.put("point", res.getStart().pt);
					
					String addr = point.getCurAddr() + "--" + point.getTargetAddr();
					
					map.put("info_addr", addr);
					map.put("info_mile", mile2km(route.getDistance()));
					map.put("info_img",R.mipmap.nav_route_walk);
					map.put("type", "walk");

					addrItems.add(map);
				}
				
				addrAdapter.notifyDataSetChanged();
			} else {
				addrItems.clear();
				addrAdapter.notifyDataSetChanged();
				
				Toast.makeText(PoiRouteActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; onCreate calls it with null. The start node
	 * uses, in order: the stored start coordinates when the text is the my-location label, point's
	 * coordinates when its latitude is not -1, or else the typed name.
	 */
	public void driveRoute(View v) {
		dialog = CustomProgressDialog.createDialog(PoiRouteActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage("请稍后……");
		dialog.show();
		
		drive.setBackgroundResource(R.drawable.button_style_sel);
		walk.setBackgroundResource(R.drawable.button_style);
		transit.setBackgroundResource(R.drawable.button_style);

		MKPlanNode stNode = new MKPlanNode();
		
		if("我的位置".equals(txt_begin.getText().toString())) {
			stNode.pt = new GeoPoint(plat, plong);
		} else if(point.getCurLat() != -1){
			stNode.pt = new GeoPoint(point.getCurLat(), point.getCurLong());
		} else {
			stNode.name = txt_begin.getText().toString();
		}
		
		MKPlanNode enNode = new MKPlanNode();
		// The end node has no my-location case: it uses coordinates unless the latitude is -1.
		if(point.getTargetLat() != -1){
			enNode.pt = new GeoPoint(point.getTargetLat(), point.getTargetLong());
		}else {
			enNode.name = txt_end.getText().toString();
		}
		
		// The same PoiCommon.city is passed for both ends, so both addresses are resolved in one
		// city.
		mMKSearch.drivingSearch(PoiCommon.city, stNode, PoiCommon.city, enNode);
	}

	public void transitRoute(View v) {
		dialog = CustomProgressDialog.createDialog(PoiRouteActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage("请稍后……");
		dialog.show();

		drive.setBackgroundResource(R.drawable.button_style);
		walk.setBackgroundResource(R.drawable.button_style);
		transit.setBackgroundResource(R.drawable.button_style_sel);

		MKPlanNode stNode = new MKPlanNode();
		
		if("我的位置".equals(txt_begin.getText().toString())) {
			stNode.pt = new GeoPoint(plat, plong);
		} else if(point.getCurLat() != -1){
			stNode.pt = new GeoPoint(point.getCurLat(), point.getCurLong());
		} else {
			stNode.name = txt_begin.getText().toString();
		}
		
		MKPlanNode enNode = new MKPlanNode();
		if(point.getTargetLat() != -1){
			enNode.pt = new GeoPoint(point.getTargetLat(), point.getTargetLong());
		}else {
			enNode.name = txt_end.getText().toString();
		}
		
		// Transit search takes a single city for both nodes.
		mMKSearch.transitSearch(PoiCommon.city, stNode, enNode);
	}

	public void walkRoute(View v) {
		dialog = CustomProgressDialog.createDialog(PoiRouteActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage("请稍后……");
		dialog.show();

		drive.setBackgroundResource(R.drawable.button_style);
		walk.setBackgroundResource(R.drawable.button_style_sel);
		transit.setBackgroundResource(R.drawable.button_style);

		MKPlanNode stNode = new MKPlanNode();
		
		if("我的位置".equals(txt_begin.getText().toString())) {
			stNode.pt = new GeoPoint(plat, plong);
		} else if(point.getCurLat() != -1){
			stNode.pt = new GeoPoint(point.getCurLat(), point.getCurLong());
		} else {
			stNode.name = txt_begin.getText().toString();
		}
		
		MKPlanNode enNode = new MKPlanNode();
		if(point.getTargetLat() != -1){
			enNode.pt = new GeoPoint(point.getTargetLat(), point.getTargetLong());
		}else {
			enNode.name = txt_end.getText().toString();
		}
		
		mMKSearch.walkingSearch(PoiCommon.city, stNode, PoiCommon.city, enNode);
	}

	/**
	 * Removes this screen from the application's activity list before finishing; it also serves as
	 * the close step after a row is picked.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		PoiRouteActivity.this.finish();
	}
	
	/*
	 * 米转换成公里
	 */
	public String mile2km(int distance) {
		String mile = null;
		
		if(distance < 1000){
			mile = distance + "米";
		} else {
			DecimalFormat df = new DecimalFormat("######0.0");  
	        double km = distance/1000.0;
	        mile = df.format(km) + "公里"; 
		}
		
		return mile;
	}
}
