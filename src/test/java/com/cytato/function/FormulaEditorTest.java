/*
 * Drives the formula editor's screens end to end under Robolectric. Formulas are planted as files,
 * each screen is built from the Intent the previous screen started, and the WebView's answer is
 * played back by calling its script interface. Much of the app's work is posted to the main
 * looper, so the helpers idle it after each click before reading views or toasts. All tests share
 * the application's files directory, ShadowToast and the queue of started activities, which the
 * helpers reset or use up as they go.
 */
package com.cytato.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cytato.function.toolbox.Compass;
import com.cytato.function.toolbox.Help;
import com.cytato.function.toolbox.Toolbox;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ProviderUpdate is installed for every test here, so a widget update sent by provider name
 * reaches the widget created in widgetListsFormulasAndOpensEach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FormulaEditorTest.ProviderUpdate.class)
public class FormulaEditorTest {
	/** The platform's per-provider update, which Robolectric leaves out: it updates every bound widget. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdate extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget id bound to that provider, through the overload that
			// takes an id array.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app = RuntimeEnvironment.getApplication();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String file(String title) {
		// Uses the same naming as the app: "My box" becomes "My+box.xml".
		return java.net.URLEncoder.encode(title + ".xml");
	}

	void write(String title, String body) throws Exception {
		FileOutputStream out = app.openFileOutput(file(title), 0);
		// Wraps body in a function element after a title element, the layout FileService reads
		// back.
		out.write(("<function><title>" + title + "</title>" + body + "</function>").getBytes("UTF-8"));
		out.close();
	}

	/** Builds the activity that from started last, and lets its first layout run. */
	@SuppressWarnings("unchecked")
	static Activity start(Activity from) throws Exception {
		// getNextStartedActivity removes the Intent it returns, so each start() uses up one
		// started screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// Built with that Intent, so extras such as "keywords" reach the new screen; idle() then
		// lets posted layout and list work finish.
		Activity a = Robolectric.buildActivity(c, next).setup().get();
		idle();
		return a;
	}

	/** What the page does once it has evaluated the script: it calls jse.tryeval. */
	static void pageAnswers(Activity a, int webView, String value) throws Exception {
		// Reaches the object the screen registered as "jse" and calls tryeval by reflection, as
		// the page would, then idles so that whatever tryeval posts is run.
		Object jse = shadowOf((WebView) a.findViewById(webView)).getJavascriptInterface("jse");
		jse.getClass().getMethod("tryeval", String.class).invoke(jse, value);
		idle();
	}

	static String lastUrl(Activity a, int webView) {
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
	}

	static EditText row(Activity a, int list, int i) {
		idle();
		// Only laid-out rows exist as children, hence the idle first; in each row the second child
		// is the EditText.
		ViewGroup r = (ViewGroup) ((ListView) a.findViewById(list)).getChildAt(i);
		return (EditText) r.getChildAt(1);
	}

	/** Fills the form, saves, and checks the refusal shown (0: none yet). */
	void save(new_formular f, String title, String x0, String formula, int refusal) {
		f.et_title.setText(title);
		f.et_x0.setText(x0);
		f.et_formular.setText(formula);
		// Reset so that a toast left from an earlier save cannot pass for this one; refusal 0 then
		// expects no toast at all.
		ShadowToast.reset();
		shadowOf(f).clickMenuItem(R.id.formular_save);
		idle();
		assertEquals(refusal == 0 ? null : app.getString(refusal), toastText());
	}

	static String toastText() {
		return ShadowToast.getTextOfLatestToast();
	}

	Activity calculation(String title) throws Exception {
		index list = Robolectric.buildActivity(index.class).setup().get();
		// Every saved file is one launcher row, so the file count bounds the search; the row
		// showing the title is clicked and its calculation screen started.
		String[] files = app.fileList();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < files.length; i++)
			if (((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString().equals(title))
				shadowOf(lv).performItemClick(i);
		return start(list);
	}

	@Test
	public void newFormulaFromLauncherIsSaved() throws Exception {
		index list = Robolectric.buildActivity(index.class).setup().get();
		list.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.menu_add, 0, 0, "add"));
		new_formular f = (new_formular) start(list);
		assertEquals("", f.et_formular.getText().toString());
		// the user picks "Power a to b" from the function list: its snippet goes into the formula
		Spinner functions = (Spinner) f.findViewById(R.id.sp_function);
		// Position 1's snippet, "Math.pow(,)", is inserted into the empty formula; false turns off
		// the selection animation.
		functions.setSelection(1, false);
		idle();
		assertEquals("Math.pow(,)", f.et_formular.getText().toString());
		// a snippet holding "=" goes in whole
		HashMap<String, Object> eq = new HashMap<String, Object>();
		eq.put("fname", "Is zero");
		eq.put("fnote", "(x0==0)");
		// A one-entry adapter replaces the function list, showing that the snippet is added as
		// written after the earlier one.
		functions.setAdapter(new SimpleAdapter(f, Arrays.asList(eq), R.layout.spinnerlist,
				new String[] { "fname", "fnote" }, new int[] { R.id.tv_fname, R.id.tv_fnote }));
		functions.setSelection(0, false);
		idle();
		assertEquals("Math.pow(,)(x0==0)", f.et_formular.getText().toString());

