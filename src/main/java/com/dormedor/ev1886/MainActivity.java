/*
 * Hosts the app's two-tab shell, with map navigation and a user center, plus a charge entry on the
 * bottom bar that never becomes a tab. onCreate wires the bar clicks, loads the slide animations
 * and builds the tabs. onClick picks the target; for the charge and user entries it checks the
 * static AppHelper.UserId and otherwise falls back to a background auto-login with stored
 * credentials or to LoginActivity. Worker threads post results to mHandler, which switches tabs,
 * reopens login or shows a toast. The static mTabHost, icons and currentChannel let
 * setCurrentTabNavi reset the bar without an instance.
 */
package com.dormedor.ev1886;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.dormedor.ev1886.charge.ChargeDetailActivity;
import com.dormedor.ev1886.charge.ChargeMonitorActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.map.MapNaviActivity;
import com.dormedor.ev1886.user.LoginActivity;
import com.dormedor.ev1886.user.UserCenterActivity;
import com.dormedor.ev1886.zxing.activity.CaptureActivity;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Static so setCurrentTabNavi can switch tabs without an instance; it is assigned in
	 * setupIntent, so it is null until onCreate has run.
	 */
	public static TabHost mTabHost;
	public static String TAB_TAG_NAVI = "navi";// 地图
	public static String TAB_TAG_USR = "usr";// 用户

	/**
	 * Codes for mHandler: MSG_USR shows the user tab after auto-login, MSG_ERROR clears the
	 * session and opens login, and MSG_CHG_ERROR toasts the text carried in msg.obj.
	 */
	private static final int MSG_USR = 0;
	private static final int MSG_ERROR = 1;
	private static final int MSG_CHG_ERROR = 2;

	/**
	 * Replaced on every checkChgInfo or autoLogin call and dismissed from that call's worker
	 * thread.
	 */
	private CustomProgressDialog dialog = null;
	/**
	 * Time in milliseconds of the back press that last showed the exit toast; starting at 0 means
	 * the first press only warns.
	 */
	private long exitTime = 0;

	// 选项卡
	private static ImageView img_navi = null;
	private static ImageView img_usr = null;

	// 屏幕滑动效果
	private static int currentChannel = R.id.ll_main_navi;
	/**
	 * The _out animation plays on the view being left and the _in one on the view shown; the
	 * left_* pair is used when the target id is greater than currentChannel, the right_* pair
	 * otherwise.
	 */
	private Animation left_in;
	private Animation left_out;
	private Animation right_in;
	private Animation right_out;

	// 频道
	private Intent channel_navi = null;// 地图
	private Intent channel_usr = null;// 用户

	// 导航栏
	private LinearLayout ll_navi = null;
	private LinearLayout ll_chg = null;
	private LinearLayout ll_usr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 竖屏显示
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);

		// Registers with the application so that MainApplication.exit, called on a double back
		// press, can finish this activity too.
		MainApplication.getInstance().addActivity(this);
		
		// SDK初始化，第三方程序启动时，都要进行SDK初始化工作
		Log.d("evcg", "getui initializing sdk...");
		// The push SDK is initialized with the application context rather than this activity.
		PushManager.getInstance().initialize(this.getApplicationContext());

		ll_navi = (LinearLayout) findViewById(R.id.ll_main_navi);
		ll_chg = (LinearLayout) findViewById(R.id.ll_main_chg);
		ll_usr = (LinearLayout) findViewById(R.id.ll_main_usr);

		// All three bar items share this activity as listener, and onClick tells them apart by
		// view id.
		ll_navi.setOnClickListener(this);
		ll_chg.setOnClickListener(this);
		ll_usr.setOnClickListener(this);

		img_navi = (ImageView) findViewById(R.id.img_main_navi);
		img_usr = (ImageView) findViewById(R.id.img_main_usr);

		// 屏幕切换效果
		left_in = AnimationUtils.loadAnimation(this, R.anim.left_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.left_out);
		right_in = AnimationUtils.loadAnimation(this, R.anim.right_in);
		right_out = AnimationUtils.loadAnimation(this, R.anim.right_out);

		// The intents must exist before setupIntent builds tab specs from them.
		prepareIntent();
		setupIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * TabHost Intent
	 */
	private void prepareIntent() {
		channel_navi = new Intent(this, MapNaviActivity.class);
		channel_usr = new Intent(this, UserCenterActivity.class);
	}

	/**
	 * TabHost布局
	 */
	private void setupIntent() {
		mTabHost = getTabHost();
		// The tags added here are what setCurrentTabByTag uses later; the map tab is added first,
		// so it is the one shown at start.
		mTabHost.addTab(buildTabSpec(TAB_TAG_NAVI, R.string.main_tab_navi, R.mipmap.tab_main_sel,
						channel_navi));
		mTabHost.addTab(buildTabSpec(TAB_TAG_USR, R.string.main_tab_usr, R.mipmap.tab_user_nor,
						channel_usr));
	}

	/**
	 * Builds a spec whose content is the activity started by the given intent, with the label and
	 * icon taken from resources.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		return mTabHost.newTabSpec(tag)
						.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
						.setContent(content);
	}

	/**
	 * Needs onCreate to have run, since it uses the static views; resetting currentChannel makes a
	 * later tap on the map item a no-op.
	 */
	public static void setCurrentTabNavi() {
		img_navi.setImageResource(R.mipmap.tab_main_sel);
		img_usr.setImageResource(R.mipmap.tab_user_nor);

		mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);
		currentChannel = R.id.ll_main_navi;
	}

	@Override
	public void onClick(View v) {
		// A tap on the item already current does nothing. Otherwise, if for example the current
		// item is the map and ll_main_usr has the larger id, isLeft is true and the left pair of
		// animations plays.
		if (currentChannel != v.getId()) {
			int checkedId = v.getId();
			boolean isLeft;
			if (currentChannel < checkedId) {
				isLeft = true;
			} else {
				isLeft = false;
			}
			
			switch (checkedId) {
				case R.id.ll_main_navi:// 导航
					currentChannel = checkedId;

					if (isLeft) {
						// The outgoing view is animated before the tab switch, and getCurrentView
						// is asked again after it, so each animation lands on a different view.
						mTabHost.getCurrentView().startAnimation(left_out);
					} else {
						mTabHost.getCurrentView().startAnimation(right_out);
					}

					// 恢复地图
					MapNaviActivity.mMapView.setVisibility(View.VISIBLE);

					mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);
					img_navi.setImageResource(R.mipmap.tab_main_sel);
					img_usr.setImageResource(R.mipmap.tab_user_nor);

					if (isLeft) {
						mTabHost.getCurrentView().startAnimation(left_in);
					} else {
						mTabHost.getCurrentView().startAnimation(right_in);
					}
					break;
				case R.id.ll_main_chg:// 充电
					// The charge item never becomes currentChannel, so every tap on it reruns the
					// check.
					SharedPreferences preference = MainApplication.getSharedPreferences("configPreference");
					// With a session in memory it goes straight to the server check. Otherwise it
					// auto-logs in only when isAuto is "1" and isLogout is not "1"; any other
					// values, including the empty defaults, open LoginActivity.
					if (!StringUtils.isEmpty(AppHelper.UserId)) {
						checkChgInfo();
					} else {
						// 登录信息
						String isLogout = preference.getString("isLogout", "");
						String isAuto = preference.getString("isAuto", "");
						if (!"1".equals(isLogout) && "1".equals(isAuto)) {// 已经登录过且未退出
							autoLogin(preference, R.id.ll_main_chg);
						} else {
							Intent intent = new Intent(MainActivity.this, LoginActivity.class);
							startActivityForResult(intent, 1);
						}
					}
					break;
				case R.id.ll_main_usr:// 用户
					if (isLeft) {
						mTabHost.getCurrentView().startAnimation(left_out);
					} else {
						mTabHost.getCurrentView().startAnimation(right_out);
					}

					// 登录信息
					preference = MainApplication.getSharedPreferences("configPreference");
					// With a session already held, switch straight to the user tab and mark its
					// icon selected.
					if (!StringUtils.isEmpty(AppHelper.UserId)) {
						mTabHost.setCurrentTabByTag(TAB_TAG_USR);
						img_usr.setImageResource(R.mipmap.tab_user_sel);
						img_navi.setImageResource(R.mipmap.tab_main_nor);

						currentChannel = checkedId;
					} else {
						String isLogout = preference.getString("isLogout", "");
						String isAuto = preference.getString("isAuto", "");
						if (!"1".equals(isLogout) && "1".equals(isAuto)) {// 已经登录过且未退出
							autoLogin(preference, R.id.ll_main_usr);
							// Set before the background login finishes, so the MSG_USR handler
							// already sees the user id when choosing its animation direction.
							currentChannel = checkedId;
						} else {
							Intent intent = new Intent(MainActivity.this, LoginActivity.class);
							// Request code 1 matches onActivityResult, which on RESULT_OK returns
							// to the map tab.
							startActivityForResult(intent, 1);
						}
					}

					if (isLeft) {
						mTabHost.getCurrentView().startAnimation(left_in);
					} else {
						mTabHost.getCurrentView().startAnimation(right_in);
					}
					break;
			}
		}
	}

	// 查询充电信息
	private void checkChgInfo() {
		// 启动缓冲对话框
		this.dialog = CustomProgressDialog.createDialog(this);
		this.dialog.setMessage("充电确认中……");
		this.dialog.show();

		// The network call runs off the UI thread; only the toast cases go through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts the user id and gets back the user's current charging state.
				String urlStr = AppHelper.HTTPRUL + "a/app/chg/checkinfo";
				// 提交数据
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", AppHelper.UserId));
				WebHelperResponse respone = WebHepler.postData(urlStr, params);

				Log.i("evcg", respone.ResponseText);

				// 取消对话框显示
				if (dialog != null) {
					dialog.dismiss();
				}

				// Dispatch on "type": "10" opens the QR scanner, "20" or "21" opens the charge
				// monitor with stake and trade numbers, and "30" opens the detail screen for
				// tradeid; any other type does nothing.
				if (respone.IsOk) {
					// 获取一个响应对象
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							if("10".equals(jsonObject.getString("type"))){//二维码校验
								Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
								startActivity(intent);
							}else if("20".equals(jsonObject.getString("type")) || "21".equals(jsonObject.getString("type"))){//充电监控
								Intent intent = new Intent(MainActivity.this, ChargeMonitorActivity.class);
								intent.putExtra("type", jsonObject.getString("type"));//20充电；21待机
								intent.putExtra("stakeno", jsonObject.getString("stakeno"));
								intent.putExtra("tradeno", jsonObject.getString("tradeno"));
								startActivity(intent);
							}else if("30".equals(jsonObject.getString("type"))){//跳转至评论详情
								Intent intent = new Intent(MainActivity.this, ChargeDetailActivity.class);
								intent.putExtra("id", jsonObject.getString("tradeid"));
								startActivity(intent);
							}
						} else {
							Log.e("evcg", jsonObject.getString("message"));
							mHandler.obtainMessage(MSG_CHG_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						Log.e("evcg", e.getMessage());
						mHandler.obtainMessage(MSG_CHG_ERROR, "解析返回结果出现异常！").sendToTarget();
					}
				} else {
					Log.e("evcg", respone.ErrMsg);
					mHandler.obtainMessage(MSG_CHG_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
	}

	// 自动登录
	private void autoLogin(final SharedPreferences preference, final int selChannel) {
		// 启动缓冲对话框
		this.dialog = CustomProgressDialog.createDialog(this);
		this.dialog.setMessage("请稍后……");
		this.dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Credentials are read from preferences inside the thread; if absent, the empty
				// defaults are sent as they are.
				String userno = preference.getString("UserNo", "");
				String userpw = preference.getString("UserPw", "");
				// Any failure, including bad JSON or missing keys, becomes MSG_ERROR, which clears
				// the session and opens login.
				try {
					String urlStr = AppHelper.HTTPRUL + "f/app/chg/login";
					// 提交数据
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", userno));
					params.add(new BasicNameValuePair("password", userpw));
					WebHelperResponse respone = WebHepler.postData(urlStr, params);

					// 取消对话框显示
					if (dialog != null) {
						dialog.dismiss();
					}

					if (respone.IsOk) {
						// 获取一个响应对象
						String msg = respone.ResponseText;

						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							JSONObject data = jsonObject.getJSONObject("data");

							// Stored in the static AppHelper fields that onClick checks, so later
							// taps skip auto-login.
							AppHelper.UserId = data.getString("id");
							AppHelper.UserName = data.getString("loginName");

							// From the user item it only shows the user tab via the handler; from
							// the charge item, the login response carries the same type fields as
							// checkChgInfo and is dispatched the same way.
							if(selChannel == R.id.ll_main_usr){
								mHandler.sendEmptyMessage(MSG_USR);
							}else{
								String type = jsonObject.getString("type");
								if("10".equals(type)){//二维码校验
									Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
									startActivity(intent);
								}else if("20".equals(type) || "21".equals(type)){//充电监控
									Intent intent = new Intent(MainActivity.this, ChargeMonitorActivity.class);
									intent.putExtra("type", jsonObject.getString("type"));//20充电；21待机
									intent.putExtra("stakeno", jsonObject.getString("stakeno"));
									intent.putExtra("tradeno", jsonObject.getString("tradeno"));
									startActivity(intent);
								}else if("30".equals(type)){//跳转至评论详情
									Intent intent = new Intent(MainActivity.this, ChargeDetailActivity.class);
									intent.putExtra("id", jsonObject.getString("tradeid"));
									startActivity(intent);
								}
							}							
						} else {
							mHandler.sendEmptyMessage(MSG_ERROR);
						}
					} else {
						mHandler.sendEmptyMessage(MSG_ERROR);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 (login) is handled. On RESULT_OK it returns to the map tab whichever
		// item asked for login, and other result codes leave the bar unchanged.
		switch (requestCode) {
			case 1: // 登录
				switch (resultCode) {
					case RESULT_OK: // 登录成功
						img_navi.setImageResource(R.mipmap.tab_main_sel);
						img_usr.setImageResource(R.mipmap.tab_user_nor);

						// 恢复地图
						MapNaviActivity.mMapView.setVisibility(View.VISIBLE);

						// 转向地图频道
						if (currentChannel < R.id.ll_main_navi) {
							// Comparing currentChannel with the map item's id picks the slide
							// direction.
							mTabHost.getCurrentView().startAnimation(left_out);
						} else {
							mTabHost.getCurrentView().startAnimation(right_out);
						}
						mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);
						currentChannel = R.id.ll_main_navi;
						break;
					default:
						break;
				}
				break;
		}
	}

	// 系统按键监听
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key presses are consumed. Two presses within 2000 ms exit: the first shows the
		// toast and records the time, and a second one, say 1500 ms later, finishes all registered
		// activities and ends the process. Returning true stops the default back handling from
		// finishing only this activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 系统返回键被点击
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MainApplication.getInstance().exit();
				System.exit(0);
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	// 系统消息
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created during field initialization on the main thread, so it handles messages from
			// the worker threads on that thread.
			switch (msg.what) {
				case MSG_USR://转到用户页面
					img_navi.setImageResource(R.mipmap.tab_main_nor);
					img_usr.setImageResource(R.mipmap.tab_user_sel);

					if (currentChannel < R.id.ll_main_usr) {
						mTabHost.getCurrentView().startAnimation(left_out);
					} else {
						mTabHost.getCurrentView().startAnimation(right_out);
					}
					mTabHost.setCurrentTabByTag(TAB_TAG_USR);
					if (currentChannel < R.id.ll_main_usr) {
						mTabHost.getCurrentView().startAnimation(left_in);
					} else {
						mTabHost.getCurrentView().startAnimation(right_in);
					}
					break;
				case MSG_ERROR:// 系统异常
					// Clears the in-memory session so the next tap does not reuse a stale id.
					AppHelper.UserId = "";
					AppHelper.UserName = "";

					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivityForResult(intent, 1);
					break;
				case MSG_CHG_ERROR:// 充电确认失败
					// msg.obj is the server message or error text posted by checkChgInfo.
					Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
