/*
 * Lets the user compose a formula with up to four variables (x0 from its own field, x1 to x3 from
 * list rows), checks it, and saves it as an XML file in private storage. The spinner is filled
 * from a resource XML whose texts come in name/note pairs, and choosing one inserts its note at
 * the cursor. Saving runs saveIt, getcontent and isformular for local checks. Then verifiedFormula
 * hands the formula, with every variable set to 1, to the WebView page. If the page calls
 * jse.tryeval before the one-second NO_RESULT fires, mHandler writes the file; otherwise a failure
 * toast is shown.
 */
package com.cytato.function;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class new_formular extends Activity {
	/**
	 * Variable names in order x0, x1, ...; rebuilt by saveIt, then read by isformular and by the
	 * HAS_RESULT save.
	 */
	private List<String> xs;
	boolean isCorrect = false;
	String result = "";
	private WebView wv;
	getfunction getfu;
	private Spinner spinner;
	EditText et_title, et_x0, et_formular;
	private ListView myList;
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;
	/**
	 * What codes for mHandler: CHECK_RESULT arms a one-second NO_RESULT timeout, HAS_RESULT saves
	 * the file, NO_RESULT reports that the check failed.
	 */
	private static final int NO_RESULT = 0;
	private static final int HAS_RESULT = 1;
	private static final int CHECK_RESULT = 2;
	int ErrorCode;
	/**
	 * Number of variable rows added beyond x0, kept between 0 and 3 by addVar and delVar.
	 */
	int x = 0;
	/** The file an edit started from; saving may replace it. Null for a new formula. */
	String oldName;
	/**
	 * Used by the JavaScript bridge to run code on the main thread.
	 */
	private Handler h = new Handler();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_formular);
		setTitle(R.string.menu_add);
		getfu = new getfunction();
		wv = (WebView) findViewById(R.id.wv_new);
		wv.getSettings().setJavaScriptEnabled(true);
		spinner = (Spinner) findViewById(R.id.sp_function);
		et_title = (EditText) findViewById(R.id.et_title);
		et_x0 = (EditText) findViewById(R.id.et_x0);
		et_formular = (EditText) findViewById(R.id.et_formular);

		listItem = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.newx,
				new String[] { "xtitle", "xname" },
				new int[] { R.id.tv_newX, R.id.et_newX });

		myList = (ListView) findViewById(R.id.lv_x);
		myList.setAdapter(listItemAdapter);

		JavaScriptExtionsions JSE = new JavaScriptExtionsions();
		wv.addJavascriptInterface(JSE, "jse");
		// verifiedFormula later runs showthis inside this page, and the page reports back through
		// the jse object added above.
		wv.loadUrl("file:///android_asset/tryeval.html");

		ArrayList<HashMap<String, Object>> functionItem = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, functionItem,
				R.layout.spinnerlist,
				new String[] { "fname", "fnote" },
				new int[] { R.id.tv_fname, R.id.tv_fnote });
		String fen = getString(R.string.function_en);
		XmlResourceParser xrp;
		Resources r = getResources();
		if (fen.equalsIgnoreCase("english")) {
			xrp = r.getXml(R.xml.enfunctions);
		} else {
			xrp = r.getXml(R.xml.functions);
		}
		// Texts come back as name, note, name, note..., so entry 2i is a name and 2i+1 its note;
		// with 5 texts only 2 rows are made and the last text is dropped.
		Object[] functions = getfu.getfunction(xrp).toArray();
		for (int i = 0; i < functions.length / 2; ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("fname", functions[i * 2].toString());
			map.put("fnote", functions[i * 2 + 1].toString());
			functionItem.add(map);
			adapter.notifyDataSetChanged();
		}

		CharSequence sp = getString(R.string.fxlist);
		spinner.setAdapter(adapter);
		spinner.setPrompt(sp);
		spinner.setSelection(0, true);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int position, long id) {
				// The selected item is the row's HashMap; its note (the snippet) is inserted.
				String sub = (String) ((HashMap<?, ?>) adapterView.getSelectedItem()).get("fnote");
				int index = et_formular.getSelectionStart();
				Editable edit = et_formular.getEditableText();
				// No selection (-1) or a cursor at the very end appends; otherwise the note goes
				// in at the cursor.
				if (index < 0 || index >= edit.length()) {
					edit.append(sub);
				} else {
					edit.insert(index, sub);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.var_add:
			addVar();
			break;
		case R.id.var_del:
			delVar();
			break;
		case R.id.formular_save:
			saveIt();
			break;
		}

		return true;
	}

	void addVar() {
		// Saved first because notifyDataSetChanged rebinds rows from listItem and would otherwise
		// wipe text typed into them.
		keepRows();
		// At most three extra rows, x1 to x3, since x0 has its own field.
		if (x < 3) {
			++x;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xtitle", "x" + x + ":");
			map.put("xname", "");
			listItem.add(map);
			listItemAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getApplication(), R.string.warn_var_num,
					Toast.LENGTH_LONG).show();
		}
	}

	private void delVar() {
		keepRows();
		int ln = listItemAdapter.getCount();
		if (ln > 0) {
			listItem.remove(ln - 1);
			listItemAdapter.notifyDataSetChanged();
			x--;
		}
	}

	/**
	 * Copies what was typed in the rows into listItem, from which notifyDataSetChanged rebinds them.
	 */
	private void keepRows() {
		// Only rows on screen have views, so child i maps to list position
		// getFirstVisiblePosition()+i; text in rows scrolled out of view is not copied.
		for (int i = 0; i < myList.getChildCount(); i++) {
			EditText et = (EditText) myList.getChildAt(i).findViewById(R.id.et_newX);
			listItem.get(myList.getFirstVisiblePosition() + i).put("xname", et.getText().toString());
		}
	}

	private void saveIt() {
		// The title is checked first, then x0; only when both are filled is xs started with x0 and
		// the rows read.
		if (et_title.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(getApplication(), R.string.warn_f_empty,
					Toast.LENGTH_LONG).show();
		} else if (et_x0.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(getApplication(), R.string.warn_var_empty,
					Toast.LENGTH_LONG).show();
		} else {

			xs = new ArrayList<String>();
			xs.add(et_x0.getText().toString());
			getcontent();

		}
	}

	public void getcontent() {
		LinearLayout layout;
		int count = myList.getChildCount();
		// Takes the first EditText of each visible row and skips empty ones, so a blank row leaves
		// xs one entry short.
		for (int i = 0; i < count; i++) {
			layout = (LinearLayout) myList.getChildAt(i);
			int c = layout.getChildCount();
			for (int j = 0; j < c; j++) {
				View view = layout.getChildAt(j);
				if (view instanceof EditText) {
					String str = ((EditText) view).getText().toString();
					if (!str.equalsIgnoreCase("")) {
						xs.add(str);
					}
					break;
				}

			}
		}

		if (et_formular.getText().toString().trim().equalsIgnoreCase("")) {
			Toast.makeText(getApplication(), R.string.warn_f_empty,
					Toast.LENGTH_LONG).show();
		} else if (xs.size() - x != 1) {
			Toast.makeText(getApplication(), R.string.warn_var_empty,
					Toast.LENGTH_LONG).show();
		} else {
			switch (isformular()) {
			case 1:
				Toast.makeText(getApplication(), R.string.warn_unuse_var,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getApplication(), R.string.warn_more_var,
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(getApplication(), R.string.warn_brackets,
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(getApplication(), R.string.warn_pow,
						Toast.LENGTH_LONG).show();
				break;
			default:
				// The file name is the URL-encoded title plus .xml, so the same title always maps
				// to the same file.
				String fn = URLEncoder.encode(et_title.getText().toString()
						+ ".xml");
				File dir = getApplication().getFilesDir();
				File f = new File(dir + "/" + fn);
				// An existing file blocks the save unless it is the one being edited.
				if (f.exists() && !fn.equals(oldName)) {
					Toast.makeText(getApplication(), R.string.warn_file_exit,
							Toast.LENGTH_LONG).show();
				} else {
					verifiedFormula();

				}
			}

		}
	}

	public void verifiedFormula() {
		// Each of x0 to x3 becomes 1, so the page only has to evaluate a constant expression.
		String formular = et_formular.getText().toString().replace("x0", "1")
				.replace("x1", "1").replace("x2", "1").replace("x3", "1");
		// CHECK_RESULT is queued before the page runs the expression, so the timeout is armed
		// before a callback can be handled.
		mHandler.sendEmptyMessage(CHECK_RESULT);
		wv.loadUrl("javascript:showthis(" + formular.trim() + ");");
		
	}

	final class JavaScriptExtionsions {
		public JavaScriptExtionsions() {
		}

		public String text;

		@JavascriptInterface
		public void tryeval(String text) {
			h.post(new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(HAS_RESULT);
				}
			});
		}
	}

	//验证公式中的未知数是否匹配用户输入的未知数
	public int isformular() {
		// Returns 0 if all checks pass, else the first failure: 1 a declared variable is missing
		// from the formula, 2 the formula uses x(n) for some n from xs.size() to 8, 3 the counts
		// of ( and ) differ, 4 a ^ is present. The result is also kept in ErrorCode. With xs = [a,
		// b], x0+x1 gives 0, x0*2 gives 1 and x0+x1+x2 gives 2.
		int xsln = xs.size();
		String formular = et_formular.getText().toString();
		int fln = formular.length();
		String xstr;
		int brackets = 0;
		//验证xi与公式中的未知数是否相匹配
		for (int i = 0; i < xsln; i++) {
			xstr = "x" + i;
			if (formular.indexOf(xstr) < 0) {
				return ErrorCode = 1;
			}
			ErrorCode = 0;
		}
		for (int i = xsln; i < 9; i++) {
			xstr = "x" + i;
			if (formular.indexOf(xstr) >= 0) {
				return ErrorCode = 2;
			}
			ErrorCode = 0;
		}
		//累积是否匹配括号
		for (int i = 0; i < fln; i++) {
			// Only the totals are compared, so a)(b passes with brackets back at 0.
			if (formular.substring(i, i + 1).equalsIgnoreCase("(")) {
				brackets++;
			}
			if (formular.substring(i, i + 1).equalsIgnoreCase(")")) {
				brackets--;
			}
		}
		if (!(brackets == 0)) {
			return ErrorCode = 3;
		}
		ErrorCode = 0;
		//验证是否有乘方运算，有则退回给用户修改
		for (int i = 0; i < fln; i++) {
			if (formular.substring(i, i + 1).equalsIgnoreCase("^")) {
				return ErrorCode = 4;
			}
			ErrorCode = 0;
		}
		return ErrorCode;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message _msg) {
			switch (_msg.what) {
			case NO_RESULT:
				mHandler.removeMessages(HAS_RESULT);
				mHandler.removeMessages(CHECK_RESULT);
				Toast.makeText(getApplication(), R.string.warn_file_saveno,
						Toast.LENGTH_LONG).show();
				break;
			case HAS_RESULT:
				// Removing the pending NO_RESULT cancels the one-second timeout.
				mHandler.removeMessages(NO_RESULT);
				mHandler.removeMessages(CHECK_RESULT);
				String fn = URLEncoder.encode(et_title.getText().toString()
						+ ".xml");
				if (!Write(fn, writeXml(et_title.getText().toString().trim(),
						et_formular.getText().toString().trim(), xs))) {
					Toast.makeText(getApplication(), R.string.warn_file_writeno,
							Toast.LENGTH_LONG).show();
					break;
				}
				// When an edit changed the title, the old file is deleted only after the new one
				// was written.
				if (oldName != null && !fn.equals(oldName)) {
					deleteFile(oldName);
				}
				// For a new formula oldName stays null, so saving again under the same title is
				// then refused by the file-exists check in getcontent.
				oldName = oldName == null ? null : fn;
				Toast.makeText(getApplication(), R.string.warn_file_saveok,
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(
						AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// Asks app widgets to refresh so they can pick up the saved formula.
				sendBroadcast(intent);
				break;
			case CHECK_RESULT:
				// If no HAS_RESULT arrives within 1000 ms, NO_RESULT reports the check as failed.
				sendMessageDelayed(obtainMessage(NO_RESULT), 1000);
				break;
			}
		}
	};

	//生成XMl
	static String writeXml(String title, String formular, List<String> xs) {
		// Produces a standalone UTF-8 document whose <function> holds <title>, <formular> and one
		// trimmed <x0>, <x1>, ... element per entry of xs; serializer errors surface as a
		// RuntimeException.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "function");
			serializer.startTag("", "title");
			serializer.text(title);
			serializer.endTag("", "title");
			serializer.startTag("", "formular");
			serializer.text(formular);
			serializer.endTag("", "formular");
			int xsln = xs.size();
			if (xsln > 0) {
				for (int i = 0; i < xsln; i++) {
					serializer.startTag("", "x" + i);
					serializer.text(xs.get(i).trim());
					serializer.endTag("", "x" + i);
				}

			}
			serializer.endTag("", "function");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes into the app's private files directory. Returns false on any I/O error; the caller
	 * reports it.
	 */
	public boolean Write(String path, String txt) {
		boolean b = false;
		OutputStream os = null;
		OutputStreamWriter osw = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			os = openFileOutput(path, MODE_PRIVATE);
			osw = new OutputStreamWriter(os);
			osw.write(txt);
			osw.close();
			os.close();
			b = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Closed again here so a failed write leaves no stream open.
			try {
				if (osw != null) osw.close();
			} catch (IOException e) {
			}
			try {
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
		return b;
	}
}
