/*
 * Runs the upload, search and download screens against a FormulaServer started on a local port for
 * each test, with the JVM's HTTP proxy properties sending every http request there. The app
 * fetches on worker threads and answers through the main looper, so waitToast polls the latest
 * toast while idle() sleeps and runs posted messages. Formulas reach the server either through the
 * app's own upload screen or directly through put(). What the server stores is read back with
 * web(), using the app's parser.
 */
package com.cytato.function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.SearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import formulaserver.FormulaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormulaServerJobsTest {
	private FormulaServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = FormulaServer.start(0);
		// Set only after start, since the port is known only then; with these, Java's HTTP client
		// sends every http URL, whatever its host, to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@After
	public void stopServer() {
		// Cleared before stopping, so later tests in the same JVM do not route through a closed
		// port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Test
	public void uploadFromCalculationIsStoredOnceOnTheServer() throws Exception {
		// The formula is planted as a file and the upload screen is opened from calculation's
		// upload menu.
		upload upload = openUpload(saveFormula("Box volume", "x0*x1", "width", "height"));
		assertEquals("[Box volume formula]:", text(upload, R.id.tv_formular_upload_title));
		assertEquals("x0*x1", text(upload, R.id.tv_formular_upload));
		ListView vars = (ListView) upload.findViewById(R.id.lv_xlist_upload);
		assertEquals("x1 = height", row(vars.getAdapter(), 1));

		send(upload, "handy for boxes");
		assertEquals(string(R.string.web_data_done), waitToast(R.string.web_data_done));
		// The server keeps the title, the formula, the comment, then "0", then the variable names,
		// in the order the download request returns them.
		assertEquals(Arrays.asList("Box volume", "x0*x1", "handy for boxes", "0", "width", "height"),
				web("download.php?title=Box+volume"));
		// Sending the same formula again is refused with web_data_exist, so it is stored once.
		send(upload, "handy for boxes");
		assertEquals(string(R.string.web_data_exist), waitToast(R.string.web_data_exist));
	}

	@Test
	public void uploadRefusesShortCommentNoNetworkAndWhatTheServerRefuses() throws Exception {
		upload upload = openUpload(saveFormula("Pi", "3.14159"));
		send(upload, "pi!");
		// Too short a comment is refused at once, before any request, so no waiting is needed.
		assertEquals(string(R.string.upload_note_limit), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the upload stops at web_link_broken; the saved NetworkInfo is put
		// back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		send(upload, "the circle constant");
		assertEquals(string(R.string.web_link_broken), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		// a formula without variables is data the server refuses
		send(upload, "the circle constant");
		assertEquals(string(R.string.web_data_wrong), waitToast(R.string.web_data_wrong));
		// The server's list stays empty, so nothing refused was stored.
		assertEquals(Arrays.asList(), web("list.php"));
	}

	@Test
	public void searchFromLauncherListsAllThenMatchesAndOpensDownload() throws Exception {
		// Stored directly through withweb, without going through the app's screens.
		put("Circle area", "3.14*x0*x0", "r");
		put("Sphere volume", "4/3*3.14*x0*x0*x0", "r");
		put("Box volume", "x0*x1*x2", "a", "b", "c");
		index index = Robolectric.buildActivity(index.class).setup().get();
		index.onOptionsItemSelected(new ActionMenuItem(index, 0, R.id.menu_search, 0, 0, "search"));
		Intent open = shadowOf(index).getNextStartedActivity();
		search search = Robolectric.buildActivity(search.class, open).setup().get();
		// Opening search fetches the whole list and toasts download_OK when it arrives.
		assertEquals(string(R.string.download_OK), waitToast(R.string.download_OK));
		ListView list = (ListView) search.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Sphere volume", row(list.getAdapter(), 1));

		// the keyword typed into the action bar's search view and submitted
		MenuBuilder menu = new MenuBuilder(search);
		search.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("VOLUME", true);
		// Submitting "VOLUME" keeps the two titles containing "volume", so the match ignores case;
		// the loop waits up to 250 rounds for the refetched list.
		for (int i = 0; i < 250 && list.getAdapter().getCount() != 2; i++)
			idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Box volume", row(list.getAdapter(), 1));

		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(download.class.getName(), next.getComponent().getClassName());
		// Search passes the plain title as "keywords", not an encoded file name as the launcher
		// does.
		assertEquals("Box volume", next.getStringExtra("keywords"));
	}

	@Test
	public void downloadFromSearchShowsSavesAndRefusesASavedTitle() throws Exception {
		put("Circle area", "3.14*x0*x0", "radius");
		download download = openDownload();
		assertEquals(string(R.string.download_OK), waitToast(R.string.download_OK));
		assertEquals("[Circle area formula]:", text(download, R.id.tv_formular_upload_title));
		assertEquals("3.14*x0*x0", text(download, R.id.tv_formular_upload));
		// put() always sends the comment "stored", shown here read-only.
		assertEquals("stored", text(download, R.id.et_upload));
		assertEquals("x0 = radius", row(((ListView) download.findViewById(R.id.lv_xlist_upload)).getAdapter(), 0));
		String file = URLEncoder.encode("Circle area.xml");
		// The saved file matches what new_formular.writeXml gives for the same data, so
		// calculation and edit read it like a local formula.
		assertEquals(new_formular.writeXml("Circle area", "3.14*x0*x0", Arrays.asList("radius")), read(file));

		// the launcher lists it and opens it for calculation
		index index = Robolectric.buildActivity(index.class).setup().get();
		ListView list = (ListView) index.findViewById(android.R.id.list);
		assertEquals("Circle area", row(list.getAdapter(), 0));
		shadowOf(list).performItemClick(0);
		Intent calc = shadowOf(index).getNextStartedActivity();
		// The launcher passes on the encoded file name.
		assertEquals(file, calc.getStringExtra("keywords"));
		calculation calculation = Robolectric.buildActivity(calculation.class, calc).setup().get();
		assertEquals("Circle area formula:", text(calculation, R.id.tv_formular_title));
		ListView vars = (ListView) calculation.findViewById(R.id.lv_xlist);
		assertEquals("x0 = radius", ((TextView) vars.getAdapter().getView(0, null, vars).findViewById(R.id.tv_cacuX)).getText().toString());

		// A second download of the same title stops at warn_file_exit.
		openDownload();
		assertEquals(string(R.string.warn_file_exit), waitToast(R.string.warn_file_exit));
	}

	@Test
	public void nothingOnTheServerShowsNoData() throws Exception {
		// With nothing stored, search and download both toast no_data, and no file is written.
		Robolectric.buildActivity(search.class).setup();
		assertEquals(string(R.string.no_data), waitToast(R.string.no_data));
		ShadowToast.reset();
		Intent gone = new Intent(app, download.class).putExtra("keywords", "Gone");
		Robolectric.buildActivity(download.class, gone).setup();
		assertEquals(string(R.string.no_data), waitToast(R.string.no_data));
		assertEquals(0, app.getFilesDir().list().length);
	}

	private download openDownload() throws Exception {
		search search = Robolectric.buildActivity(search.class).setup().get();
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// The adapter is set only when the list arrives, so the loop waits for it before the first
		// row is clicked.
		for (int i = 0; i < 250 && list.getAdapter() == null; i++)
			idle();
		shadowOf(list).performItemClick(0);
		// Reset here because search's download_OK would otherwise satisfy a caller's
		// waitToast(R.string.download_OK) before the download screen answers.
		ShadowToast.reset(); // search's own toast
		return Robolectric.buildActivity(download.class, shadowOf(search).getNextStartedActivity()).setup().get();
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), "UTF-8");
	}

	private String saveFormula(String title, String formular, String... vars) throws Exception {
		// Writes the XML layout the app reads under the same encoded name the launcher uses, and
		// returns that name.
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><function><title>")
				.append(title).append("</title><formular>").append(formular).append("</formular>");
		for (int i = 0; i < vars.length; i++)
			xml.append("<x" + i + ">").append(vars[i]).append("</x" + i + ">");
		String file = URLEncoder.encode(title + ".xml");
		FileOutputStream out = app.openFileOutput(file, 0);
		out.write(xml.append("</function>").toString().getBytes("UTF-8"));
		out.close();
		return file;
	}

	private upload openUpload(String file) {
		Intent open = new Intent(app, calculation.class).putExtra("keywords", file);
		calculation calc = Robolectric.buildActivity(calculation.class, open).setup().get();
		calc.onOptionsItemSelected(new RoboMenuItem(R.id.menu_upload));
		Intent next = shadowOf(calc).getNextStartedActivity();
		// The upload screen gets the same file name that calculation was opened with.
		assertEquals(file, next.getStringExtra("keywords"));
		return Robolectric.buildActivity(upload.class, next).setup().get();
	}

	private static void send(upload upload, String comment) {
		EditText et = (EditText) upload.findViewById(R.id.et_upload);
		// the user types into the comment field, so it has the focus (Robolectric's getCurrentFocus)
		shadowOf(upload).setCurrentFocus(et);
		et.setText(comment);
		upload.onOptionsItemSelected(new RoboMenuItem(R.id.menu_upload));
	}

	private String waitToast(int id) throws InterruptedException {
		// Stops once the wanted text is the latest toast; on time-out it returns whatever came
		// last, so the assertion shows it.
		for (int i = 0; i < 250 && !string(id).equals(ShadowToast.getTextOfLatestToast()); i++)
			idle();
		return ShadowToast.getTextOfLatestToast();
	}

	// lets the worker thread's answer reach the main looper (at most 5 s in all)
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives the worker thread time to finish before the next idle.
		Thread.sleep(20);
	}

	private static void put(String title, String formular, String... vars) throws Exception {
		// The formula goes into the URL unencoded and the variables comma-joined, so the box
		// upload sends vars=a,b,c.
		URL url = new URL("http://www.formula-service.example/api/android/formular/upload.php?title="
				+ URLEncoder.encode(title) + "&comments=stored&formular=" + formular + "&vars=" + String.join(",", vars));
		assertEquals("3", withweb.uploadtoweb(url));
	}

	// what the server holds, read as the app reads it
	private static List<String> web(String what) throws Exception {
		// Paths are joined to the download base, as in "list.php" or
		// "download.php?title=Box+volume".
		return withweb.getformularfromweb(new URL("http://formulas.example/api/android/formular/" + what));
	}

	private String string(int id) {
		return app.getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListAdapter adapter, int i) {
		// Each row's view is itself the TextView; no parent is passed.
		return ((TextView) adapter.getView(i, null, null)).getText().toString();
	}
}
