/*
 * Tests the second half of the toolbox: pulse tapping, sound level from a fake microphone, the
 * FFT, the countdown timer and its input dialog, the Bluetooth remote over a shadow socket, and
 * the barcode result screen. Several tools work on threads of their own, such as a Timer, the
 * audio reader or AsyncTask connections, so the tests mix real sleeps with stepping or idling the
 * main looper by hand. answer queues a reply before the click that opens a modal dialog, so the
 * reply runs from inside that dialog's loop. btReset clears BlueTooth's static state before each
 * Bluetooth test, and tearDown clears the static audio source after every test.
 */
package com.cytato.function.toolbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytato.function.R;
import com.cytato.function.SPL.Complex;
import com.cytato.function.SPL.FFT;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToolboxPart2Test {
	@After
	public void tearDown() {
		// The audio source is static in the shadow and would otherwise feed later tests.
		ShadowAudioRecord.clearSource();
	}

	private static void idle(long ms) {
		// Advances the fake clock by ms and runs what falls due; idle(0) runs only what is due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the Toolbox, taps the tool at position and starts what it starts. */
	private static <T extends Activity> ActivityController<T> open(Class<T> tool, int position) {
		// Built without an Intent, unlike the first test group, which reaches the list through
		// Help.
		Toolbox box = Robolectric.buildActivity(Toolbox.class).setup().get();
		shadowOf((ListView) box.findViewById(android.R.id.list)).performItemClick(position);
		Intent next = shadowOf(box).getNextStartedActivity();
		// Fails early if the tapped row starts a different screen than expected.
		assertEquals(tool.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(tool, next).setup();
	}

	/** Answers the next EditTextDialog from inside its modal loop. */
	private static void answer(final String text, final int button) {
		// Posted before the click that shows the dialog, so it only runs once the dialog's loop
		// pumps the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Takes the latest dialog and assumes its view is the EditText.
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				((EditText) shadowOf(d).getView()).setText(text);
				d.getButton(button).performClick();
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pulseFiveTapsGiveRateAndHeartBeatsAfterGapRestart() throws Exception {
		ActivityController<Pulse> c = open(Pulse.class, 6);
		View heart = c.get().findViewById(R.id.ib_click);
		heart.performClick();
		heart.performClick();
		// More than 2 s since the last tap, so the next tap starts a new count.
		Thread.sleep(2100);
		heart.performClick(); // over 2 s: this tap is dropped and the count starts again
		// first and firstAfter bracket the first counted tap, and last and lastAfter the fifth, so
		// the rate check holds however long each click takes.
		long first = 0, last = 0, firstAfter = 0;
		for (int i = 1; i <= 5; i++) {
			Thread.sleep(150);
			last = Calendar.getInstance().getTimeInMillis();
			if (i == 1)
				first = last;
			heart.performClick();
			if (i == 1)
				firstAfter = Calendar.getInstance().getTimeInMillis();
			// Before the count is complete the field shows the number of taps, with a leading
			// space.
			if (i == 4)
				assertEquals(" 4", text(c.get(), R.id.tv_RPM));
		}
		long lastAfter = Calendar.getInstance().getTimeInMillis();
		float rpm = Float.parseFloat(text(c.get(), R.id.tv_RPM));
		// 240000 is 4 intervals times 60000 ms; e.g. a 600 ms span from the first to the fifth tap
		// gives 400 per minute, and the widest and narrowest bracketed spans give the bounds.
		assertTrue(rpm >= 240000 / (lastAfter - first) && rpm <= 240000 / (last - firstAfter));
		// one task at a time: the beat's Timer thread advances the clock (SystemClock.sleep), so
		// idling could also run the frames that finish and clear the animation
		for (int i = 0; i < 300 && heart.getAnimation() == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Each beat lasts one period, e.g. 150 ms at 400 per minute.
		assertEquals((long) (60000 / rpm), heart.getAnimation().getDuration());
		c.pause().stop().destroy(); // stops the beat
		idle(0);
		// Cleared so any animation seen after this must come from a new beat.
		heart.clearAnimation();
		// Three beat periods of real time, which is ample for a beat that was still running to
		// start again.
		Thread.sleep(3 * 60000 / (long) rpm);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertNull(heart.getAnimation());
		}
	}

	@Test
	public void splShowsLevelFromMicrophoneUntilToggledOff() throws Exception {
		// A one-element array so the audio thread can count reads where the test can see them.
		final int[] reads = new int[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) // amplitude 1000 at bin 100 of 4096
					buf[off + i] = (short) Math.round(1000 * Math.sin(2 * Math.PI * 100 * i / 4096));
				reads[0]++;
				try {
					// The 20 ms pause paces reads so the count visibly stops changing once
					// recording ends.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
		SPL spl = open(SPL.class, 7).get();
		// A newline in the text marks the first measured level.
		for (int i = 0; i < 200 && !text(spl, R.id.TextView01).contains("\n"); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertEquals("\n33.437 dB", text(spl, R.id.TextView01)); // what measure() makes of that peak
		spl.findViewById(R.id.toggleButton1).performClick();
		// Gives the audio thread time to notice the toggle, then checks that no more reads happen.
		Thread.sleep(100);
		int stopped = reads[0];
		Thread.sleep(100);
		assertEquals(stopped, reads[0]);
		idle(0);
	}

	@Test
	public void fftGivesHalfLengthTimesAmplitudeAtTheSineBin() {
		int n = 4096;
		Complex[] x = new Complex[n];
		for (int i = 0; i < n; i++)
			x[i] = new Complex(3 * Math.sin(2 * Math.PI * 5 * i / n) + 2 * Math.cos(2 * Math.PI * 9 * i / n) + 1, 0);
		Complex[] y = FFT.fft(x);
		assertEquals(n, y[0].abs(), 1e-6);
		assertEquals(3 * n / 2, y[5].abs(), 1e-6);
		assertEquals(2 * n / 2, y[9].abs(), 1e-6);
		assertEquals(3 * n / 2, y[n - 5].abs(), 1e-6);
		// Bin 7 holds no component and must come out as zero.
		assertEquals(0, y[7].abs(), 1e-6);
	}

	/** Waits for the refresh loop that StartTimer begins on a thread of its own. */
	private static void waitCounter(CountDown cd) throws InterruptedException {
		// Polls for up to 2 s of real time.
		for (int i = 0; i < 200 && !cd.handler.hasCallbacks(cd.counter); i++)
			Thread.sleep(10);
	}

	@Test
	public void countdownSetsMinutesCountsStopsAndRingsAtZero() throws Exception {
		// An array so the create listener can hand the player back to the test.
		final MediaPlayer[] player = new MediaPlayer[1];
		Context app = RuntimeEnvironment.getApplication();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Gives the shadow player a 500 ms clip for the default notification sound so that sound
		// can be loaded.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer p, ShadowMediaPlayer s) {
				player[0] = p;
			}
		});
		CountDown cd = open(CountDown.class, 8).get();
		// 1.5 minutes is shown as 00:01:30.
		answer("1.5", AlertDialog.BUTTON_POSITIVE);
		cd.findViewById(R.id.tv_count).performClick();
		assertEquals("00:01:30", text(cd, R.id.tv_count));
		View start = cd.findViewById(R.id.ib_start);
		start.performClick();
		waitCounter(cd);
		ShadowSystemClock.advanceBy(Duration.ofMillis(5)); // the timer's first tick comes a little late
		idle(0);
		assertEquals("00:01:30", text(cd, R.id.tv_count));
		idle(30100); // to the first refresh after the 30th tick
		assertEquals("00:01:00", text(cd, R.id.tv_count));
		start.performClick(); // stop keeps what is left
		idle(10000);
		assertEquals("00:01:00", text(cd, R.id.tv_count));
		start.performClick();
		waitCounter(cd);
		// From 1:00, 59.1 s later one second is left and no player has been made yet.
		idle(59100);
		assertEquals("00:00:01", text(cd, R.id.tv_count));
		assertNull(player[0]);
		idle(1000);
		// At zero the ringtone plays and the refresh loop is removed.
		assertEquals("00:00:00", text(cd, R.id.tv_count));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		assertFalse(cd.handler.hasCallbacks(cd.counter));
	}

	@Test
	public void countdownRefusesNonNumberAndCancelKeepsTime() {
		CountDown cd = Robolectric.buildActivity(CountDown.class).setup().get();
		// "abc" is refused with speed_number_wrong and the time stays at zero.
		answer("abc", AlertDialog.BUTTON_POSITIVE);
		cd.findViewById(R.id.tv_count).performClick();
		assertEquals(cd.getString(R.string.speed_number_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals("00:00:00", text(cd, R.id.tv_count));
		// The negative button cancels, so "2" is never applied.
		answer("2", AlertDialog.BUTTON_NEGATIVE);
		cd.findViewById(R.id.tv_count).performClick();
		assertEquals("00:00:00", text(cd, R.id.tv_count));
	}

	private static void btReset(boolean paired) throws Exception {
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		// The adapter must be enabled, and when paired is set, one device becomes the only bonded
		// one.
		shadowOf(ad).setEnabled(true);
		if (paired)
			shadowOf(ad).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		// These statics would otherwise carry over from an earlier test in the same run.
		BlueTooth.BlueToothReady = false;
		BlueTooth.btService = null;
		Field address = BlueTooth.class.getDeclaredField("address");
		address.setAccessible(true);
		address.set(null, "");
	}

	private static String sent() throws Exception {
		// btSocket is private to the service, so it is read by reflection; the shadow socket's
		// sink holds what the app wrote.
		Field f = Server.BlueTooth_Service.class.getDeclaredField("btSocket");
		f.setAccessible(true);
		InputStream in = shadowOf((BluetoothSocket) f.get(BlueTooth.btService)).getOutputStreamSink();
		// Reads only what is available now, so each call returns the bytes written since the
		// previous call.
		byte[] b = new byte[in.available()];
		in.read(b);
		return new String(b, "UTF-8");
	}

	/** Waits for the AsyncTasks (connections) started so far: they run one after another. */
	private static void waitTasks() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this marker only runs after every
		// earlier task.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Then runs the completion callbacks those tasks posted to the main looper.
		idle(100);
	}

	@Test
	public void bluetoothSendsKeysSliderAndJoystickToPairedDevice() throws Exception {
		btReset(true);
		BlueTooth bt = open(BlueTooth.class, 9).get();
		// Item 0 of the device picker is the single paired device.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitTasks();
		assertEquals("00:11:22:33:44:55", text(bt, R.id.myText));
		assertEquals(bt.getString(R.string.bt_connection_ok), text(bt, R.id.tv_notice));

		ViewGroup grid = (ViewGroup) bt.findViewById(R.id.gridView1);
		// The button of grid cell 11 sends "KB" and a newline.
		grid.getChildAt(11).findViewById(R.id.button1).performClick();
		assertEquals("KB\n", sent());

		View sb = bt.findViewById(R.id.sb_num);
		long t = SystemClock.uptimeMillis();
		float x = sb.getWidth() / 2f, y = sb.getHeight() / 2f;
		// A tap at the middle of the bar sends L512.
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("L512\n", sent());

		View stick = ((ViewGroup) bt.findViewById(R.id.layout_controller)).getChildAt(0);
		// 10 px right and 10 px up from the centre of the stick gives 45.
		x = stick.getWidth() / 2f + 10;
		y = stick.getHeight() / 2f - 10;
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		// Robolectric draws nothing by itself: draw the frame the touch invalidated
		stick.draw(new Canvas(Bitmap.createBitmap(stick.getWidth(), stick.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(100);
		assertEquals("A45\n", sent());
		// After a further 100 ms the notice switches to "OK".
		idle(100);
		assertEquals("OK", text(bt, R.id.tv_notice));
	}

	@Test
	public void bluetoothConnectsTypedAddressAndRefusesBadOne() throws Exception {
		btReset(false);
		BlueTooth bt = Robolectric.buildActivity(BlueTooth.class).setup().get();
		waitTasks(); // the first try, with no address yet, fails
		// Lower-case hex is refused with bt_mac_wrong; the upper-case form is accepted and
		// connects.
		answer("00:11:22:aa:bb:cc", AlertDialog.BUTTON_POSITIVE);
		bt.findViewById(R.id.myText).performClick();
		assertEquals(bt.getString(R.string.bt_mac_wrong), ShadowToast.getTextOfLatestToast());
		answer("00:11:22:AA:BB:CC", AlertDialog.BUTTON_POSITIVE);
		bt.findViewById(R.id.myText).performClick();
		idle(100);
		assertEquals("00:11:22:AA:BB:CC", text(bt, R.id.myText));
		assertEquals(bt.getString(R.string.bt_connection_ok), text(bt, R.id.tv_notice));
	}

	@Test
	public void barcodeScanOpensResultWithSearchLink() {
		Toolbox box = Robolectric.buildActivity(Toolbox.class).setup().get();
		ListView list = (ListView) box.findViewById(android.R.id.list);
		// The last row is the scan row.
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		Intent scan = shadowOf(box).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Delivers a scan result back to Toolbox, which then starts BarcoderResult with it.
		shadowOf(box).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		Intent next = shadowOf(box).getNextStartedActivity();
		BarcoderResult r = Robolectric.buildActivity(BarcoderResult.class, next).setup().get();
		assertEquals("QR_CODE", text(r, R.id.tv_type));
		// Plain text is shown as a search link with the text as its query.
		assertEquals("http://www.baidu.com/?q=hello", text(r, R.id.tv_content));
		// The time shown is the "time" extra formatted by Utils.transferToDate.
		assertEquals(com.cytato.function.tools.Utils.transferToDate(next.getLongExtra("time", 0)), text(r, R.id.tv_time));
		// Content that already holds a link is shown unchanged.
		next.putExtra("content", "see https://example.org/x");
		r = Robolectric.buildActivity(BarcoderResult.class, next).setup().get();
		assertEquals("see https://example.org/x", text(r, R.id.tv_content));
	}

	@Test
	public void bluetoothNoticeRefreshEndsWithTheScreen() throws Exception {
		btReset(false);
		ActivityController<BlueTooth> c = Robolectric.buildActivity(BlueTooth.class).setup();
		waitTasks();
		c.pause().stop().destroy();
		// The activity is itself the Runnable it posts, so no copy of it may stay queued after
		// destroy.
		assertFalse(c.get().mHandler.hasCallbacks(c.get()));
	}

	/** A device whose RFCOMM socket cannot be created. */
	@Implements(BluetoothDevice.class)
	public static class NoSocketDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Fails where the connection code asks for an RFCOMM socket.
			throw new IOException("no socket");
		}
	}

	@Test
	@Config(shadows = NoSocketDevice.class)
	public void bluetoothServiceCopyShowsAFailedSocket() throws Exception {
		btReset(false);
		// Uses the service class in the tools package, not Server.BlueTooth_Service; its failure
		// text must still land in the static BlueTooth.NOTICE.
		new com.cytato.function.tools.BlueTooth_Service(RuntimeEnvironment.getApplication())
				.BTConnectOpen("00:11:22:33:44:55", UUID.randomUUID());
		assertEquals("套接字创建失败！", BlueTooth.NOTICE);
	}
}
