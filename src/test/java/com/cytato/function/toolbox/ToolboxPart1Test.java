/*
 * Drives each tool screen of the toolbox through Robolectric the way a user would: it reaches the
 * tool list from Help's menu, taps a row, and builds whatever activity the resulting Intent names.
 * It then feeds in sensor readings, touches, camera surface callbacks and location fixes, and
 * checks what gets drawn or set. Rec turns canvas calls into text lines so drawing can be asserted
 * as strings. frame draws only a view that asked to be redrawn since the last draw, so "" means
 * the input caused no redraw. Sensors must be registered before a tool opens, and every touch or
 * open is followed by running the main looper.
 */
package com.cytato.function.toolbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cytato.function.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolboxPart1Test {
	/** A canvas that writes down what is drawn on it. */
	static class Rec extends Canvas {
		/**
		 * One line per intercepted call, in call order; tests search it with contains or compare
		 * it whole.
		 */
		final StringBuilder log = new StringBuilder();

		Rec() {
			// The bitmap gives the canvas a real size; calls not overridden below still draw into
			// it instead of being logged.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void rotate(float d) {
			log.append("rotate ").append(d).append('\n');
		}

		@Override
		public void translate(float x, float y) {
			log.append("translate ").append(x).append(',').append(y).append('\n');
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			log.append("text ").append(t).append('\n');
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
			log.append("line ").append(x0).append(',').append(y0).append(',').append(x1).append('\n');
		}

		@Override
		public void drawBitmap(Bitmap b, Matrix m, Paint p) {
			// The matrix is logged through its toString, which the magnifier test matches in full.
			log.append("bitmap ").append(m).append('\n');
		}

		@Override
		public void drawBitmap(Bitmap b, float x, float y, Paint p) {
			// Logged as "ring"; in the magnifier frame it follows the scaled still.
			log.append("ring ").append(x).append(',').append(y).append('\n');
		}
	}

	/**
	 * Runs every task already due on the main looper without moving the fake clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String draw(View v) {
		// Clearing the flag first means a later frame() only reacts to invalidations made after
		// this draw.
		shadowOf(v).clearWasInvalidated();
		Rec r = new Rec();
		v.draw(r);
		return r.log.toString();
	}

	/** Draws v as the host would after it asked for it (invalidate); "" when it did not. */
	static String frame(View v) {
		// Two frames with no input between them give "" the second time, because draw cleared the
		// flag.
		return shadowOf(v).wasInvalidated() ? draw(v) : "";
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
	}

	static Sensor sensor(int type) {
		// The sensor has to be added before a tool opens, or the tool finds no sensor of that
		// type.
		Sensor s = ShadowSensor.newInstance(type);
		shadowOf(sensors()).addSensor(s);
		return s;
	}

	/** A sensor reading, sent after a real pause: the tools time their readings by the wall clock. */
	static void send(Sensor s, float... v) throws InterruptedException {
		// The 110 ms gap is real time; each event also carries System.nanoTime as its timestamp.
		Thread.sleep(110);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v)
				.setTimestamp(System.nanoTime()).build());
	}

	/** Help's menu item menu_cacul opens the tool list. */
	static Toolbox toolbox() {
		// Help is set up first because its menu_cacul item is the route the tool list is opened
		// by.
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		help.onOptionsItemSelected(new ActionMenuItem(help, 0, R.id.menu_cacul, 0, 0, "t"));
		Intent i = shadowOf(help).getNextStartedActivity();
		// The Intent Help started is reused, so the Toolbox sees the same action and extras as in
		// the app.
		return Robolectric.buildActivity(Toolbox.class, i).setup().get();
	}

	/** Taps the tool at position in the tool list and starts the screen it asks for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int position) throws Exception {
		Toolbox t = toolbox();
		// performItemClick goes through the list's item click listener, as a real tap would.
		shadowOf(t.getListView()).performItemClick(position);
		Intent i = shadowOf(t).getNextStartedActivity();
		// The class is taken from the Intent's component, so T is only checked at the caller's
		// assignment; a wrong position fails there with ClassCastException.
		T a = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		// Runs work the tool posted during setup, such as sensor registration or first frames.
		idle();
		return a;
	}

	static View layer(Activity a, int i) {
		// Child i of the content frame follows the order the activity adds its views in: index 0
		// is the camera preview where there is one, and higher indexes are the overlays.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(i);
	}

	/** The host creates the preview surface and gives it its size. */
	static Camera surface(Activity a, View v) {
		// Robolectric never creates surfaces, so the two Callback methods are called by hand, with
		// the view's own size; this assumes the view implements SurfaceHolder.Callback.
		SurfaceHolder h = ((SurfaceView) v).getHolder();
		((SurfaceHolder.Callback) v).surfaceCreated(h);
		((SurfaceHolder.Callback) v).surfaceChanged(h, 0, v.getWidth(), v.getHeight());
		// Reads the activity's private mCamera; null when opening the camera failed.
		return ReflectionHelpers.getField(a, "mCamera");
	}

	static void touch(View v, int action, float x, float y) {
		// Event time 0 and meta state 0 are enough for these views; idle then runs anything the
		// touch posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	static void assertHelp(Activity a, String name) {
		((com.actionbarsherlock.app.SherlockActivity) a).onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.menu_help, 0, 0, "h"));
		assertEquals(Help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(name, Help.helpName);
	}

	@Test
	public void toolListShowsEveryToolAndOpensIt() {
		// Ten activity classes for positions 0 to 9; position 10 has an icon but no class, because
		// it starts a scan for a result instead.
		Class<?>[] tools = { Compass.class, Angle.class, Ruler.class, Magnifier.class, FlashLight.class, GPS.class,
				Pulse.class, SPL.class, CountDown.class, BlueTooth.class };
		int[] icons = { R.drawable.ic_tool_compass, R.drawable.ic_tool_angle, R.drawable.ic_tool_ruler,
				R.drawable.ic_tool_magnifier, R.drawable.ic_tool_flashlight, R.drawable.ic_tool_gps,
				R.drawable.ic_tool_pulse, R.drawable.ic_tool_spl, R.drawable.ic_tool_countdown,
				R.drawable.ic_tool_bluetooth, R.drawable.ic_tool_barcode };
		Toolbox t = toolbox();
		ListView list = t.getListView();
		String[] names = t.getResources().getStringArray(R.array.tools);
		// 11 rows: the ten tools above plus the scan row.
		assertEquals(11, list.getAdapter().getCount());
		for (int p = 0; p < 11; p++) {
			TextView row = (TextView) list.getAdapter().getView(p, null, list);
			assertEquals(names[p], row.getText().toString());
			// Index 0 of the compound drawables is the left one, so the icon sits left of the
			// name.
			assertEquals(icons[p], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
			shadowOf(list).performItemClick(p);
			// Position 10 is not checked here; its request is read after the loop through the
			// for-result record.
			if (p < 10)
				assertEquals(tools[p].getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals("Compass", names[0]);
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(t).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void compassTurnsTheNeedleByMinusTheHeading() throws Exception {
		Sensor orientation = sensor(Sensor.TYPE_ORIENTATION);
		Compass c = open(0);
		View needle = layer(c, 1);
		// A heading of 90 must show up as "rotate -90.0", and only if the reading made the needle
		// invalidate.
		send(orientation, 90f, 0f, 0f);
		assertTrue(frame(needle).contains("rotate -90.0"));
		assertHelp(c, "compass");
	}

	@Test
	public void protractorShowsTheAngleAndRefocusesOnASharpMove() throws Exception {
		Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
		Angle a = open(1);
		// Layer 0 is the preview; after surfaceChanged the camera must be previewing.
		Camera cam = surface(a, layer(a, 0));
		assertTrue(shadowOf(cam).isPreviewing());
		View top = layer(a, 2);
		// mid and end mark the reference point the touches are placed from; the same two values
		// are worked out again in the next test.
		int mid = top.getHeight() / 2, end = (int) Math.ceil(top.getHeight() * 0.11f / 1.78);
		// 100 px right of end and 100 px below mid: equal legs, so 45 °.
		touch(top, MotionEvent.ACTION_DOWN, end + 100, mid + 100);
		assertTrue(frame(top).contains("text 45 °"));

		// The first two readings differ by only 0.1 on x, which must not trigger a refocus; the
		// jump to 8 on x must trigger one.
		send(acc, 0f, 0f, 9.8f);
		send(acc, 0.1f, 0f, 9.8f);
		assertFalse(shadowOf(cam).hasRequestedAutoFocus());
		send(acc, 8f, 0f, 9.8f);
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
	}

	@Test
	public void protractorAngleAboveTheMiddleAndLeftOfTheFixedEnd() throws Exception {
		Angle a = open(1);
		View top = layer(a, 2);
		int mid = top.getHeight() / 2, end = (int) Math.ceil(top.getHeight() * 0.11f / 1.78);
		// 100 px right and 100 px above gives 135 °, so angles grow counter-clockwise from the
		// downward side.
		touch(top, MotionEvent.ACTION_MOVE, end + 100, mid - 100);
		assertTrue(frame(top).contains("text 135 °"));
		// Straight right of end on the middle line gives 90 °.
		touch(top, MotionEvent.ACTION_UP, end + 50, mid);
		assertTrue(frame(top).contains("text 90 °"));
		// A touch left of the fixed end draws no text at all.
		touch(top, MotionEvent.ACTION_DOWN, end - 5, mid + 100);
		assertFalse(frame(top).contains("text"));
	}

	@Test
	public void rulerShowsMillimetreTicksAndTheReadingAtTheTouch() throws Exception {
		Ruler r = open(2);
		// The ruler's tick positions depend on ydpi, so the 160 dpi default is pinned first.
		assertEquals(160f, r.getResources().getDisplayMetrics().ydpi, 0f);
		// draw is called directly: the ruler draws its ticks whether or not anything invalidated
		// it.
		String ticks = draw(layer(r, 0));
		assertTrue(ticks.contains("line 0.0,0.0,60.0\n") && ticks.contains("text 10 mm"));
		// millimetre 10: 10 * 160 / 25.4 px plus 0.68 px for each
		assertTrue(ticks.contains("line 0.0,69.79213,60.0\n"));
		View line = layer(r, 1);
		// The touched line runs across the full 320 px width at y 100.
		touch(line, MotionEvent.ACTION_DOWN, 50, 100);
		// 100 px at 160 dpi is 15.875 mm, less 15 * 0.068
		String shown = frame(line);
		assertTrue(shown.contains("line 0.0,100.0,320.0") && shown.contains("text  14.8"));
	}

	@Test
	public void magnifierFocusesTakesAStillAndShowsItEnlargedAroundTheTouch() throws Exception {
		Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
		Magnifier m = open(3);
		Camera cam = surface(m, layer(m, 0));
		View lens = layer(m, 1);
		// The first touch only starts autofocus; nothing is redrawn until the focus callback
		// arrives.
		touch(lens, MotionEvent.ACTION_DOWN, 100, 200);
		assertEquals("", frame(lens));
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
		// A successful focus must leave the preview running so the still can be taken from it.
		shadowOf(cam).invokeAutoFocusCallback(true, cam);
		assertTrue(shadowOf(cam).isPreviewing());
		touch(lens, MotionEvent.ACTION_MOVE, 100, 200);
		// radius is a quarter of the 320 px width: the circle is centred on the touch and the
		// still, scaled 2x, puts its pixel (200, 400) there
		assertEquals("translate 20.0,120.0\ntranslate -120.0,-320.0\nbitmap Matrix{[2.0, 0.0, 0.0][0.0, 2.0, 0.0][0.0, 0.0, 1.0]}\nring 16.0,116.0\n",
				frame(lens));
		// The shadow clears the request once the callback ran; the move must not ask for focus
		// again.
		assertFalse(shadowOf(cam).hasRequestedAutoFocus());

		// Torch is only switched on when the camera lists it among its flash modes.
		shadowOf(cam.getParameters()).setSupportedFlashModes("off", "torch");
		// A swing on x from -60 to 60 between two readings counts as a shake.
		send(acc, -60f, 0f, 9.8f);
		send(acc, 60f, 0f, 9.8f);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
	}

	@Test
	public void magnifierRetriesAFailedFocusAndAShakeTurnsTheTorchOffAgain() throws Exception {
		Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
		Magnifier m = open(3);
		Camera cam = surface(m, layer(m, 0));
		View lens = layer(m, 1);
		touch(lens, MotionEvent.ACTION_DOWN, 100, 200);
		frame(lens);
		shadowOf(cam).invokeAutoFocusCallback(false, cam);
		touch(lens, MotionEvent.ACTION_DOWN, 100, 200);
		frame(lens);
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());

		shadowOf(cam.getParameters()).setSupportedFlashModes("off", "torch");
		send(acc, -60f, 0f, 9.8f);
		// A change of 1 on x is no shake, so the torch stays off.
		send(acc, -59f, 0f, 9.8f);
		assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
		send(acc, 60f, 0f, 9.8f);
		// A second shake toggles the torch back off.
		send(acc, -60f, 0f, 9.8f);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
	}

	@Test
	public void flashlightButtonTurnsTheTorchOnAndOff() throws Exception {
		// Without the camera flash feature FlashLight refuses to work, as the next test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		FlashLight f = open(4);
		// The flashlight's preview surface is layer 1, not 0.
		Camera cam = surface(f, layer(f, 1));
		ImageView button = (ImageView) f.findViewById(R.id.imageButton1);
		button.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
		// The button image tracks the torch state: on after the first click, off after the second.
		assertEquals(R.drawable.on, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
		assertEquals(R.drawable.off, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void flashlightWithoutAFlashSaysSo() throws Exception {
		FlashLight f = open(4);
		// With no flash feature the tool shows light_wrong as a toast on open, and a click leaves
		// the off image in place.
		assertEquals(f.getString(R.string.light_wrong), ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.imageButton1).performClick();
		assertEquals(R.drawable.off, shadowOf(((ImageView) f.findViewById(R.id.imageButton1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void gpsShowsAFixAndSearchesWithoutOne() throws Exception {
		GPS g = open(5);
		TextView tv = (TextView) g.findViewById(R.id.tv);
		View satellite = g.findViewById(R.id.iv_satellite);
		assertEquals(g.getString(R.string.gps_unknow), tv.getText().toString());
		// With no fix, rotations of the satellite image keep being added over time, so the count
		// after one second must be larger.
		int turns = shadowOf(satellite).getAnimations().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(turns > 0 && shadowOf(satellite).getAnimations().size() > turns);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setSpeed(2.5f);
		fix.setAltitude(12);
		fix.setBearing(90);
		// simulateLocation hands the fix to the registered listeners; idle runs the UI update it
		// posts.
		shadowOf((LocationManager) g.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		// One field per line, with units appended to speed and altitude.
		assertEquals("Latitude: 31.25\nLongitude: 121.5\nSpeed: 2.5m/s\nAltitude: 12.0m\nBearing: 90.0\n", tv.getText().toString());
		turns = shadowOf(satellite).getAnimations().size();
		// Once a fix exists, no further rotations are started over two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(turns, shadowOf(satellite).getAnimations().size());
		assertHelp(g, "gps");
	}

	@Test
	public void compassListensOnlyWhileShown() {
		sensor(Sensor.TYPE_ORIENTATION);
		ActivityController<Compass> c = Robolectric.buildActivity(Compass.class).setup();
		// The listener field must be the very object handed to the sensor manager for hasListener
		// to match.
		SensorEventListener l = ReflectionHelpers.getField(c.get(), "listener");
		// Pausing must unregister, and resuming must register the same listener again.
		c.pause();
		assertFalse(shadowOf(sensors()).hasListener(l));
		c.resume();
		assertTrue(shadowOf(sensors()).hasListener(l));
	}

	@Test
	public void cameraToolsAskForAPreviewSizeTheCameraOffers() throws Exception {
		// Positions 1 and 3 are Angle and Magnifier, the two tools with a preview at layer 0.
		for (int p : new int[] { 1, 3 }) {
			Activity a = open(p);
			Camera.Parameters cp = surface(a, layer(a, 0)).getParameters();
			// The chosen preview size must be one the camera reports as supported.
			assertTrue(cp.getSupportedPreviewSizes().contains(cp.getPreviewSize()));
		}
	}

	/** The camera is held by another app: opening it fails. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Thrown the way the platform fails when another client holds the camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraToolsStayOpenWhenTheCameraIsHeldElsewhere() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		for (int p : new int[] { 1, 3, 4 }) {
			Activity a = open(p);
			// FlashLight's surface is layer 1; the other two use layer 0.
			View v = layer(a, p == 4 ? 1 : 0);
			// The tool must survive the surface callbacks with no camera kept.
			assertNull(surface(a, v));
			((SurfaceHolder.Callback) v).surfaceDestroyed(((SurfaceView) v).getHolder());
		}
	}

	@Test
	public void magnifierShakeWithoutAFlashLeavesTheFlashModeAlone() throws Exception {
		Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
		Magnifier m = open(3);
		Camera cam = surface(m, layer(m, 0));
		// With no supported flash modes listed, a shake must leave the mode at auto.
		cam.getParameters().remove("flash-mode-values");
		send(acc, -60f, 0f, 9.8f);
		send(acc, 60f, 0f, 9.8f);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, cam.getParameters().getFlashMode());
	}

	@Test
	public void gpsWithEveryProviderOffSearchesUntilClosed() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
		// Every provider is turned off before the screen starts, so no fix can ever arrive.
		for (String p : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(p, false);
		ActivityController<GPS> c = Robolectric.buildActivity(GPS.class).setup();
		assertEquals(c.get().getString(R.string.gps_unknow), ((TextView) c.get().findViewById(R.id.tv)).getText().toString());
		// Leaving the screen must also cancel the pending search refresh.
		c.pause().stop().destroy();
		assertFalse(((Handler) ReflectionHelpers.getField(c.get(), "mHandler")).hasMessages(2)); // SHOW_PROGRESS
	}
}
