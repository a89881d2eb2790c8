/*
 * Downloads in three steps: onCreate shows a progress dialog and starts run() on a new thread,
 * run() fetches the formula as a list of strings and posts an empty message, and mHandler,
 * handling it on the UI thread, dismisses the dialog and calls showAndSave(). formularArr is the
 * only state the two threads share; it starts empty, so a failed fetch reaches showAndSave() as an
 * empty array. showAndSave() fills the upload layout with the comment field disabled and writes
 * the formula file unless one with that name is already saved.
 */
package com.cytato.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches the formula titled "keywords" from the web on a worker thread, shows it and saves it
 * as a local formula file, as new_formular does.
 */
public class download extends Activity implements Runnable {
	private String keywords;
	private Object[] formularArr = new Object[0];
	protected ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		keywords = getIntent().getExtras().getString("keywords");
		setTitle(keywords);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.web_downloading));
		dialog.show();
		new Thread(this).start();
	}

	public void run() {
		try {
			URL url = new URL("http://formulas.example/api/android/formular/download.php?title="
					+ URLEncoder.encode(keywords, "utf8"));
			formularArr = withweb.getformularfromweb(url).toArray();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Sent whether or not the fetch worked, so the dialog is always dismissed.
		mHandler.sendEmptyMessage(0);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			showAndSave();
		}
	};

	// title, formular, comments, wrong, then x0..x3
	private void showAndSave() {
		// Needs the four fixed entries plus at least one variable.
		if (formularArr.length < 5) {
			Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
			return;
		}
		String title = formularArr[0].toString();
		String formular = formularArr[1].toString();
		((TextView) findViewById(R.id.tv_formular_upload_title))
				.setText("[" + title + getString(R.string.cacu_name) + "]:");
		((TextView) findViewById(R.id.tv_formular_upload)).setText(formular);
		EditText comments = (EditText) findViewById(R.id.et_upload);
		comments.setText(formularArr[2].toString());
		comments.setEnabled(false);
		List<String> xs = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// Variables start at index 4, so entry 5, say "height", is listed as "x1 = height"; entry
		// 3 is neither shown nor saved.
		for (int i = 4; i < formularArr.length; i++) {
			xs.add(formularArr[i].toString());
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xtitle", "x" + (i - 4) + " = " + formularArr[i]);
			listItem.add(map);
		}
		((ListView) findViewById(R.id.lv_xlist_upload)).setAdapter(new SimpleAdapter(this,
				listItem, R.layout.uploadx, new String[] { "xtitle" },
				new int[] { R.id.tv_uploadX }));

		// The title is URL-encoded into the file name, so "Circle area" gives "Circle+area.xml",
		// the name index decodes back to the title.
		String fn = URLEncoder.encode(title + ".xml");
		// An existing file is never overwritten: the user gets a warning and nothing is broadcast.
		if (new File(getFilesDir(), fn).exists()) {
			Toast.makeText(getApplicationContext(), R.string.warn_file_exit, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			OutputStreamWriter osw = new OutputStreamWriter(openFileOutput(fn, MODE_PRIVATE));
			osw.write(new_formular.writeXml(title, formular, xs));
			osw.close();
		} catch (Exception e) {
			// A write failure ends here, with no success toast and no widget update.
			e.printStackTrace();
			return;
		}
		Toast.makeText(getApplicationContext(), R.string.download_OK, Toast.LENGTH_LONG).show();
		// Asks the home-screen widget to refresh so that it lists the new file.
		sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
	}
}
