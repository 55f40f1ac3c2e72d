/*
 * Route search screen with a start field and an end field. Typing in either field sends a Baidu
 * suggestion search for PoiCommon.city, and the suggestions fill the list below. Tapping a
 * suggestion writes it into txt_current, the field that last had focus. The drive, transit and
 * walk buttons each start a route search from the same start and end nodes. MapSearchListener
 * takes the answers: on success it returns the two texts and a route type code through setResult
 * and finishes; otherwise it shows a toast. The application's BMapManager is reused, and is
 * created and initialised only when none exists yet.
 */
package com.dormedor.ev1886.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MapSearchActivity extends BaseActivity {

	private BMapManager mBMapManager = null;
	// 网络相关
	private MKSearch mMKSearch = null;
	private ListView listView;
	// 联想搜索
	private SimpleAdapter addrAdapter = null;
	private ArrayList<HashMap<String, Object>> addrItems = null;
	// 搜索框
	private EditText txt_begin;
	private EditText txt_end;
	// 当前编辑框
	private EditText txt_current;

	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);
		// These fallback coordinates are used when the caller passes no position extras.
		latitude = getIntent().getDoubleExtra("latitude", 30.278219);
		longitude = getIntent().getDoubleExtra("longitude", 120.155799);

		// 必须在使用百度相关内容的时候去对百度进行初始化，初始化只需要一次即可
		MainApplication app = (MainApplication) this.getApplication();
		mBMapManager = app.mBMapManager;
		// The manager is created and initialised once per application and stored there for later
		// activities; MKSearch.init below needs it in place.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			// Key 的设置，第一个参数是开发者授权Key ，第二个参数是MKGeneralListener 在接口中监听授权错误
			app.mBMapManager.init(MainApplication.strKey,
					new MainApplication.MyGeneralListener());
			mBMapManager = app.mBMapManager;
		}

		mMKSearch = new MKSearch();
		mMKSearch.init(mBMapManager, new MapSearchListener());

		addrItems = new ArrayList<HashMap<String, Object>>();
		listView = (ListView) findViewById(R.id.suggest_addr);
		String[] from = { "addr" };
		int[] to = { R.id.info_value };
		addrAdapter = new SimpleAdapter(MapSearchActivity.this, addrItems,
				R.layout.map_poi_search_item, from, to);
		listView.setAdapter(addrAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> map = addrItems.get(position);
				txt_current.setText((String) map.get("addr"));
			}

		});

		txt_begin = (EditText) findViewById(R.id.map_search_start);
		txt_begin.setText("我的位置");
		// Suggestion taps made before either field gains focus go into the start field.
		txt_current = txt_begin;
		txt_begin.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text sends no search. Text written by a suggestion tap also arrives here
				// and starts another suggestion search.
				if (s != null && !"".equals(s.toString())) {
					mMKSearch.suggestionSearch(s.toString(), PoiCommon.city);
				}
			}
		});

		txt_begin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txt_current = (EditText) v;
				} else {
					// A cleared start field gets the placeholder back when it loses focus, so the
					// route buttons then start from the given coordinates.
					if ("".equals(txt_begin.getText().toString())) {
						txt_begin.setText("我的位置");
					}
				}
			}
		});

		txt_end = (EditText) findViewById(R.id.map_search_end);
		txt_end.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && !"".equals(s.toString())) {
					mMKSearch.suggestionSearch(s.toString(), PoiCommon.city);
				}
			}
		});

		txt_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txt_current = (EditText) v;
				}
			}
		});

		// 开车路线
		Button drive = (Button) findViewById(R.id.drive);
		drive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MKPlanNode stNode = new MKPlanNode();
				if ("我的位置".equals(txt_begin.getText().toString())) {
					// GeoPoint takes integer microdegrees; the product is truncated, so a latitude
					// of 30.5 becomes 30500000.
					GeoPoint localPoint = new GeoPoint((int) (latitude * 1E6),
							(int) (longitude * 1E6));
					stNode.pt = localPoint;
				} else {
					stNode.name = txt_begin.getText().toString();
				}
				MKPlanNode enNode = new MKPlanNode();
				enNode.name = txt_end.getText().toString();

				// Driving and walking searches take a city for each end, and both are given
				// PoiCommon.city; transit below takes a single city.
				mMKSearch.drivingSearch(PoiCommon.city, stNode, PoiCommon.city,
						enNode);

			}

		});

		// 公交路线
		Button transit = (Button) findViewById(R.id.transit);
		transit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MKPlanNode stNode = new MKPlanNode();
				if ("我的位置".equals(txt_begin.getText().toString())) {
					GeoPoint localPoint = new GeoPoint((int) (latitude * 1E6),
							(int) (longitude * 1E6));
					stNode.pt = localPoint;
				} else {
					stNode.name = txt_begin.getText().toString();
				}

				MKPlanNode enNode = new MKPlanNode();
				enNode.name = txt_end.getText().toString();

				mMKSearch.transitSearch(PoiCommon.city, stNode, enNode);

			}
		});

		// 步行路线
		Button walk = (Button) findViewById(R.id.walk);
		walk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MKPlanNode stNode = new MKPlanNode();
				if ("我的位置".equals(txt_begin.getText().toString())) {
					GeoPoint localPoint = new GeoPoint((int) (latitude * 1E6),
							(int) (longitude * 1E6));
					stNode.pt = localPoint;
				} else {
					stNode.name = txt_begin.getText().toString();
				}
				MKPlanNode enNode = new MKPlanNode();
				enNode.name = txt_end.getText().toString();

				mMKSearch.walkingSearch(PoiCommon.city, stNode, PoiCommon.city,
						enNode);

			}
		});

	}

	class MapSearchListener extends DefaultMKSearchListener {

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			// A search counts as successful only when error is 0 and a result object exists.
			if (error == 0 && res != null) {
				Intent data = new Intent();
				data.putExtra("begin", txt_begin.getText().toString());
				data.putExtra("end", txt_end.getText().toString());
				// The type code tells the caller which route kind succeeded: "01" for driving,
				// "02" for transit, "03" for walking. Only the begin and end texts are returned,
				// not the route.
				data.putExtra("type", "01");
				setResult(RESULT_OK, data);
				MapSearchActivity.this.finish();
			} else {
				Toast.makeText(MapSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			if (error == 0 && res != null) {
				Intent data = new Intent();
				data.putExtra("begin", txt_begin.getText().toString());
				data.putExtra("end", txt_end.getText().toString());
				data.putExtra("type", "02");
				setResult(RESULT_OK, data);
				MapSearchActivity.this.finish();
			} else {
				Toast.makeText(MapSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			if (error == 0 && res != null) {
				Intent data = new Intent();
				data.putExtra("begin", txt_begin.getText().toString());
				data.putExtra("end", txt_end.getText().toString());
				data.putExtra("type", "03");
				setResult(RESULT_OK, data);
				MapSearchActivity.this.finish();
			} else {
				Toast.makeText(MapSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			if (error == 0 && res != null) {
				// Each new answer replaces the whole list; each row holds the suggestion's key
				// under "addr", which the adapter binds to info_value. An error leaves the old
				// suggestions in place.
				addrItems.clear();
				int size = res.getSuggestionNum();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("addr", res.getSuggestion(i).key);
					addrItems.add(map);
				}
				addrAdapter.notifyDataSetChanged();
			}
		}
	}

	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
