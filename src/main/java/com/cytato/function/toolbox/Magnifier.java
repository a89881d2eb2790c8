/*
 * Shows the camera preview full screen with a circular lens over it that magnifies a still photo
 * around the touched point, and a shake toggles the torch. A touch stores the shared x and y, and
 * a press allows focusing. The overlay's onDraw then asks for autofocus, a successful focus takes
 * a picture, and onPictureTaken rotates and scales the JPEG into the shared bitmap that later
 * redraws clip and enlarge. canShot and canFocus are only set once the preview runs, and they gate
 * this chain. mCamera stays null whenever the camera could not be opened or bound.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Path;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.cytato.function.R;
import com.cytato.function.tools.Utils;

import java.io.IOException;
import java.util.List;

public class Magnifier extends SherlockActivity {
	/**
	 * Last touch position in overlay coordinates, written by onTouchEvent and read by onDraw to
	 * centre the lens.
	 */
	private int x;// 触摸点横坐标
	private int y;// 触摸点纵坐标
	/**
	 * Circle with the lens radius and its centre at (RADIUS, RADIUS), so onDraw first moves the
	 * canvas by the touch point minus the radius before clipping to it.
	 */
	private Path mPath = new Path();
	private Context context;
	private int w, h;// 屏幕宽高
	private Bitmap ringBitmap;// 放大镜背景
	/**
	 * Latest photo, already rotated and scaled to the preview view's size; while it is null onDraw
	 * draws no lens at all.
	 */
	private Bitmap bitmap;// 相机屏幕图片
	/**
	 * Enlarges the photo by FACTOR in onDraw; its scale is set in the overlay's constructor.
	 */
	private Matrix matrix = new Matrix();// 放大矩阵
	private Camera mCamera;// 相机

	private Preview mPreview;// 显示相机预览界面
	private DrawMagnifier mDrawMagnifier;// 绘制放大镜画面的视图
	/**
	 * Tells whether a shake last switched the torch on, so the next qualifying shake switches it
	 * off.
	 */
	private boolean IsShaked = false;// 是否已经摇晃过手机
	/**
	 * While true, every overlay redraw requests autofocus; it is cleared during a drag and while a
	 * captured picture is being processed.
	 */
	private boolean canFocus = false;// 是否能够对焦
	/**
	 * True while the preview runs and no capture is pending; it gates both touch redraws and the
	 * capture after a focus.
	 */
	private boolean canShot = false;// 是否能够拍摄
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private SensorManager mSensorManager = null;
	protected static final long UPDATE_INTERVAL = 100;// 刷新间隔，100毫秒
	private final String TAG = "Magnifier";

	private SensorEventListener listener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Previous acceleration sample; these start at zero, so the first reading is measured
		// against zero.
		float mLastX;
		float mLastY;
		float mLastZ;
		long mLastUpdateTime = 0;
		// Compared with the scaled speed computed below; a change of more than 24 within 100 ms is
		// needed to pass it.
		int shakeThreshold = 2400;

		public void onSensorChanged(SensorEvent sensorEvent) {
			synchronized (this) {
				int sensor = sensorEvent.sensor.getType();
				float[] values = sensorEvent.values;
				if (sensor == Sensor.TYPE_ACCELEROMETER) {
					long currentTime = System.currentTimeMillis();
					long diffTime = currentTime - mLastUpdateTime;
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
						// Length of the change vector per millisecond, times 10000: a change of
						// (3, 4, 0) over 100 ms gives 5 / 100 * 10000 = 500, well under the
						// threshold.
						float speed = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
								/ diffTime * 10000;
						if (speed > shakeThreshold && mCamera != null) {// 摇到一定幅度就打开关闭闪光灯
							Camera.Parameters parameters = mCamera.getParameters();
							// A camera without a torch mode (e.g. without a flash) refuses it, so the
							// shake is ignored there.
							List<String> flashModes = parameters.getSupportedFlashModes();
							if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
								return;
							// Each qualifying shake flips between torch and off, so IsShaked must
							// stay in step with the mode actually set.
							if (!IsShaked) {
								IsShaked = true;
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							} else {
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								IsShaked = false;
							}
							mCamera.setParameters(parameters);
						}
					}
				}
			}
		}
	};
	/** 获取相机状态、拍摄相片回调函数 **/
	class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback,
			Camera.AutoFocusCallback {
		private SurfaceHolder mHolder;

		@SuppressWarnings("deprecation")
		Preview(Context context) {
			super(context);
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying
			// surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Opens the camera as soon as the surface exists and binds the preview to it; the display
		 * is rotated by 90 degrees before the preview starts in surfaceChanged.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera = Camera.open();
			} catch (RuntimeException exception) {
				// Held by another app or refused: no preview, and mCamera stays null.
				return;
			}
			mCamera.setDisplayOrientation(90);
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				// A camera that cannot be bound to the surface is released and left null, so
				// surfaceChanged, surfaceDestroyed and the shake handler skip it.
				mCamera.release();
				mCamera = null;
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera == null)
				return;
			// Surface will be destroyed when we return, so stop the preview.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		/**
		 * The surface width arrives in the parameter named h and the height in w, matching the 90
		 * degree display rotation.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int h, int w) {
			// Now that the size is known, set up the camera parameters and
			// begin
			// the preview.
			if (mCamera == null)
				return;
			Camera.Parameters parameters = mCamera.getParameters();
			// The camera refuses a size it does not offer, so the offered one nearest to the
			// swapped surface size is taken.
			Camera.Size size = Utils.nearestPreviewSize(parameters, w, h);
			parameters.setPreviewSize(size.width, size.height);
			parameters.setPreviewFrameRate(3);// 设置帧率
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", 90);// 设置jpeg压缩质量
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);// 设置自动对焦
			mCamera.setParameters(parameters);
			mCamera.startPreview();
			// Touches may redraw and request focus only from here on, since both need a running
			// preview.
			canShot = true;
			canFocus = true;
		}

		/** 拍摄完成回调函数，负责将拍摄的数据压缩成图片 **/
		public void onPictureTaken(byte[] data, Camera camera) {
			// Stops redraws from requesting focus while the picture is decoded and the preview
			// restarted.
			canFocus = false;
			// 获得原始数据流
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
			// 根据View的长宽放大图片
			Matrix m = new Matrix();
			// The 90 degree rotation swaps the sides, so each view side is divided by the other
			// picture side: a 1600 x 1200 picture in a 480 x 800 view gives 480 / 1200 = 0.4 and
			// 800 / 1600 = 0.5, and the rotated 1200 x 1600 image becomes 480 x 800.
			float ratex = ((float) this.getWidth()) / bitmap.getHeight();
			float ratey = ((float) this.getHeight()) / bitmap.getWidth();
			m.postRotate(90);
			m.postScale(ratex, ratey);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// Taking a picture stops the preview, so it is restarted before capture and focus are
			// allowed again.
			mCamera.startPreview();
			canShot = true;
			canFocus = true;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// canShot is cleared before takePicture, so a second focus callback can't queue
			// another capture. A failed focus leaves it as it is, so the next touch focuses again.
			if (success && canShot) {
				canShot = false;
				mCamera.takePicture(null, null, mPreview);
			}
		}
	}

	/** 绘制放大镜界面 **/
	class DrawMagnifier extends View {
		/**
		 * Enlargement of the photo inside the lens; onDraw's translations rely on this same value.
		 */
		private static final int FACTOR = 2; // 放大倍数
		private int RADIUS = 0;// 放大镜圆形半径
		int bw = 0, bh = 0;// 放大镜的长宽的一半
		Bitmap dstbmp;// 根据半径放大背景
		float rate = 1.05f; // 缩放系数

		/**
		 * Reads the screen width w, so the activity must fill w before creating this view.
		 */
		public DrawMagnifier(Context context) {
			super(context);
			// 初始化各种路径，矩阵，位图
			RADIUS = w / 4;// 半径为屏幕宽度的1/4
			mPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);
			matrix.setScale(FACTOR, FACTOR);
			ringBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ring_raw);// 放大镜背景图片
			bw = ringBitmap.getWidth() / 2;
			bh = ringBitmap.getHeight() / 2;

			Matrix matrix2 = new Matrix();
			// Scales the ring so its width is 1.05 lens diameters: w = 480 gives RADIUS 120, and a
			// 200 px ring gives bw 100 and 1.2 * 1.05 = 1.26, so dstbmp is about 252 px wide.
			float ratex = (float) this.RADIUS / bw * rate;
			Log.i(TAG, "rate =" + ratex);
			Log.i(TAG, "radius =" + this.RADIUS);
			Log.i(TAG, "bw =" + bw);
			matrix2.postScale(ratex, ratex);
			dstbmp = Bitmap.createBitmap(ringBitmap, 0, 0, bw * 2, bw * 2, matrix2, true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every touch action, the release included, moves the lens; a press allows focus and a
			// drag clears it, so redraws while moving request no focus.
			x = (int) event.getX();
			y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				canFocus = true;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				canFocus = false;
				break;
			}
			}
			// Redraws only while the preview runs and no capture is pending, so touches during a
			// capture leave the lens where it was.
			if (canShot)
				invalidate();
			return true;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The redraw itself starts focusing, and onAutoFocus then takes the picture that
			// replaces bitmap.
			if (canFocus && mCamera != null)
				mCamera.autoFocus(mPreview);
			if (bitmap != null) {
				canvas.save();
				// The two translations add up to (-x, -y), and the doubled photo puts its point
				// (x, y) at (2x, 2y), so that point lands under the finger: for x = 100 the pixel
				// scales to 200 and is drawn at 100.
				canvas.translate(x - RADIUS, y - RADIUS);
				canvas.clipPath(mPath);
				canvas.translate(RADIUS - x * FACTOR, RADIUS - y * FACTOR);
				canvas.drawBitmap(bitmap, matrix, null);
				canvas.restore();
				// Drawn after restore, so the ring is not clipped; the offset of RADIUS * rate
				// (126 for a radius of 120) centres it on the touch.
				canvas.drawBitmap(dstbmp, x - RADIUS * rate, y - RADIUS * rate, null);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplication();
		// 设置全屏显示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Read before the views are built, because DrawMagnifier takes its radius as a quarter of
		// w.
		w = getWindowManager().getDefaultDisplay().getWidth();
		h = getWindowManager().getDefaultDisplay().getHeight();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		mPreview = new Preview(this);
		mDrawMagnifier = new DrawMagnifier(this);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);// 注册监听器

		// The camera surface fills the window, and the magnifier view is stacked above it so that
		// it receives the touches.
		setContentView(mPreview);// 默认SurfaceView
		addContentView(mDrawMagnifier, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onPause() {
		super.onPause();
		wakeLock.release();
		mSensorManager.unregisterListener(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The full wake lock is held from onResume to onPause, so the screen stays on while the
		// activity is visible.
		wakeLock.acquire();
		mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);// 注册监听器
	}
}
