/*
 * Shows the signed-in user's profile and lets the user edit some fields and change the avatar.
 * onCreate shows a progress dialog, draws a cached avatar from external storage as a circle, and
 * starts a worker thread that fetches the profile as JSON. The worker hands either a UserInfo or
 * an error text to mHandler, which dismisses the dialog and fills the views or shows a toast.
 * Avatar changes go from gallery or camera to crop to a circular preview, then to a background
 * upload that saves the JPEG locally only if the server reports success. Leaving the screen
 * returns the current avatar file name to the caller.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.Base64Coder;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.RoundedImageView;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
	
	/**
	 * Created and shown in onCreate; either handler case dismisses it, so it stays up until the
	 * first fetch reports back.
	 */
	private CustomProgressDialog dialog = null;
	
	private TextView user_name;
	
	private TextView user_phone;
	
	private TextView user_email;
	
	private TextView user_addr;
	
	private TextView user_certno;
	
	private TextView user_qq;
	
	/**
	 * Avatar file name under the ev1886 folder on external storage; it comes from the intent, is
	 * replaced by savePic after an upload succeeds, and is returned to the caller on exit.
	 */
	private String fileName;
	
	private final int MSG_USER = 0;
	
	private final int MSG_ERROR = 1;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

        @Override
	    public void handleMessage(Message msg) {
        	switch(msg.what) {
        	  case MSG_USER:
        		  if (dialog != null) {
        			  dialog.dismiss();
        		  }
        		  
        		  // If obj is null the cast still succeeds and the text views keep their current
        		  // content.
        		  UserInfo userinfo = (UserInfo)msg.obj;
        		  if (userinfo != null) {
        			  user_name.setText(userinfo.getName());
        			  user_phone.setText(userinfo.getPhone());
        			  user_email.setText(userinfo.getEmail());
        			  user_addr.setText(userinfo.getAddr());
        			  user_certno.setText(userinfo.getCertno());
        			  user_qq.setText(userinfo.getQq());
        		  }
        		  
        		  break;
        	  case MSG_ERROR:
        		  if (dialog != null) {
        			  dialog.dismiss();
        		  }
        		  
        		  // A null text, which can come from respone.ErrMsg, gets no toast; the dialog is
        		  // still dismissed.
        		  if (msg.obj != null) {
        			  Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        		  }
        		  
        		  break;
        	}
	    }
		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
	
		fileName = getIntent().getStringExtra("fileName");
		
		if (!StringUtils.isEmpty(fileName)) {
			String filePath = Environment.getExternalStorageDirectory() + "/ev1886/" + fileName;
			File file = new File(filePath);
			// decodeFile returns null for a file it cannot decode, and then the image view keeps
			// its layout default.
			Bitmap bm = file.exists() ? BitmapFactory.decodeFile(filePath) : null;
			if (bm != null) {
				
				ImageView usr_photo = (ImageView)findViewById(R.id.img_usr_photo);
				
				// Uses the shorter side for both target dimensions; for a 200x150 bitmap i becomes
				// 150 and getCircleBitmap is called with 150, 150.
				int i = bm.getWidth();
				
				if (bm.getWidth()>bm.getHeight()) {
					i = bm.getHeight();
				}

				bm = RoundedImageView.getCircleBitmap(bm, i, i);
				
				usr_photo.setImageBitmap(bm);
			}
		}
		
		// These must be assigned before the fetch thread starts, because the handler writes to
		// them when the result arrives.
		user_name = (TextView)findViewById(R.id.user_info_name);
		user_phone = (TextView)findViewById(R.id.user_info_phone);
		user_email =  (TextView)findViewById(R.id.user_info_email);
		user_addr =  (TextView)findViewById(R.id.user_info_addr);
		user_certno =  (TextView)findViewById(R.id.user_info_certno);
		user_qq =  (TextView)findViewById(R.id.user_info_qq);
		
		// The network call runs off the UI thread; its only way back is through mHandler.
		new Thread(new Runnable() {
		public void run() {  
			fetchUserInfo();
		}
		  }).start();
	}
	
	/**
	 * Posts with no parameters. Each outcome (profile, server message, parse failure, transport
	 * error) ends in exactly one handler message, so the dialog is always dismissed.
	 */
	private void fetchUserInfo() {
		//访问服务器的路径
		String uurl = AppHelper.HTTPRUL + "app/userInfo";
		List<NameValuePair> params = null;
		WebHelperResponse respone = WebHepler.postData(uurl, params);
		
		if (respone.IsOk) {
			
			String msg = respone.ResponseText;
			
			try {
				//返回的JSON数据是对象
				JSONObject jsonObject = new JSONObject(msg);
				// Success is checked by comparing the text "true"; any other value takes the error
				// branch.
				String success = jsonObject.getString("success");
				if("true".equals(success)) {
					JSONObject consJson = jsonObject.getJSONObject("data");
					UserInfo user = new UserInfo();
									
					// Every field is read with getString, so one missing key throws JSONException
					// and the whole load is reported as the generic error.
					user.setLogid(consJson.getString("id"));
					user.setName(consJson.getString("name"));
					user.setPhone(consJson.getString("mobile"));
					user.setEmail(consJson.getString("email"));
					user.setAddr(consJson.getString("addr"));
					user.setCertno(consJson.getString("certNo"));
					user.setQq(consJson.getString("qqNo"));
					
					Message mymsg = new Message();
					mymsg.obj = user;
					mymsg.what = MSG_USER;
					mHandler.sendMessage(mymsg);
					
				}else{
					// If "message" is missing, getString throws and the catch below sends the
					// generic text instead.
					mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_ERROR, "获取个人资料出现异常，请重试！").sendToTarget();
			}	
		} else {
			mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
		}
	}
	
	public void bindEmail(View view) {
		Intent intent = new Intent();
		
		// Only starts the email screen; no result comes back to this activity.
		intent.putExtra("type", "usr");
		intent.setClass(UserInfoActivity.this, BindEmailActivity.class);

		startActivity(intent);
	}
	
	public void updAddr(View view) {
		
		Intent intent = new Intent(this, ModiUserInfoActivity.class);

		Bundle bundle = new Bundle();
		//传递数据
		bundle.putString("fname", "addr");
		bundle.putString("ftitle", "联系地址");
		bundle.putString("fval", ((TextView)findViewById(R.id.user_info_addr)).getText().toString());

		intent.putExtra("data", bundle);
		
		startActivityForResult(intent, 1);
    }
	
	public void updCons(View view) {		
		Intent intent = new Intent(this, ModiUserInfoActivity.class);

		Bundle bundle = new Bundle();
		//传递数据
		bundle.putString("fname", "certNo");
		bundle.putString("ftitle", "证件号码");
		bundle.putString("fval", ((TextView)findViewById(R.id.user_info_certno)).getText().toString());

		intent.putExtra("data", bundle);
		
		startActivityForResult(intent, 2);
    }
	
	public void updQQ(View view) {
		
		Intent intent = new Intent(this, ModiUserInfoActivity.class);

		Bundle bundle = new Bundle();
		//传递数据
		bundle.putString("fname", "qqNo");
		bundle.putString("ftitle", "QQ");
		bundle.putString("fval", ((TextView)findViewById(R.id.user_info_qq)).getText().toString());

		intent.putExtra("data", bundle);
		
		startActivityForResult(intent, 3);
	}
	
	public void modiPwd(View view) {
		
		Intent intent = new Intent(this, ModiPwdActivity.class);

		startActivity(intent);
	}
	
	public void backBtn(View view) {
		Intent intent = new Intent();
		// fileName may have been replaced by a successful upload, so the caller learns the new
		// avatar name.
		intent.putExtra("fileName", fileName);
		
		setResult(RESULT_OK, intent);
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes 1 to 3 come from the field editors, 4 from the gallery pick, 5 from the camera and
		// 6 from the crop step.
		switch(requestCode) {
		case 1:
			switch (resultCode) {
            case RESULT_OK:
            	TextView addr = (TextView)findViewById(R.id.user_info_addr);
            	addr.setText(data.getStringExtra("fval"));
                break;
     
            default:
                break;
            }
			break;
		case 2:
			switch (resultCode) {
            case RESULT_OK:
            	TextView certno = (TextView)findViewById(R.id.user_info_certno);
            	certno.setText(data.getStringExtra("fval"));
                break;
     
            default:
                break;
            }
			break;
		case 3:
			switch (resultCode) {
            case RESULT_OK:
            	TextView qq = (TextView)findViewById(R.id.user_info_qq);
            	qq.setText(data.getStringExtra("fval"));
                break;
     
            default:
                break;
            }
			break;
		case 4: 
			// Only the presence of data is checked here; the chosen image's Uri is sent on to
			// cropping.
			if (data != null) {
                startPhotoZoom(data.getData());
            } 
			
		    break;
		case 5:
		    if (resultCode == RESULT_OK && hasSdcard()) {
                // The camera wrote its image to the path given in modiPhoto, so the same path is
                // rebuilt here from AppHelper.UserId instead of reading the result intent.
                File temp = new File(Environment.getExternalStorageDirectory() + "/ev1886/photo" + AppHelper.UserId + ".jpg");
                startPhotoZoom(Uri.fromFile(temp));
            } 
		    
		    break;
		case 6: 
		    // The crop result carries the bitmap in its extras because return-data was requested.
		    if (data != null) {
                setPicToView(data);
            } 
		    
			break;
		}

	}
	
	 // 判断是否有SD卡
    private boolean hasSdcard() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
        // no card.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public void modiPhoto(View view) {
    	// The negative button opens the gallery (code 4) and the positive button opens the camera
    	// (code 5).
    	new AlertDialog.Builder(this)
        .setTitle("设置头像...")
        .setNegativeButton("相册",  new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
        	  dialog.dismiss();
        	  Intent intent = new Intent(Intent.ACTION_PICK,  null);
              intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
              startActivityForResult(intent, 4);
          }
        })
        .setPositiveButton("拍照",  new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int whichButton) {
        	  dialog.dismiss();
        	  // EXTRA_OUTPUT makes the camera write the full image to ev1886/photo<UserId>.jpg,
        	  // the file that case 5 reads back.
        	  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

              // 下面这句指定调用相机拍照后的照片存储的路径
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ev1886/photo" + AppHelper.UserId + ".jpg")));
              startActivityForResult(intent, 5);
          }
        })
        .show();
    }
	
    /**
     * 截取图片
     * 
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
 
        // Asks for a square 1:1 crop scaled to 150x150 with the bitmap returned in the result; the
        // result arrives as request code 6.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
 
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
 
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
 
        startActivityForResult(intent, 6);
    }
 
    /**
     * 获取截取的图片
     * 
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        // Without a "data" bitmap nothing changes and nothing is uploaded.
        if (extras != null && extras.getParcelable("data") != null) {
            Bitmap bitmap = extras.getParcelable("data");
            
            // For the 150x150 crop, i is 150.
            int i = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap photo = RoundedImageView.getCircleBitmap(bitmap, i, i);

            // The circular copy is used only for the preview; the square crop itself is what gets
            // uploaded.
            Drawable drawable = new BitmapDrawable(photo);
            ImageView usr_photo = (ImageView)findViewById(R.id.img_usr_photo);
            usr_photo.setImageDrawable(drawable);
            
            // The preview is shown before the upload finishes; if the upload fails, the preview
            // stays but fileName keeps its old value.
            uploadPic(bitmap);
        }
    }
    
    //保存图片到SD卡
	private void savePic(Bitmap photo, String picName){
        // Runs on the upload thread, so problems are reported through mHandler. mkdirs returns
        // false when the folder already exists, so the exists check is the real test.
        File dirFile = new File(Environment.getExternalStorageDirectory() + "/ev1886");
        dirFile.mkdirs();//建立目录

        //检测是否有创建成功
        if(!dirFile.exists()){
        	// 在上传线程中运行，提示交给mHandler显示
        	mHandler.obtainMessage(MSG_ERROR, "无法创建SD卡目录,图片无法保存").sendToTarget();
            return;
        }
        
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(dirFile+"/" + picName));
            // Saved at quality 80, while the upload used 60.
            photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);//以JPG的方式写入输出流
            bos.flush();
            bos.close();
            
            // The old avatar is deleted only after the new file is written; isFile skips deletion
            // when fileName names no existing file.
            String filePath = Environment.getExternalStorageDirectory() + "/ev1886/" + fileName;
			File file = new File(filePath);
			if (file.isFile()) {
				file.delete();
			}
            
			fileName = picName;         
        } catch (Exception e) {
            e.printStackTrace();
            // 写入失败时也关闭文件流
            try { if (bos != null) bos.close(); } catch (Exception e1) { }
        } 
	}
	
	private void uploadPic(Bitmap photo) {
		// Compression and Base64 encoding run on the calling UI thread; only the network post runs
		// on the new thread.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
 
		byte[] bytes = stream.toByteArray();
 
		// A UUID without its four hyphens leaves 32 hex characters, so the name is 36 characters
		// including ".jpg".
		final String tmpFile = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
		
		//将字节数组转换为BASE64字符串
		final String picStr = new String(Base64Coder.encodeLines(bytes));
		
		new Thread(new Runnable() {
			public void run() {  
	        //访问服务器的路径
	        String urlStr = AppHelper.HTTPRUL + "a/app/user/uploadPhoto";
			
			//添加要传递的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("picStr", picStr));
			params.add(new BasicNameValuePair("picName", tmpFile));
			
			// The server receives the encoded image and the same name that savePic will use
			// locally.
			WebHelperResponse respone = WebHepler.postData(urlStr, params);
			
			if (respone.IsOk) {
				String msg = respone.ResponseText;
				
				try {
					//返回的JSON数据是对象
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if("true".equals(success)) {
						//保存图片到SD卡
						savePic(photo, tmpFile);
					}else{
						Log.e("evcg", jsonObject.getString("message"));
						mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
					}	         
				} catch (JSONException e) {
					Log.e("evcg", e.getMessage());
					mHandler.obtainMessage(MSG_ERROR, "上传头像失败，请重试！").sendToTarget();
				}
				
			} else {
				Log.e("evcg", respone.ErrMsg);
				mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
			} 
		}
		}).start();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back press, with repeat count 0, is handled; it does the same as backBtn
    	// and returns true to consume the key. Other keys and held repeats go to the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		Intent intent = new Intent();
    		intent.putExtra("fileName", fileName);
    		
    		setResult(RESULT_OK, intent);
    		MainApplication.getInstance().removeActivity(this);
    		finish();

    	    return true;
    	} else {
    	   return super.onKeyDown(keyCode, event);
    	}
    }
	
}
