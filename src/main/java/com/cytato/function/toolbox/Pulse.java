/*
 * Measures heart rate from taps on a heart button, then pulses the button at that rate. The time
 * of each tap is stored, and a gap of more than two seconds restarts the count. On the fifth tap
 * in a row, the rate comes from the first and fifth times. A Timer task then posts to a handler
 * made on the UI thread, which plays the heart animation with a duration of one beat.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Pulse extends SherlockActivity {
	private static final String TAG = "MAIN";
	private ImageButton ib_click;
	private TextView tv_RPM;
	private Handler handler;
	private Animation an;
	private List<Long> seconds;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Taps in the current run; it also indexes seconds, so the two are always reset together.
	 */
	private int clicks = 0;
	private Timer timer = null;
	/**
	 * Beats per minute, 40 until a reading exists; the timer task and the handler turn it into one
	 * beat of 60000 / RPM milliseconds.
	 */
	private float RPM = 40f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolboxs_pulse);
		setTitle(R.string.pulse_detector);
		timer = new Timer();
		// 初始化控件
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		ib_click = (ImageButton) findViewById(R.id.ib_click);
		tv_RPM = (TextView) findViewById(R.id.tv_RPM);
		tv_RPM.setTextColor(Color.GREEN);
		an = AnimationUtils.loadAnimation(this, R.anim.anim_heart);
		// 放置清单
		seconds = new ArrayList<Long>();
		// 记录每次点击的时间并计算心率
		ib_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clicks++;
				tv_RPM.setText(" " + clicks);
				// Any tap stops the beat playback left from an earlier reading.
				if (timer != null) {
					timer.cancel();
					timer.purge();
					an.reset();
				}
				Calendar cal = Calendar.getInstance();
				seconds.add(cal.getTimeInMillis());
				if (clicks > 1) {
					long currentInt = seconds.get(clicks - 1);
					long lastInt = seconds.get(clicks - 2);
					// The tap that breaks the gap is dropped too, so counting restarts from zero,
					// not one.
					if ((currentInt - lastInt) > 2000) {// 两个按键之间不能大于2000毫秒，如果超过则清楚之前所有的缓存记录，从头计时
						clicks = 0;
						seconds.clear();
					}
				}

				switch (clicks) {
				case 5: {
					long endtime = seconds.get(4);
					long starttime = seconds.get(0);
					// Four intervals span the five taps, and the arithmetic is on longs: taps
					// spread over 3000 ms give 60000 * 4 / 3000 = 80, with any fraction cut before
					// it is stored as a float.
					RPM = 60000 * (clicks - 1) / (endtime - starttime);
					clicks = 0;
					seconds.clear();
					tv_RPM.setText(" " + RPM);
					timer = new Timer();// 已取消的Timer不能再调度，需要重新创建
					// At 80 beats per minute the period is 750 ms, and the first beat is posted at
					// once.
					timer.schedule(new MyTimeTask(), 0, (long) (1 * 60000 / RPM));// 解析每分钟跳动的频率，然后转化到毫秒时间差，进行调度执行
				}
					break;
				}
			}
		});

		/** 建立消息更新和处理 **/
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				an.setDuration((long) (1 * 60000 / RPM));// 动画时长与计时器间隔保持一致
				ib_click.startAnimation(an);
				super.handleMessage(msg);
			}

		};
		// 按下和抬起时切换心形图片
		ib_click.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ib_click.setImageResource(R.drawable.heart);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ib_click.setImageResource(R.drawable.heartsmaller);
				}

				// Returning false lets the click listener still receive the tap after the image
				// swap.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.help, menu);// 加载帮助菜单
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		// 菜单处理
		switch (item.getItemId()) {
		case R.id.menu_help:
			ShowHelp();
			break;
		}
		return true;// 消耗点击事件
	}

	/** 显示帮助程序 **/
	private void ShowHelp() {
		Intent intent = new Intent();
		Help.helpName = "pulse";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}

	public void onPause() {
		super.onPause();
		wakeLock.release();
	}

	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer.purge();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	private class MyTimeTask extends TimerTask {
		@Override
		public void run() {

			handler.sendEmptyMessage(0);
			// Holds the timer thread for one beat after each posted message.
			SystemClock.sleep((long) (60 * 1000 / RPM));
		}

	}
}
