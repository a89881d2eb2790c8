/*
 * Runs a sound level meter whose toggle button starts and stops a Recorder on its own thread.
 * Turning the toggle on builds a new Recorder with the handler, surface view and paint, sets it
 * recording and starts a new Thread. Turning it off only clears the recording flag of the current
 * instance. The handler puts msg.obj of each MY_MSG into the large text view. onCreate clicks the
 * toggle so measuring starts at once, and onPause and the help menu click it off.
 */
package com.cytato.function.toolbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;
import com.cytato.function.SPL.Recorder;

public class SPL extends SherlockActivity {
	private TextView tv;
	private ToggleButton tb;
	private SurfaceView sfv;
	private Recorder recorderInstance;
	private static final int MY_MSG = 1;
	private Paint mPaint;
	private Thread th;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Created on the UI thread, so messages posted from another thread are handled where the text
	 * view may be changed.
	 */
	public Handler mhandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MY_MSG: {
				tv.setText(msg.obj + "");
				// 这里可以更新UI，还有很多高级用法
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener btListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean status) {
			// Off only clears the flag of the recorder made by the last switch-on, leaving its
			// thread to act on that flag.
			if (!status) {
				recorderInstance.setRecording(false);
				return;
			}
			start_scan();

		}

	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolboxs_spl);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		tb = (ToggleButton) findViewById(R.id.toggleButton1);

		tb.setOnCheckedChangeListener(btListener);

		tv = (TextView) findViewById(R.id.TextView01);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
		tv.setTextColor(Color.GREEN);
		tv.setText(" dB ");
		setTitle(R.string.spl_title);
		sfv = (SurfaceView) findViewById(R.id.SurfaceView01);

		mPaint = new Paint();
		mPaint.setTextSize(64);
		mPaint.setColor(Color.GREEN);
		mPaint.setStrokeWidth(1);
		// Goes through btListener exactly like a user tap, so the state change starts start_scan.
		tb.performClick();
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
			// Measuring is stopped through the same toggle listener before the help screen opens.
			if (tb.isChecked())
				tb.performClick();
			ShowHelp();
			break;
		}
		return true;// 消耗点击事件
	}

	/** 显示帮助程序 **/
	private void ShowHelp() {
		Intent intent = new Intent();
		Help.helpName = "spl";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}

	public void onPause() {
		super.onPause();
		wakeLock.release();
		if (tb.isChecked())//完全关闭线程，这里通过按钮自动点击实现
			tb.performClick();
	}
	    
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	private void start_scan() {
		// 初始化对象
		recorderInstance = new Recorder(mhandle, sfv, mPaint);
		// 将控制状态变量标志位置true
		recorderInstance.setRecording(true);
		th = new Thread(recorderInstance);// 一个Thread只能启动一次，所以每次都新建线程
		th.start();

	}
}