		// The fourth add is refused with warn_var_num, leaving three rows; one delete leaves x1
		// and x2 for height and depth.
		for (int i = 0; i < 4; i++)
			shadowOf(f).clickMenuItem(R.id.var_add);
		assertEquals(app.getString(R.string.warn_var_num), toastText());
		shadowOf(f).clickMenuItem(R.id.var_del);
		row(f, R.id.lv_x, 0).setText("height");
		row(f, R.id.lv_x, 1).setText("depth");
		save(f, "My box", "width", "Math.pow(x0,2)*x1*x2", 0);
		// The test run puts 1 in place of each variable: "Math.pow(x0,2)*x1*x2" is sent as
		// "Math.pow(1,2)*1*1".
		assertEquals("javascript:showthis(Math.pow(1,2)*1*1);", lastUrl(f, R.id.wv_new));
		// The file is written only once the page answers.
		pageAnswers(f, R.id.wv_new, "1");
		assertEquals(app.getString(R.string.warn_file_saveok), toastText());
		// The file holds the title, the formula, then the names of x0, x1 and x2 in order.
		assertEquals("[My box, Math.pow(x0,2)*x1*x2, width, height, depth]",
				new FileService(app).getformular(file("My box")).toString());
		// The save's first broadcast asks widgets to refresh.
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
				shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void newFormulaRefusals() throws Exception {
		// An existing "Old" makes the duplicate-title check reachable.
		write("Old", "<formular>x0</formular><x0>w</x0>");
		new_formular f = Robolectric.buildActivity(new_formular.class).setup().get();
		// Each save breaks one rule and expects that rule's warning; a blank title and a blank
		// formula both give warn_f_empty.
		save(f, "", "w", "x0", R.string.warn_f_empty);
		save(f, "T", "", "x0", R.string.warn_var_empty);
		save(f, "T", "w", " ", R.string.warn_f_empty);
		shadowOf(f).clickMenuItem(R.id.var_add);
		// The new row x1 is still blank, so a formula that uses x1 is refused.
		save(f, "T", "w", "x0*x1", R.string.warn_var_empty);
		// a description typed in a row survives adding and removing rows
		row(f, R.id.lv_x, 0).setText("h");
		shadowOf(f).clickMenuItem(R.id.var_add);
		shadowOf(f).clickMenuItem(R.id.var_del);
		assertEquals("h", row(f, R.id.lv_x, 0).getText().toString());
		// With x1 described, leaving it out of the formula is refused, and so is using x2, which
		// has no row.
		save(f, "T", "w", "x0", R.string.warn_unuse_var);
		save(f, "T", "w", "x0*x1*x2", R.string.warn_more_var);
		// An unmatched bracket and "^" are each refused.
		save(f, "T", "w", "(x0*x1", R.string.warn_brackets);
		save(f, "T", "w", "x0^x1", R.string.warn_pow);
		save(f, "Old", "w", "x0*x1", R.string.warn_file_exit);
		// the page never answers (a script error): refused after a second
		save(f, "T", "w", "x0*x1)(", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(app.getString(R.string.warn_file_saveno), toastText());
		// None of the refused saves wrote a file.
		assertEquals("[Old.xml]", java.util.Arrays.toString(app.fileList()));
	}

	@Test
	public void calculateFromLauncher() throws Exception {
		// Three variables; x1 is left blank at first, so the calculation is refused.
		write("Fall", "<formular>x0-x1*x2</formular><x0>v0</x0><x1>g</x1><x2>t</x2>");
		Activity c = calculation("Fall");
		assertEquals("Fall formula:", ((TextView) c.findViewById(R.id.tv_formular_title)).getText().toString());
		assertEquals("x0-x1*x2", ((TextView) c.findViewById(R.id.tv_formular)).getText().toString());
		ListView rows = (ListView) c.findViewById(R.id.lv_xlist);
		// Row labels read "xi = name", here x2's.
		assertEquals("x2 = t", ((TextView) rows.getChildAt(2).findViewById(R.id.tv_cacuX)).getText().toString());
		row(c, R.id.lv_xlist, 0).setText("20");
		row(c, R.id.lv_xlist, 2).setText("2");
		shadowOf(c).clickMenuItem(R.id.menu_calculate);
		// Refused with warn_var_emptynumber while the page stays at its start URL, so nothing was
		// evaluated.
		assertEquals(app.getString(R.string.warn_var_emptynumber), toastText());
		assertEquals("file:///android_asset/tryeval.html", lastUrl(c, R.id.wv));

		EditText typed = row(c, R.id.lv_xlist, 1);
		typed.setText("9.8");
		shadowOf(c).setCurrentFocus(typed); // Robolectric keeps no focus of its own
		shadowOf(c).clickMenuItem(R.id.menu_calculate);
		// Typed values replace their variables in order: x0-x1*x2 becomes 20-9.8*2.
		assertEquals("javascript:showthis(20-9.8*2);", lastUrl(c, R.id.wv));
		pageAnswers(c, R.id.wv, "0.3999999999999986");
		// The page's answer is shown as given, after the result label.
		assertEquals(app.getString(R.string.cacu_result_name) + "0.3999999999999986",
				((TextView) c.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void editFromCalculationReplacesTheFormula() throws Exception {
		write("Box", "<formular>x0*x1</formular><x0>w</x0><x1>h</x1>");
		Activity c = calculation("Box");
		// Editing opens the edit screen on the same file, filled from it.
		shadowOf(c).clickMenuItem(R.id.menu_edit);
		edit e = (edit) start(c);
		assertEquals("Box", e.et_title.getText().toString());
		assertEquals("x0*x1", e.et_formular.getText().toString());
		assertEquals("w", e.et_x0.getText().toString());
		assertEquals("h", row(e, R.id.lv_x, 0).getText().toString());

		// Saving under the same title is not refused as an existing file, because the file being
		// edited is the one replaced.
		save(e, "Box", "w", "x0*x1/2", 0);
		pageAnswers(e, R.id.wv_new, "0.5");
		assertEquals("[Box, x0*x1/2, w, h]", new FileService(app).getformular(file("Box")).toString());
		// A new title writes Area.xml and drops Box.xml, so the edit renames rather than copies.
		save(e, "Area", "w", "x0*x1/2", 0);
		pageAnswers(e, R.id.wv_new, "0.5");
		assertEquals("[Area.xml]", java.util.Arrays.toString(app.fileList()));
	}

	@Test
	public void shareFromCalculation() throws Exception {
		write("Box", "<formular>x0*x1</formular><x0>w</x0><x1>h</x1>");
		Activity c = calculation("Box");
		// The share dialog lists three targets: items 0 and 1 send a request with the timeline or
		// the session scene, and item 2 opens the system chooser.
		shadowOf(c).clickMenuItem(R.id.menu_share);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		shadowOf(items).performItemClick(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);
		// The title runs title and formula together ("Boxx0*x1") and ends each xi=name with a
		// comma.
		assertEquals("我在用公式编辑器计算：Boxx0*x1，其中：x0=w,x1=h,", WXAPIFactory.lastReq.message.title);
		shadowOf(items).performItemClick(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);
		shadowOf(items).performItemClick(2);
		Intent chooser = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Only the start of the shared text is checked.
		assertTrue(text, text.startsWith("Box的计算公式：x0*x1，其中：x0=w,x1=h"));
	}

	@Test
	public void widgetListsFormulasAndOpensEach() throws Exception {
		write("A", "<formular>x0</formular><x0>a</x0>");
		// A title with a space checks that the widget passes on the encoded file name.
		write("B b", "<formular>x0</formular><x0>b</x0>");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(ShortCallWidget.class, R.layout.widget);
		// The update broadcast makes the provider fill the widget, with one child per saved file.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		ViewGroup widget = (ViewGroup) shadowOf(manager).getViewFor(id);
		assertEquals(2, widget.getChildCount());
		for (int i = 0; i < 2; i++) {
			TextView t = (TextView) widget.getChildAt(i).findViewById(R.id.tv_sub);
			t.performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(calculation.class.getName(), open.getComponent().getClassName());
			// Each entry opens calculation with its encoded file name, so "B b" arrives as
			// "B+b.xml".
			assertEquals(file(t.getText().toString()), open.getStringExtra("keywords"));
		}
	}

	@Test
	public void helpFromAToolJumpsToItsSection() throws Exception {
		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		// Help opened from a tool first loads the English page under the default locale, then on
		// page load jumps by script to that tool's section.
		compass.onOptionsItemSelected(new ActionMenuItem(compass, 0, R.id.menu_help, 0, 0, "help"));
		Help help = (Help) start(compass);
		WebView page = (WebView) help.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/helpen.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/helpen.html");
		assertEquals("javascript:help('compass');", shadowOf(page).getLastLoadedUrl());

		// Help's menu opens the same three screens as the launcher's menu.
		Class<?>[] opens = { new_formular.class, search.class, Toolbox.class };
		int[] items = { R.id.menu_add, R.id.menu_search, R.id.menu_cacul };
		for (int i = 0; i < 3; i++) {
			help.onOptionsItemSelected(new ActionMenuItem(help, 0, items[i], 0, 0, "x"));
			assertEquals(opens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		}
		// Under a zh qualifier the Chinese page is loaded instead.
		RuntimeEnvironment.setQualifiers("zh");
		help = Robolectric.buildActivity(Help.class).setup().get();
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
