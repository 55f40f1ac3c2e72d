/*
 * Runs a QR scanner on the camera preview: onCreate prepares a QR-only reader and registers for
 * surface events, onResume opens the camera and starts preview frames, and each frame is decoded
 * until one yields text. The camera and the surface can arrive in either order, so hasSurface and
 * the camera field together decide where the preview display gets attached. The first decoded text
 * releases the camera before handleDecode runs, which subclasses override to route the result;
 * onPause always releases the camera.
 */
package com.dormedor.ev1886.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.charge.StakeDetailActivity;
import com.dormedor.ev1886.common.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫码充电：decodes the camera preview frames and hands the first QR text to handleDecode.
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera camera = null;
	private SurfaceHolder holder = null;
	private boolean hasSurface = false;
	/**
	 * Built once in onCreate; decodeWithState keeps its QR-only hints for every frame.
	 */
	private MultiFormatReader reader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any failure from here on, including a null from Camera.open when there is no back
			// camera, lands in the catch.
			camera = Camera.open();
			// Rotates only the on-screen preview; frames given to onPreviewFrame stay in sensor
			// orientation, which the QR reader copes with.
			camera.setDisplayOrientation(90);// 竖屏预览
			// If the surface already exists it is attached now; otherwise surfaceCreated attaches
			// it later.
			if (hasSurface) {
				camera.setPreviewDisplay(holder);
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("evcg", "camera: " + e.getMessage());
			// Leaves camera null, so onPause and onPreviewFrame do nothing afterwards.
			releaseCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames that arrive after releaseCamera cleared the field are dropped, so only the first
		// decoded code is handled.
		if (camera == null) {
			return;
		}
		// NV21: the first width*height bytes are the luminance plane.
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The whole frame is scanned, with no crop or mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;// 本帧未识别到二维码
		} finally {
			// Clears the reader's per-decode state after every attempt, hit or miss.
			reader.reset();
		}
		// Released before handleDecode so no later frame is decoded again and the next screen
		// finds the camera free.
		releaseCamera();
		handleDecode(result.getText());
	}

	/**
	 * 扫码结果：opens the stake to charge and closes the scanner.
	 */
	protected void handleDecode(String text) {
		Intent intent = new Intent(this, StakeDetailActivity.class);
		intent.putExtra("result", text);
		startActivity(intent);
		// Subclasses that leave out finish keep the scanner behind the new screen.
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Recorded for an onResume that comes later.
		hasSurface = true;
		// The preview was started without a surface, so it may be given one once now.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				Log.e("evcg", "camera: " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Only the flag changes; the camera is released by onPause.
		hasSurface = false;
	}

	public void backBtn(View view) {
		// Drops this activity from the application's activity list before finishing, so the list
		// holds only live screens.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
}
