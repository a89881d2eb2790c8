/*
 * Countdown timer screen. Tapping the big text asks for a number of minutes, which may be
 * fractional. The start button starts a CountDownTimerServer and a repeating Runnable. Every 100
 * ms that Runnable sends message 1 to the handler, which reads the remaining time, shows it as
 * HH:mm:ss, and at zero stops the timer and plays the notification sound. timeToGo holds minutes
 * while idle, and remaining seconds while the handler updates it; StopTimer turns it back into
 * minutes so a later start resumes. The wake lock is held from onResume to onPause, and pausing
 * stops a running timer.
 */
package com.cytato.function.toolbox;

import Server.CountDownTimerServer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;
import com.cytato.function.tools.EditTextDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CountDown extends SherlockActivity {
	protected static final String TAG = "CountDown";
	private ImageButton ib_start;
	private EditTextDialog dlg;
	private TextView tv;
	private Thread thread;
	private CountDownTimerServer mycounter;
	/**
	 * Minutes while idle (from the dialog or from StopTimer), seconds while the handler is
	 * refreshing it.
	 */
	private float timeToGo = 0;
	private static Context context;

	/**
	 * Decides whether the start button stops the timer or starts it.
	 */
	private boolean IsRunning = false;

	private PowerManager powerManager = null;// 电源管理对象
	private WakeLock wakeLock = null;// 定义WakeLock对象

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 消息来自于线程的消息
				// Runs on the handler's thread, so the display and timeToGo are only touched
				// there.
				timeToGo = mycounter.getCurrentTime() / 1000;// 剩余秒数
				ShowInMinFormat((long) timeToGo);// 在文本中显示剩余时间
				if (timeToGo == 0) {// 时间完了的话
					StopTimer();// 停止计时器
					MediaPlayer mp = new MediaPlayer();
					try {
						ring(mp);
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else { // 消息来自于StopTimer的停止信号
				// Message 0 comes only from StopTimer and ends the 100 ms refresh loop by dropping
				// the pending counter post.
				removeCallbacks(counter);// 移除线程counter
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Its first run is on the thread made in StartTimer; the postDelayed goes to the activity's
	 * handler, so every later run happens on the main thread until the handler removes it.
	 */
	Runnable counter = new Runnable() {// 线程，在定时器运行结束前用来更新文本的显示
		public void run() {// 线程要执行的内容
			Message msg = new Message();// 消息
			msg.what = 1;// 消息的内容
			handler.sendMessage(msg);
			handler.postDelayed(this, 100);// 隔多少毫秒后再来执行一次线程
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toolboxs_countdown);

		context = this.getApplicationContext();

		String title = getResources().getString(R.string.count_down);
		setTitle(title);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);// 取得PowerManager对象
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");// 取得WakeLock对象

		// Built with zero time so mycounter is never null before the first start.
		mycounter = new CountDownTimerServer((long) timeToGo, 1000);

		dlg = new EditTextDialog(this, title, true);// 输入的时间

		tv = (TextView) findViewById(R.id.tv_count);
		tv.setTextSize(56);// 设置字体大小
		tv.setTextColor(Color.GREEN);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a result of 1 from showDialog reads the input; other results leave timeToGo
				// unchanged.
				if (dlg.showDialog() == 1)
					try {
						// Input is minutes: "1.5" gives 90 seconds, shown as 00:01:30. Text that
						// is not a number shows the error toast and keeps the old value.
						timeToGo = Float.parseFloat(dlg.getResult());
						Log.i(TAG, "test=" + timeToGo);
						ShowInMinFormat((long) (timeToGo * 60));// 在文本中显示要计时时间
					} catch (Exception e) {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.speed_number_wrong),
								Toast.LENGTH_LONG).show();
					}
			}
		});

		ib_start = (ImageButton) findViewById(R.id.ib_start);
		ib_start.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (IsRunning) {
					StopTimer();
				} else if (timeToGo != 0) {
					StartTimer();
				}
			}
		});
	}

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
		Help.helpName = "countdown";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}

	public void StartTimer() { // 按开始按钮的时候
		Log.v("startbutton", "开始倒计时");
		IsRunning = true;
		ib_start.setImageResource(android.R.drawable.ic_media_pause);
		thread = new Thread(counter);// 实例化一个计时器线程
		thread.start();// 启动计时器线程
		// Minutes to milliseconds: 1.5 × 60 × 1000 = 90000.
		mycounter = new CountDownTimerServer((long) (timeToGo * 60 * 1000),
				1000);// 实例化一个计时器
		mycounter.Start();// 启动计时器
	}

	public void StopTimer() { // 按停止按钮的时候
		Log.v("stopbutton", "暂停倒计时");
		IsRunning = false;
		ib_start.setImageResource(android.R.drawable.ic_media_play);
		mycounter.Stop();// 停止计时器
		// Remaining milliseconds back to minutes, so 30000 ms left gives 0.5 and the next start
		// resumes from there.
		timeToGo = mycounter.getCurrentTime() / 1000f / 60;// 计算还剩余的分钟数
		handler.sendEmptyMessage(0);// 调用handler来让程序知道倒计时时间到了
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume.
		wakeLock.release();// 释放电源锁
		if (IsRunning) {
			StopTimer();
		}
	}

	protected void ShowInMinFormat(long time) {// 在文本中显示时间的方法
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
		// The seconds are formatted as a time of day in UTC, so zero shows as 00:00:00 in every
		// zone, and 90 shows as 00:01:30. Values of 24 hours or more wrap around.
		formatTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds to milliseconds, formatted as an instant from the epoch.
		tv.setText(formatTime.format(time * 1000));// 显示文本
	}

	@Override
	protected void onResume() {
		super.onResume();

		wakeLock.acquire();
	}

	/**
	 * Uses the static application context set in onCreate. When the notification volume is zero,
	 * the player is returned without being prepared or started, so nothing sounds.
	 */
	private static MediaPlayer ring(MediaPlayer player) throws Exception,
			IOException {
		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		player.setDataSource(context, alert);
		final AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.setLooping(false);
			player.prepare();
			player.start();
		}
		return player;
	}
}
