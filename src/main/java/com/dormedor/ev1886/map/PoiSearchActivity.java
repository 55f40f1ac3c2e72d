/*
 * Lets the user pick an address by typing, starting from the "addr" extra and the city in
 * PoiCommon.city. Each non-empty text change sends a suggestion search in that city, and the
 * listener refills the list. Tapping a suggestion copies its key into the text box and records its
 * city. sureBtn returns the current key and city as RESULT_OK; backBtn finishes without setting a
 * result.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 地图搜索页面
 */
public class PoiSearchActivity extends Activity {
	private BMapManager mBMapManager = null;
	private MKSearch mMKSearch = null;
	
	private SimpleAdapter addrAdapter = null;
	private ArrayList<HashMap<String, Object>> addrItems = null;
	private ListView listView;
	
	private EditText txt_search = null;
	
	/**
	 * key follows the last non-empty text or the picked suggestion; city changes only when a
	 * suggestion is tapped.
	 */
	private String key = null;
	private String city = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
 	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制为竖屏
		setContentView(R.layout.map_poi_search);
		
		Intent intent = getIntent();
		key = intent.getStringExtra("addr");
		city = PoiCommon.city;
		
		MainApplication app = (MainApplication)this.getApplication();
		app.addActivity(this);
		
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
        
        listView = (ListView) findViewById(R.id.suggest_addr);
        String[] from = { "key" };
		int[] to = {R.id.info_value};
		addrAdapter = new SimpleAdapter(this, addrItems, R.layout.map_poi_search_item, from, to);
		listView.setAdapter(addrAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long listID) {
				HashMap<String, Object> item = addrItems.get(pos);
				// Setting the text fires the watcher, which sends another suggestion search for
				// the picked key.
				txt_search.setText((String)item.get("key"));
				
				key = (String)item.get("key");
				city = (String)item.get("city");
				
			}
        });
        
        txt_search = (EditText) findViewById(R.id.txt_search);
        txt_search.setText(key);
        // Added after the initial setText, so the passed-in address does not start a search by
        // itself.
        txt_search.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text sends no search and leaves key at its previous value, so clearing the
				// box and confirming returns the old address.
				if (s!=null && !"".equals(s.toString())) {
					mMKSearch.suggestionSearch(s.toString(), PoiCommon.city);
					key = txt_search.getText().toString();
				}
			}
        });
	}
	
	class MapSearchListener extends DefaultMKSearchListener {
		public void onGetSuggestionResult(MKSuggestionResult res,
				int error) {
			// On an error or a null result the previous suggestions stay on screen.
			if (error == 0 && res!=null) {
				addrItems.clear();
				
				int size = res.getSuggestionNum();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("key", res.getSuggestion(i).key);
					map.put("city", res.getSuggestion(i).city);
					addrItems.add(map);
				}
				
				addrAdapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Returns key even if nothing was typed, in which case it is the address passed in by the
	 * caller.
	 */
	public void sureBtn(View v) {
		Intent data = new Intent();
		data.putExtra("key", key);
		data.putExtra("city", city);
		
		setResult(Activity.RESULT_OK, data);
		
		MainApplication.getInstance().removeActivity(this);
		PoiSearchActivity.this.finish();
	}
	
	/**
	 * With no result set, the caller sees a cancelled result and keeps its address.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		PoiSearchActivity.this.finish();
	}
}
