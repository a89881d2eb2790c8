/*
 * Shows a list of formula titles fetched from a web service and, when a title is tapped, opens
 * download with it passed as "keywords". Fetching runs on a worker thread: searchStart starts
 * run(), which reads titles for the url field through withweb.getformularfromweb into formularArr
 * and then signals mHandler. The handler runs on the main thread, fills the list through
 * getformular and dismisses the progress dialog. On creation the full list is loaded, and
 * submitting a search query fetches again with the keyword.
 */
package com.cytato.function;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class search extends SherlockListActivity implements Runnable{

	private ListView lv_formular;
	private URL url;
	/**
	 * Written by the worker thread in run and read on the main thread in getformular after the
	 * message arrives.
	 */
	private Object[] formularArr = null;
	/**
	 * Replaced with an empty list before each fetch, so the list shows only the latest results.
	 */
	private ArrayList<HashMap<String, String>> formularArrList;
	protected ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		SearchFormula();
	}

	private void SearchFormula() {
		lv_formular = (ListView) findViewById(android.R.id.list);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.web_downloading));
		dialog.show();

		try {
			formularArrList = new ArrayList<HashMap<String, String>>();
			url = new URL(
					"http://formulas.example/api/android/formular/list.php");
			searchStart(url);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		public boolean onQueryTextChange(String newText) {
			        return true;
		}

		public boolean onQueryTextSubmit(String query) {
		
			if(query!=""){
				try {
					formularArrList  = new ArrayList<HashMap<String, String>>();
					// The keyword is URL-encoded as UTF-8 before it is appended to the query
					// string.
					url = new URL("http://formulas.example/api/android/formular/search.php?keyword=" + URLEncoder.encode(query, "utf8"));
					searchStart(url);
					Log.v("test", url.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			// Returning false leaves the submit to the SearchView's own default handling.
			return false;
		}
			};
		searchView.setOnQueryTextListener(queryTextListener);
		return true;
	}
	
	/**
	 * The worker thread reads the url field, not this argument, so the field must be set before the
	 * call.
	 */
	private void searchStart(URL url) throws MalformedURLException {

		Thread t = new Thread(this);
		t.start();
		
	}

	private Handler mHandler = new Handler() {
		// Runs on the main thread, which is needed to touch the ListView and the dialog.
		public void handleMessage(Message msg) {

			try {
				
					getformular(url);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			dialog.dismiss();
		}
	};
	
	public void run() {
		// Runs off the main thread so the network call does not block the UI.
		formularArr = withweb.getformularfromweb(url).toArray();
		mHandler.sendEmptyMessage(0);
	}


	public void getformular(URL url) throws MalformedURLException{
		
		// With no titles the list is emptied and the no-data toast is shown.
		int formularln = formularArr.length;
		for (int i = 0; i < formularln; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Title", formularArr[i].toString());
			formularArrList.add(map);
		}

		SimpleAdapter mSchedule = new SimpleAdapter(this,
				formularArrList,
				R.layout.formularlist,
				new String[] {"Title"},
				new int[] { R.id.tv_formular });
		mSchedule.notifyDataSetChanged();
		lv_formular.setAdapter(mSchedule);
		if (formularln == 0) {
			Toast.makeText(getApplicationContext(), R.string.no_data,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.download_OK,
					Toast.LENGTH_LONG).show();
		}
		
		lv_formular
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The position indexes formularArrList, which backs the adapter, so the
						// tapped row's title is passed.
						String keywords = formularArrList.get(position).get("Title");
						bundle.putString("keywords", keywords);
						intent.putExtras(bundle);
						intent.setClass(search.this, download.class);
						startActivity(intent);
					}

				});
		
	}
	
}
