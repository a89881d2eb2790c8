/*
 * Lists the saved formula files each time the screen resumes, so formulas added, edited or
 * downloaded elsewhere appear on return. The files field keeps the raw names in list order, so a
 * tapped position maps straight to its file, whose encoded name is passed on as "keywords". The
 * menu opens the new-formula, search and tool screens.
 */
package com.cytato.function;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.toolbox.Toolbox;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Start screen: the saved formulas, by title; a tap opens calculation with that file.
 */
public class index extends SherlockListActivity {
	private List<String> files;

	@Override
	protected void onResume() {
		super.onResume();
		files = new ShortCallWidget().getFormularList(getFilesDir());
		ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
		for (String file : files) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The shown title is the decoded name without ".xml": "Circle+area.xml" shows as
			// "Circle area".
			map.put("Title", URLDecoder.decode(file).replace(".xml", ""));
			titles.add(map);
		}
		setListAdapter(new SimpleAdapter(this, titles, R.layout.formularlist,
				new String[] { "Title" }, new int[] { R.id.tv_formular }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, calculation.class);
		intent.putExtra("keywords", files.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.index, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			startActivity(new Intent(this, new_formular.class));
			break;
		case R.id.menu_search:
			startActivity(new Intent(this, search.class));
			break;
		case R.id.menu_cacul:
			startActivity(new Intent(this, Toolbox.class));
			break;
		}
		// Every selection is reported as handled, including ids not listed.
		return true;
	}
}
