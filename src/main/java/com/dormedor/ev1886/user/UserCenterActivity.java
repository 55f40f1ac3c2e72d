/*
 * Shows the user's account center: a sectioned menu list plus a header with the balance, login
 * name and a round avatar. Each onResume starts a worker thread that posts to the balance endpoint
 * and parses the JSON into the amt, usrName and fileName fields. It takes the avatar from a file
 * cache on external storage, or downloads and caches it, then sends MSG_DATA or MSG_ERROR to
 * mHandler, which updates the views on the main thread and closes the loading dialog. Menu taps
 * dispatch on the row's "menuid". Returning from the user info screen can reload the avatar from
 * the same cache.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.charge.ChargeCardActivity;
import com.dormedor.ev1886.charge.ChargeListActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.GroupListAdapter;
import com.dormedor.ev1886.common.RoundedImageView;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.msg.MessageActivity;
import com.dormedor.ev1886.setting.UpdateManager;
import com.dormedor.ev1886.utils.StringUtils;
import com.dormedor.ev1886.utils.UIHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {

	private ListView menuListView = null;
	/**
	 * Rows in display order: header rows hold only a "tag" key, while item rows hold "menuid",
	 * "img" and "name".
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Header tags in the same order as the header rows in list.
	 */
	private List<String> listTag = new ArrayList<String>();
	private Map<String, Object> currentMap = new HashMap<String, Object>();
	private GroupListAdapter menuAdapter = null;

	/**
	 * These three fields are written by the worker thread in accountBalance and read by the
	 * handler after MSG_DATA; fileName is also sent to and compared with the user info screen.
	 */
	private String   amt = "0.0";
	private String usrName = "";
	private String fileName = "";
	
	/**
	 * At most one loading dialog is kept; each accountBalance call replaces it.
	 */
	private CustomProgressDialog dialog;

	private final int MSG_DATA = 0;
	private final int MSG_LOGOUT = 1;
	private final int MSG_ERROR = 2;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				
				// On an error the loading dialog is closed first; msg.obj can be null when the
				// error text was null, and then no toast is shown.
				if(dialog!=null)
				{
				dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(UserCenterActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				
				break;
			case MSG_DATA:
				
				// 获取账户余额
				if(dialog!=null)
				{
				dialog.dismiss();
				}
				TextView balance = (TextView) findViewById(R.id.txt_account_balance);
				// JSONObject.getString turns a JSON null into the text "null", so that text is
				// shown as zero, the same as an empty amount.
				if (StringUtils.isEmpty(amt)||"null".equals(amt)) {
					balance.setText("0.00");
				}else{
					balance.setText(StringUtils.formatDec(amt));
				}
				
				// An empty name leaves the previous text in place.
				if(!StringUtils.isEmpty(usrName)){
					TextView loginName = (TextView)findViewById(R.id.txt_login_name);
					loginName.setText(usrName);
				}

				// obj is null when the server sent no uri or the image could not be loaded;
				// balance and name are still updated above.
				if (msg.obj != null) {
					Bitmap bm = (Bitmap) msg.obj;
					ImageView img = (ImageView) findViewById(R.id.img_usr_photo);
					// The circle's diameter is the shorter side: a 200x150 bitmap gives i = 150
					// and a 150x150 circle.
					int i = bm.getWidth();
					if (bm.getWidth() > bm.getHeight()) {
						i = bm.getHeight();
					}
					bm = RoundedImageView.getCircleBitmap(bm, i, i);
					img.setImageBitmap(bm);
				}

				break;

			case MSG_LOGOUT:
				
				MainActivity.setCurrentTabNavi();

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_center);

		menuListView = (ListView) findViewById(R.id.lvw_UserMenuList);

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list directly, so a header row yields a null menuId and none of
				// the branches below runs.
				currentMap = list.get(position);

				String menuId = (String) currentMap.get("menuid");

				
				if ("chghis".equals(menuId)) {// 充电记录
					Intent intent = new Intent();
					intent.setClass(UserCenterActivity.this,
							ChargeListActivity.class);
					startActivity(intent);
				} else if ("message".equals(menuId)) {// 消息提醒
					Intent intent = new Intent(UserCenterActivity.this,
							MessageActivity.class);
					startActivity(intent);
				} else if ("deposit".equals(menuId)) {// 账户充值
					Intent intent = new Intent(UserCenterActivity.this,
							DepositActivity.class);
					startActivity(intent);
				} else if ("deposithis".equals(menuId)) {// 充值记录
					Intent intent = new Intent(UserCenterActivity.this,
							DepositListActivity.class);
					startActivity(intent);
				} else if ("card".equals(menuId)) {// 充值卡
					Intent intent = new Intent(UserCenterActivity.this,
							ChargeCardActivity.class);
					startActivity(intent);
				} else if ("suggest".equals(menuId)) {// 意见反馈
					UIHelper.showFeedBack(UserCenterActivity.this);
				} else if ("version".equals(menuId)) {// 新版本检查
					UpdateManager.getUpdateManager().checkAppUpdate(
							UserCenterActivity.this, true);
				} else if ("about".equals(menuId)) {// 关于我们
					UIHelper.showAbout(UserCenterActivity.this);
				} else if ("quit".equals(menuId)) {
					// Quitting needs confirmation; only the positive button calls the
					// application's exit.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserCenterActivity.this);
					builder.setMessage("退出"
							+ UserCenterActivity.this.getResources().getString(
									R.string.app_name) + "？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									MainApplication.getInstance().exit();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.show();
				} else if ("logout".equals(menuId)) { // 注销登陆用户
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserCenterActivity.this);
					builder.setMessage("注销"
							+ UserCenterActivity.this.getResources().getString(
									R.string.app_name) + "？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The logout request does network I/O, so it runs on a new
									// thread after the dialog closes.
									dialog.dismiss();
									// 注销登陆用户
									new Thread(new Runnable() {
										@Override
										public void run() {

											WebHelperResponse respone = WebHepler
													.postData(
															AppHelper.HTTPRUL
																	+ "app/userLogout",
															null);

											// Only after the server accepts the logout are the
											// static user id and name cleared and isLogout = "1"
											// committed to "configPreference"; then the main
											// thread is told through MSG_LOGOUT.
											if (respone.IsOk) {// 注销用户成功
												AppHelper.UserId = "";
												AppHelper.UserName = "";
												
												//存储状态
		                                          SharedPreferences preference = getSharedPreferences("configPreference", MODE_PRIVATE);
		  										SharedPreferences.Editor editor = preference.edit();  
		  										editor.putString("isLogout", "1");  
		  										editor.commit();  


												mHandler.sendEmptyMessage(MSG_LOGOUT);

											} else {
												// On failure the local login state is left
												// unchanged, and the toast goes through
												// runOnUiThread because this is a worker thread.
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(UserCenterActivity.this, "网络连接失败，请检查网络设置！",
																Toast.LENGTH_SHORT).show();
													}
												});
												
											}
										}
									}).start();

								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.show();
				}


			}
		});

		// Fills list and listTag, which are then handed to the adapter.
		initLVData();

		menuAdapter = new GroupListAdapter(this, list, listTag);
		menuListView.setAdapter(menuAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The balance and avatar are fetched again each time the screen becomes visible, for
		// example after returning from a deposit screen.
		accountBalance();
	}

	/**
	 * 获取个人账户余额
	 * */
	private void accountBalance() {
		
		//初始化 loading 
		if (dialog != null) { // 上次的请求未结束时关闭它的 loading
			// If a request is still running, its dialog is closed so that only one stays on
			// screen.
			dialog.dismiss();
		}
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();


		// The result comes back through the shared fields and the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				WebHelperResponse respone = WebHepler.postData(
						AppHelper.HTTPRUL + "a/app/usr/account/balance", null);
				if (respone.IsOk) {
					// 获取账户余额成功
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);

						// success is compared as text, and getString gives "true" for a boolean
						// true; any other value sends the server's "message" as an error.
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {

							// getString throws JSONException when a key is missing, so a missing
							// amt, name or uri ends in the catch below and shows the exception
							// text.
							amt = jsonObject.getString("amt");
							usrName = jsonObject.getString("name");

							String uri = jsonObject.getString("uri");
							
							Bitmap bitmap = null;
							if (!StringUtils.isEmpty(uri)) {
								// The cache key is the last path segment: uri "upload/head/a.jpg"
								// gives "a.jpg", stored at <external storage>/ev1886/a.jpg; a uri
								// without "/" gives -1 + 1 = 0 and keeps the whole string.
								fileName = uri.substring(uri.lastIndexOf("/") + 1);

								String filePath = Environment
										.getExternalStorageDirectory()
										+ "/ev1886/" + fileName;

								File file = new File(filePath);
								// A cached file is decoded locally; otherwise the image is
								// downloaded from HTTPRUL + uri and saved only when the download
								// returned a bitmap.
								if (file.exists()) {
									
									bitmap = BitmapFactory
											.decodeFile(filePath);
								} else {
									bitmap = RoundedImageView
											.getHttpBitmap(AppHelper.HTTPRUL
													+ uri);
									
									if (bitmap != null) {
										savePic(bitmap, fileName);
									}
								}
							}

							// Sent even with a null bitmap so the balance and name still refresh.
							mHandler.obtainMessage(MSG_DATA, bitmap)
									.sendToTarget();

						} else {

							String message = jsonObject.getString("message");
							mHandler.obtainMessage(MSG_ERROR, message)
									.sendToTarget();
						}
					} catch (JSONException e) {
						Log.e("evcg", e.getMessage());
						mHandler.obtainMessage(MSG_ERROR, e.getMessage())
								.sendToTarget();
					}

				} else {// 获取账户余额失败

					Log.e("evcg", respone.ErrMsg);
					mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
							.sendToTarget();
				}

			}
		}).start();
	}

	/**
	 * Called from the worker thread in accountBalance, which is why problems are reported through
	 * mHandler rather than shown directly.
	 */
	private void savePic(Bitmap photo, String picName) {
		// 保存头像
		File dirFile = new File(Environment.getExternalStorageDirectory()
				+ "/ev1886");

		// mkdirs also returns false when the folder already exists, so success is judged by the
		// exists check that follows.
		dirFile.mkdirs();

		if (!dirFile.exists()) {

			// 在后台线程中运行，提示交给mHandler显示
			mHandler.obtainMessage(MSG_ERROR, "无法创建SD卡目录,图片无法保存")
					.sendToTarget();
			return;
		}
		BufferedOutputStream bos = null;
		try {

			// Written as JPEG at quality 80 under the same name that accountBalance and
			// onActivityResult look up.
			bos = new BufferedOutputStream(
					new FileOutputStream(dirFile + "/" + picName));

			// 压缩图片并输出到文件流
			photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);

			// 刷新此缓冲的输出流
			bos.flush();

			// 关闭此输出流并释放与此流有关的所有系统资源
			bos.close();

		} catch (Exception e) {
			// A failed write is only logged; the user sees no message.
			e.printStackTrace();
			// 写入失败时也关闭文件流
			try { if (bos != null) bos.close(); } catch (Exception e1) { }

		}

	}

	/**
	 * Builds four groups (deposit, msg, other, logout). Each header's tag is added to listTag and
	 * also put in its own row, followed by that group's item rows. onCreate calls this once.
	 */
	private void initLVData() {

		listTag.add("deposit");
		HashMap<String, Object> map0 = new HashMap<String, Object>();
		map0.put("tag", "deposit");
		list.add(map0);

		HashMap<String, Object> map22 = new HashMap<String, Object>();
		map22.put("menuid", "deposit");
		map22.put("img", R.mipmap.user_center_2);
		map22.put("name", getResources().getString(R.string.user_deposit));
		list.add(map22);

		HashMap<String, Object> map23 = new HashMap<String, Object>();
		map23.put("menuid", "deposithis");
		map23.put("img", R.mipmap.user_center_3);
		map23.put("name", getResources().getString(R.string.user_deposit_list));
		list.add(map23);

		HashMap<String, Object> map24 = new HashMap<String, Object>();
		map24.put("menuid", "card");
		map24.put("img", R.mipmap.user_center_1);
		map24.put("name", getResources().getString(R.string.user_card_list));
		list.add(map24);

		listTag.add("msg");
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("tag", "msg");
		list.add(map3);

		HashMap<String, Object> map31 = new HashMap<String, Object>();
		map31.put("menuid", "chghis");
		map31.put("img", R.mipmap.user_center_3);
		map31.put("name", "充电记录");
		list.add(map31);
		
		HashMap<String, Object> map32 = new HashMap<String, Object>();
		map32.put("menuid", "message");
		map32.put("img", R.mipmap.user_center_9);
		map32.put("name", "提醒信息");
		list.add(map32);

		listTag.add("other");
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("tag", "other");
		list.add(map5);

		HashMap<String, Object> map51 = new HashMap<String, Object>();
		map51.put("menuid", "suggest");
		map51.put("img", R.mipmap.user_center_4);
		map51.put("name", "意见反馈");
		list.add(map51);

		HashMap<String, Object> map53 = new HashMap<String, Object>();
		map53.put("menuid", "about");
		map53.put("img", R.mipmap.user_center_5);
		map53.put("name", "关于我们");
		list.add(map53);

		HashMap<String, Object> map54 = new HashMap<String, Object>();
		map54.put("menuid", "version");
		map54.put("img", R.mipmap.user_center_6);
		map54.put("name", "新版本检查");
		list.add(map54);

		listTag.add("logout");
		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("tag", "logout");
		list.add(map6);

		HashMap<String, Object> map61 = new HashMap<String, Object>();
		map61.put("menuid", "logout");
		map61.put("img", R.mipmap.user_center_7);
		map61.put("name", "用户注销");
		list.add(map61);

		HashMap<String, Object> map62 = new HashMap<String, Object>();
		map62.put("menuid", "quit");
		map62.put("img", R.mipmap.user_center_8);
		map62.put("name", "退出应用");
		list.add(map62);
	}

	/**
	 * 我的关注
	 * */
	public void myFavorite(View view) {

		// The View argument is unused; it just opens the favorites list.
		Intent intent = new Intent();
		intent.setClass(UserCenterActivity.this, FavoriteListActivity.class);
		startActivity(intent);
		
	}

	/**
	 * 用户信息维护
	 * */
	public void modiUserInfo(View view) {

		// The current avatar file name is passed along, and request code 1 matches the case
		// handled in onActivityResult.
		Intent intent = new Intent(UserCenterActivity.this,
				UserInfoActivity.class);

		// 传递参数
		intent.putExtra("fileName", fileName);

		// 启动活动
		startActivityForResult(intent, 1);
	}

	/**
	 * 重写onActivityResult方法接收返回的结果
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is handled whatever the resultCode, and the returned "fileName" extra is
		// read from data.
		switch (requestCode) {
		case 1:
			// 标示修改用户信息
			
			String name = data.getStringExtra("fileName");
			// The avatar is reloaded only when the file name changed, and only from the local
			// cache folder, with no download.
			if(!fileName.equals(name)){
				fileName = name;
				
				String filePath = Environment.getExternalStorageDirectory()
						+ "/ev1886/" + fileName;

				File file = new File(filePath);
				// 重新载入头像
				Bitmap bm = file.exists() ? BitmapFactory.decodeFile(filePath) : null;
				if (bm != null) {

					ImageView img = (ImageView) findViewById(R.id.img_usr_photo);

					// 与加载时一样，圆的直径取较短的一边
					int i = Math.min(bm.getWidth(), bm.getHeight());
					bm = RoundedImageView.getCircleBitmap(bm, i, i);

					img.setImageBitmap(bm);

				}
			}
			break;
		}
		// The superclass is called after the local handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
