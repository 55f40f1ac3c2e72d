/*
 * Custom view that draws a circle filled with water up to the current level, with an outline ring
 * on top. setmWaterLevel changes the height and redraws. startWave starts a self-reposting
 * runnable that advances the wave phase every 50 ms until the view is detached. onDraw uses the
 * phase only while waving; otherwise the surface is flat.
 */
package com.dormedor.ev1886.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 充电水波球：按水位画出水面，startWave 后水面波动
 */
public class WaterWaveView extends View {
	/**
	 * Delay between wave frames, which gives about 20 redraws per second.
	 */
	private static final long FRAME_MS = 50;

	private float mWaterLevel = 0f;
	private float mPhase = 0f;
	/**
	 * Keeps startWave from posting a second animation loop; it is cleared on detach to end the
	 * loop.
	 */
	private boolean mWaving = false;

	private final Paint mWaterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final Path mClip = new Path();

	private final Runnable mWaveRunnable = new Runnable() {
		@Override
		public void run() {
			mPhase += 0.3f;
			// Keeps the phase within 0 to 2π, so the float neither grows without bound nor loses
			// precision.
			if (mPhase > 2 * Math.PI) {
				mPhase -= (float) (2 * Math.PI);
			}
			invalidate();
			if (mWaving) {
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public WaterWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWaterPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
		mWaterPaint.setStyle(Paint.Style.FILL);
		mRingPaint.setColor(Color.rgb(0x38, 0x8e, 0x3c));
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(4);
	}

	/**
	 * 水位，0 到 1
	 */
	public void setmWaterLevel(float level) {
		// Clamped to the range; for example, 1.4 becomes 1 and -0.2 becomes 0.
		mWaterLevel = Math.max(0f, Math.min(1f, level));
		invalidate();
	}

	public void startWave() {
		if (!mWaving) {
			mWaving = true;
			// Removes any pending frame before posting, so only one runnable is ever queued.
			removeCallbacks(mWaveRunnable);
			postDelayed(mWaveRunnable, FRAME_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mWaving = false;
		removeCallbacks(mWaveRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// The 2 px inset keeps the 4 px ring stroke, which is centred on the circle edge, inside
		// the view.
		float radius = Math.min(w, h) / 2f - 2;
		float cx = w / 2f;
		float cy = h / 2f;

		canvas.save();
		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.clipPath(mClip);

		// The water surface is a sine wave around the level line, filled down to the bottom.
		float level = h - h * mWaterLevel;
		// While waving, the wave height is 3% of the view height; for example, h 200 gives ±6 px
		// around the level line, which sits at y 100 when the level is 0.5.
		float amplitude = mWaving ? h * 0.03f : 0f;
		mPath.reset();
		mPath.moveTo(0, h);
		// Sampled every 4 px, with one full sine period across the width; x may not land exactly
		// on w, and the lineTo(w, h) that follows closes the shape.
		for (int x = 0; x <= w; x += 4) {
			float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / w + mPhase);
			mPath.lineTo(x, y);
		}
		mPath.lineTo(w, h);
		mPath.close();
		canvas.drawPath(mPath, mWaterPaint);
		canvas.restore();

		canvas.drawCircle(cx, cy, radius, mRingPaint);
	}
}
