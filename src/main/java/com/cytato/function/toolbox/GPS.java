/*
 * Location screen that lists latitude, longitude, speed, altitude and bearing from location
 * updates. While there is no fix, a handler loop replays the satellite animation every 900 ms. Any
 * fix sends FADE_OUT, which cancels the animation and clears the loop. The listener is registered
 * with GPS and network at zero interval in onCreate, and with the chosen provider at one second.
 * onPause releases the wake lock and removes the listener; onResume acquires the lock again and
 * re-registers only the chosen provider.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;

public class GPS extends SherlockActivity {
	private static final String TAG = "GPS";
	private LocationManager mlocManager;// 定位服务
	private Location location;
	private TextView tv;
	private Criteria criteria;// 定义标准
	private String provider;// 提供者

	private ImageView iv_gps;
	private Animation an;

	private PowerManager powerManager = null;// 电源管理对象
	private WakeLock wakeLock = null;// 定义WakeLock对象

	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	private MyLocationListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbox_gps);
		setTitle("GPS");
		listener = new MyLocationListener();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);// 取得PowerManager对象
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");// 取得WakeLock对象

		iv_gps = (ImageView) findViewById(R.id.iv_satellite);
		an = AnimationUtils.loadAnimation(this, R.anim.anim_gps);

		// 获取文本框引用
		tv = (TextView) findViewById(R.id.tv);
		// 获取定位服务
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 take each update the provider gives, from both GPS and
		// network, so the first fix from either shows up.
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				listener);
		mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
				0, listener);

		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Enabled provider that best matches fine accuracy with low power. With every provider
		// off there is none, and GPS is asked instead: its fixes come once it is switched on.
		provider = mlocManager.getBestProvider(criteria, true);
		if (provider == null)
			provider = LocationManager.GPS_PROVIDER;

		// May be null when there is no cached fix, which shows the unknown text and starts the
		// animation.
		location = mlocManager.getLastKnownLocation(provider);
		newLocalGPS(location);
		mlocManager.requestLocationUpdates(provider, 1000, 0, listener);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				iv_gps.startAnimation(an);
				// A fresh message is used because the one being handled is still in use by the
				// handler.
				msg = obtainMessage(SHOW_PROGRESS);
				sendMessageDelayed(msg, 900);
				break;
			case FADE_OUT:
				an.cancel();
				// Removing the queued SHOW_PROGRESS is what stops the loop; repeated FADE_OUT
				// messages are also dropped.
				mHandler.removeMessages(SHOW_PROGRESS);
				mHandler.removeMessages(FADE_OUT);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_help:
			ShowHelp();
			break;
		}
		return true;
	}

	private void ShowHelp() {
		Intent intent = new Intent();
		// Read by Help after its page loads, to jump to the GPS section.
		Help.helpName = "gps";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}

	// 更新地理位置的方法
	private void newLocalGPS(Location location) {
		// A null location shows the unknown text and starts the animation loop instead.
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			double spd = location.getSpeed();
			double alt = location.getAltitude();
			double dir = location.getBearing();
			tv.setText(getResources().getString(R.string.gps_lat) + lat + "\n"
					+ getResources().getString(R.string.gps_lng) + lng + "\n"
					+ getResources().getString(R.string.gps_speed) + spd
					+ "m/s\n"
					+ getResources().getString(R.string.gps_elevation) + alt
					+ "m\n"
					+ getResources().getString(R.string.gps_direction) + dir
					+ "\n");
			mHandler.sendEmptyMessage(FADE_OUT);
		} else {
			tv.setText(getResources().getString(R.string.gps_unknow));
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	// 定义内部类监听器

	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			location = loc;
			newLocalGPS(location);
		}

		/**
		 * Any provider being turned off, GPS or network, resets the display to unknown.
		 */
		public void onProviderDisabled(String provider) {
			// GPS不可用时显示未知位置
			newLocalGPS(null);
		}

		public void onProviderEnabled(String provider) {
			Log.i(TAG, "privider Enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		wakeLock.release();// 释放电源锁

		// Removes every registration of this listener, including the GPS and network ones from
		// onCreate; onResume adds back only the chosen provider.
		if (listener != null)
			mlocManager.removeUpdates(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the animation loop, which would otherwise repost itself for good.
		mHandler.removeMessages(SHOW_PROGRESS);
	}

	@Override
	protected void onResume() {
		super.onResume();

		wakeLock.acquire();
		// Registers only the chosen provider at one second, not the GPS and network ones made in
		// onCreate.
		mlocManager.requestLocationUpdates(provider, 1000, 0, listener);
	}

}
