/*
 * Shows a full-screen, portrait camera preview with a protractor image and a touch-driven angle
 * readout on top of it. onCreate stacks three views. Preview opens the camera when its surface
 * exists and configures it when the surface is sized. AxisOnTop draws the protractor bitmap scaled
 * to the view height. DrawOnTop draws the line from a fixed origin to the last touch point,
 * together with its angle. An accelerometer listener uses the mCamera and mPreview that the
 * surface callbacks manage, and asks for autofocus when the phone moves sharply.
 */
package com.cytato.function.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cytato.function.R;
import com.cytato.function.tools.Utils;

import java.io.IOException;

public class Angle extends Activity {
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed. It stays null if opening failed, so
	 * every user checks it first.
	 */
	private Camera mCamera;
	private Preview mPreview;
	private AxisOnTop mAxis;
	private DrawOnTop mDraw;
	private Bitmap mBitmap;
	
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private SensorManager mSensorManager = null;
	
	protected static final long UPDATE_INTERVAL = 100;  //100毫秒

	/**
	 * Throttled accelerometer listener. mLastX/Y/Z and mLastUpdateTime persist between events and
	 * all start at zero.
	 */
	private SensorEventListener listener = new SensorEventListener() {
	    float mLastX, mLastY, mLastZ;
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	         synchronized (this) {
	              int sensorType = event.sensor.getType();
	              float[] values = event.values;
	              if (sensorType == Sensor.TYPE_ACCELEROMETER) {
	            	  long currentTime = System.currentTimeMillis();
	                  // Because mLastUpdateTime starts at 0, the first event has a huge diffTime
	                  // and a delta near zero, so it only seeds the last values.
	                  long diffTime = currentTime - mLastUpdateTime;
	               // 每100毫秒最多处理一次
	                  if (diffTime >= UPDATE_INTERVAL) {
	                      mLastUpdateTime = currentTime;
	                      float x = values[SensorManager.DATA_X];
	                      float y = values[SensorManager.DATA_Y];
	                      float z = values[SensorManager.DATA_Z];
	                      float deltaX = x - mLastX;
	                      float deltaY = y - mLastY;
	                      float deltaZ = z - mLastZ;
	                      mLastX = x;
	                      mLastY = y;
	                      mLastZ = z;
	                   // 加速度变化幅度值：加速度差值除以时间，再乘以10000
	                      float delta = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;
	                   // 变化幅度大于100时重新对焦
	                      if (mCamera != null) {
		                      // Example: a change of 2 m/s² within 100 ms gives 2 / 100 * 10000 =
		                      // 200 and triggers focus. A change of 1 m/s² gives exactly 100 and
		                      // does not.
		                      if (delta > 100) {
		                    	  // Preview serves as the callback, and its onAutoFocus ignores
		                    	  // the result.
		                    	  mCamera.autoFocus(mPreview);
		                      }
	                      }
	                  }
	              }
	         }
	    }

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	    // Field of the listener object itself. Only onSensorChanged reads and writes it, inside
	    // the synchronized block.
	    private long mLastUpdateTime = 0;

	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before setContentView, because Android rejects them
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.protractor_raw);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 不随手机转向

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);    
        // Registered again in onResume and dropped in onPause, so autofocus requests come only
        // while the activity is in front.
        mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
	    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    // Created but not held here. onResume acquires it and onPause releases it, keeping the
	    // screen on only while visible.
	    wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Lock");    

		mPreview = new Preview(this);
		mAxis = new AxisOnTop(this,mBitmap);
		mDraw = new DrawOnTop(this);
		// The call order sets the stacking: the preview is the base, the protractor goes above it,
		// and DrawOnTop is added last, so it sits on top and receives the touches.
		setContentView(mPreview);
		addContentView(mAxis, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addContentView(mDraw, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * SurfaceView whose holder callbacks open, configure and release the camera. It also serves as
	 * the autofocus callback.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback{
		SurfaceHolder mHolder;

		Preview(Context context) {
			super(context);

			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers let the camera feed the surface directly. Older Android releases
			// require this type for a camera preview.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				mCamera.release();
				mCamera = null;
			} catch (RuntimeException exception) {
				// Held by another app or refused: no preview, and mCamera stays null.
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera == null)
				return;
			// Stop the preview before releasing. Nulling the field afterwards also stops the
			// sensor listener from calling autofocus.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		/**
		 * Per the Callback signature, h receives the surface width and w its height, so the
		 * preview size nearest to the swapped size is taken, matching the 90-degree display
		 * rotation below; the camera refuses a size it does not offer.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int h, int w) {
			if (mCamera == null)
				return;
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size size = Utils.nearestPreviewSize(parameters, w, h);
			parameters.setPreviewSize(size.width, size.height);
			parameters.setPreviewFrameRate(3);//每秒3帧  
			parameters.setPictureFormat(PixelFormat.JPEG);
			parameters.set("jpeg-quality", 85);
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(parameters);
			// Turns the preview 90 degrees to suit the portrait-locked activity.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		}

		public void onAutoFocus(boolean success, Camera camera) {
		}
	}

	/**
	 * Draws the protractor bitmap anchored at the top-left, stretched to the full view height
	 * while keeping its aspect ratio.
	 */
	class AxisOnTop extends View {

		private Bitmap bitmap;
		private int mWidth = 0;
		private int mHeight = 0;
		private float mRate = 0;
		
        RectF rectF;

        public AxisOnTop(Context c,Bitmap mBitmap) {
            super(c);
            bitmap = mBitmap;
            mWidth = mBitmap.getWidth();
            mHeight = mBitmap.getHeight();
            // Height-to-width ratio that onDraw uses to derive the width; for example, a 200×800
            // bitmap gives 4.0.
            mRate = ((float)mHeight) / mWidth;
        }
        
		@Override
		public void onDraw(Canvas canvas) {
			int h = getHeight();
			// With mRate 4.0 and a 1600 px tall view, newW = 400, so the image fills the rectangle
			// 0,0–400,1600.
			int newW = (int) (h / mRate);
	        rectF = new RectF(0, 0, newW,h);
			canvas.drawBitmap(bitmap, null, rectF, null);
		}
	}

	/**
	 * Draws the measuring line from a fixed origin at mid-height on the left to the last touch
	 * point, and prints its angle twice.
	 */
	class DrawOnTop extends View {
		private Paint paint;

		/**
		 * Last touch point. Both values stay 0 until the first touch, and onDraw treats that state
		 * as no touch.
		 */
		private float cx = 0f;
		private float cy = 0f;

		public DrawOnTop(Context context) {
			super(context);
			initPaint();
		}

		private void initPaint() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The origin x scales with the view height: for a 1780 px tall view, startX = 1780 *
			// 0.11 / 1.78 = 110.
			float startX = (float) (getHeight() * 0.11f / 1.78);
			// Nothing is drawn until a touch lies to the right of the origin. The cy != 0 test
			// also excludes the untouched state.
			if (cx > startX && cy != 0) {
				paint.setColor(Color.RED);
				paint.setStrokeWidth(2f);
				canvas.drawLine(startX, getHeight() / 2, cx, cy, paint);

				// Angle from the downward vertical. With height 1780 (mid 890) and startX 110, a
				// touch at (210, 990) gives atan(100/100) = 45. A touch at (210, 790) gives -45,
				// which is corrected below to 135. A touch exactly at mid-height divides by zero,
				// giving infinity and 90.
				int degree = (int) Math.toDegrees(Math.atan((cx - startX)
						/ (cy - getHeight() / 2)));
				if (degree < 0) {// 负数
					degree += 180;
				}
				textPaint.setTextSize(14);
				textPaint.setColor(Color.GREEN);
				canvas.drawText(degree + "", cx, cy, textPaint);
				
				// Large label size and half its rough width: for a 1500 px tall view, ts = 100,
				// and a three-digit angle gives ln = 3 * 100 / 2 = 150, which is used to centre
				// the text.
				int ts = getHeight()/15;
				int ln =((degree + "").length())*ts/2;
				bigTextPaint.setTextSize(ts);
				bigTextPaint.setColor(Color.GREEN);
				// Rotates the canvas 90 degrees about the centre, so the large readout runs along
				// the long side of the portrait screen.
				canvas.rotate(90, getWidth()/2,getHeight()/2);
				canvas.drawText(degree + " °", getWidth()/2 - ln,getHeight()/2, bigTextPaint);
				
			}
		}
		Paint textPaint = new Paint();
		Paint bigTextPaint = new Paint();

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down, move and up are handled alike: each stores the point, truncated to whole
			// pixels, and schedules a redraw. Returning true keeps the rest of the gesture coming
			// to this view.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				cx = (int) event.getX();
				cy = (int) event.getY();
				postInvalidate();
				break;
			}
			case MotionEvent.ACTION_UP: {
				cx = (int) event.getX();
				cy = (int) event.getY();
				postInvalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				cx = (int) event.getX();
				cy = (int) event.getY();
				postInvalidate();
				break;
			}
			}
			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume. Unregistering stops autofocus requests while paused.
		wakeLock.release();
		mSensorManager.unregisterListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
	}

}
