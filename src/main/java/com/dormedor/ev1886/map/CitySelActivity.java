/*
 * Two-tab picker for a province and then a city, sharing one list view. obtainProvince and
 * obtainCity read rows from the china_city table on a background thread and post the finished list
 * to mHandler, which copies it into cityList on the main thread. currIndex records the active tab
 * and decides what a row tap means. A province tap stores its id in pcode, loads that province's
 * cities and slides the cursor to the city tab. A city tap returns its id and name through
 * setResult and closes the screen.
 */
package com.dormedor.ev1886.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CityDBManager;
import com.dormedor.ev1886.common.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class CitySelActivity extends BaseActivity {
	
	//选择的颜色
	private int selectedColor;
	
	//非选择的颜色
	private int unSelectedColor;				
	
	//自定义等待框
	private CustomProgressDialog dialog = null;			
	
	//城市列表
	private ListView cityListView = null;				
	
	//城市数据
	private ArrayList<HashMap<String, String>> cityList;	
	
	//城市适配器
	private SimpleAdapter cityAdapter = null;			
	
	//tab背景
	private ImageView imageView;
	
	//图片偏移量
	private int offset = 0;
	
	//当前图片位置
	private int currIndex = 0;
	
	//图片宽度
	private int bmpW;
	
	//tab文本
	private TextView province;
	private TextView city;
	
	//省份ID
	private String pcode = "11";
	
	private static final int pageSize = 2;
	
	private static final int MSG_ROWNUM = 0;
	
	//临时数据
	private ArrayList<HashMap<String, String>> tempList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_sel_tab);
		
		
		selectedColor = this.getResources().getColor(R.color.tab_title_pressed_color);
		unSelectedColor = this.getResources().getColor(R.color.tab_title_normal_color);
		
		//初始化导航栏
		initImageView();
		
		//初始化导航栏text
		initTextView();
		
		cityListView = (ListView) findViewById(R.id.city_sel_list);
		cityList = new ArrayList<HashMap<String, String>>();
		
		String[] from = {"name"};
		int[] to = {R.id.txt_city_name};
		// SimpleAdapter keeps a reference to cityList and binds its "name" key to txt_city_name,
		// so the list must be changed in place (clear/addAll), never reassigned.
		cityAdapter = new SimpleAdapter(this, cityList, R.layout.city_sel_item, from, to);
		cityListView.setAdapter(cityAdapter);
		
		//点击事件
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, String> map = cityList.get(position);
				// On tab 0 a tap picks a province; on tab 1 it picks a city and ends the activity.
				if(currIndex == 0) {
					// pcode is stored before loading so that a later tap on the city tab reloads
					// the same province.
					pcode = map.get("id");
					obtainCity(map.get("id"));
					selProvince();
				}else if(currIndex == 1) {
					Intent data = new Intent();
					data.putExtra("id", map.get("id"));
					data.putExtra("name", map.get("name"));
					setResult(RESULT_OK, data);
					// Removes this activity from MainApplication's list, then finishes; the view
					// argument is not used.
					backBtn(null);
				}
			}
			
		});
		
		//初始化省份
		obtainProvince();
		
	}
	
	public void obtainProvince() {
		final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// tempList is set on the main thread before the worker starts, so the handler can
		// recognise this exact list object as the newest load.
		tempList = list;
		new Thread(){
			public void run() {
				CityDBManager dbm = new CityDBManager(CitySelActivity.this);
				dbm.openDatabase();
				SQLiteDatabase db = dbm.getDatabase();
				try{
					// Provinces are the rows whose parent_id is '1'; each row map also records
					// that parent as "pid".
					String sql = "SELECT id,name FROM china_city WHERE parent_id='1'";
					Cursor cursor = db.rawQuery(sql, null);
					while(cursor.moveToNext()) {
						HashMap<String, String> tmpMap = new HashMap<String, String>();
						tmpMap.put("id", cursor.getString(0));
						tmpMap.put("name", cursor.getString(1));
						tmpMap.put("pid", "1");
						list.add(tmpMap);
					}
					cursor.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
				dbm.closeDatabase();
				db.close();
				// The list itself is the message payload; the handler compares it by identity with
				// tempList and applies it on the main thread, where the views may be touched.
				mHandler.obtainMessage(MSG_ROWNUM, list).sendToTarget();
			}
		}.start();
	}
	
	//获取城市
	public void obtainCity(final String pcode) {
		final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		tempList = list;
		new Thread(){
			public void run() {
				CityDBManager dbm = new CityDBManager(CitySelActivity.this);
				dbm.openDatabase();
				SQLiteDatabase db = dbm.getDatabase();
				try{
					String sql = "SELECT id,name FROM china_city WHERE parent_id=?";
					Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pcode)});
					while(cursor.moveToNext()) {
						HashMap<String, String> tmpMap = new HashMap<String, String>();
						tmpMap.put("id", cursor.getString(0));
						tmpMap.put("name", cursor.getString(1));
						tmpMap.put("pid", pcode);
						list.add(tmpMap);
					}
					cursor.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
				dbm.closeDatabase();
				db.close();
				mHandler.obtainMessage(MSG_ROWNUM, list).sendToTarget();
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		// Runs on the main thread, the only place cityList and the adapter are changed; it swaps
		// in the rows of the latest load (tempList) and then clears it. Rows of an earlier load that
		// a tab switch or a province tap replaced are dropped.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ROWNUM:
				if(msg.obj != tempList) {
					break;
				}
				if(dialog != null) {
					dialog.dismiss();
				}
				cityList.clear();
				if(tempList != null) {
					cityList.addAll(tempList);
					cityAdapter.notifyDataSetChanged();
				}
				tempList = null;
				break;
			}
		}
	};

	/**
	 * 初始化图像
	 */
	private void initImageView(){
		imageView = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(), R.mipmap.tab_selected_bg).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenW = dm.widthPixels;
		// Centres the cursor bitmap in one half of the screen; e.g. screenW 1080 and bmpW 200 give
		// offset (540 - 200) / 2 = 170.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);
	}
	
	//初始化Text
	private void initTextView() {
		province = (TextView) findViewById(R.id.tab_province);
		city = (TextView) findViewById(R.id.tab_city);
		
		province.setTextColor(selectedColor);
		city.setTextColor(unSelectedColor);
		province.setText("省份");
		city.setText("城市");
		
		province.setOnClickListener(new MyOnClickListener(0));
		city.setOnClickListener(new MyOnClickListener(1));
		
	}
	
	/**
	 * 点击省份时切换效果
	 */
	private void selProvince() {
		// Distance between the two tab slots: 170 * 2 + 200 = 540 in the example above, which is
		// half the screen.
		int one = offset * 2 + bmpW;
		// Animates from the current slot to slot 1; currIndex is updated afterwards so the next
		// tab click starts from the city slot.
		Animation animation = new TranslateAnimation(currIndex * one, one * 1, 0, 0);
		currIndex = 1;
		// Keeps the cursor at the end position after the 300 ms slide instead of snapping back.
		animation.setFillAfter(true);
		animation.setDuration(300);
		imageView.startAnimation(animation);
		city.setTextColor(selectedColor);
		province.setTextColor(unSelectedColor);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	
	// tab点击：移动游标并加载对应列表
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		/**
		 * Computed when the listener is built, so initImageView must set offset and bmpW before
		 * initTextView creates the listeners, as onCreate does.
		 */
		private int one = offset * 2 + bmpW;
		
		public MyOnClickListener(int idx){
			index = idx;
		}
		
		@Override
		public void onClick(View v) {
			// Slides from the active slot to this tab's slot; clicking the tab already shown gives
			// a zero-length move but still reloads the list.
			Animation animation = new TranslateAnimation(one * currIndex, one * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300);
			imageView.startAnimation(animation);
			switch(index) {
			  case 0:
				  province.setTextColor(selectedColor);
			      city.setTextColor(unSelectedColor);
			      obtainProvince();
			      break;
			  case 1:
			      city.setTextColor(selectedColor);
			      province.setTextColor(unSelectedColor);
			      obtainCity(pcode);
			      break;
			}
		}
		
	}
}
