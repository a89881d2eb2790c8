/*
 * Shows a compass as a background view with a needle view stacked above it, redrawn from the
 * orientation sensor. Each orientation event stores its value array in the static values field and
 * invalidates mNeedle. The listener and a full wake lock are held from onResume to onPause, and
 * the menu opens a help page.
 */
package com.cytato.function.toolbox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;

public class Compass extends SherlockActivity {
	private DrawNeedle mNeedle;
	private PanOnBackGround mPan;
	/**
	 * Static, and replaced on every orientation event with the event's own array reference,
	 * without copying.
	 */
	public static float[] values;

	private SensorManager mSensorManager = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	protected static final String TAG = "SAFARI";

	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			synchronized (this) {
				int sensorType = sensorEvent.sensor.getType();
				// Events from other sensor types, and any arriving before mNeedle exists, are
				// ignored.
				if (sensorType == Sensor.TYPE_ORIENTATION && mNeedle != null) {
					values = sensorEvent.values;
					mNeedle.invalidate();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPan = new PanOnBackGround(this);
		mNeedle = new DrawNeedle(this);

		setContentView(mPan);
		setTitle(R.string.compass);
		addContentView(mNeedle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 屏幕常亮锁
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created here, then acquired in onResume and released in onPause, so the screen stays on
		// only while the compass is in front.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		// 注册方向感应器
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Registered here and on each resume at the fastest rate, and dropped on pause; every
		// event invalidates the needle.
		mSensorManager.registerListener(listener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with the acquire in onResume.
		wakeLock.release();
		mSensorManager.unregisterListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		mSensorManager.registerListener(listener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 创建Menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_help:
			ShowHelp();
			break;
		default:
			break;
		}

		return true;
	}

	private void ShowHelp() {
		Intent intent = new Intent();
		// Help reads this static page name, so it is set before the activity starts.
		Help.helpName = "compass";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}
}
