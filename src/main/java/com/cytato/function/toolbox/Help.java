/*
 * Help screen that loads a bundled HTML page, Chinese when the language resource is "cn" and
 * English otherwise, with JavaScript enabled. After the first page load finishes, it calls the
 * page's help function with the static helpName, which the calling screen sets before starting
 * this activity. Its menu opens the add, search and toolbox screens.
 */
package com.cytato.function.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;
import com.cytato.function.new_formular;
import com.cytato.function.search;

public class Help extends SherlockListActivity {
	private String helphtml = "";
	private WebView wv;
	/**
	 * Set by CountDown and GPS before they start this activity.
	 */
	public static String helpName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolboxs_help);
		setTitle("help");

		String language = getResources().getString(R.string.language);

		wv = (WebView) findViewById(R.id.webView1);
		wv.getSettings().setJavaScriptEnabled(true);
		if (language.equalsIgnoreCase("cn"))
			helphtml = "file:///android_asset/help.html";
		else
			helphtml = "file:///android_asset/helpen.html";

		wv.loadUrl(helphtml);
		wv.setWebViewClient(new MyWebViewClient());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.index, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// One intent serves every menu item; unknown items start nothing.
		Intent intent = new Intent();

		switch (item.getItemId()) {
		case R.id.menu_add:
			intent.setClass(this, new_formular.class);
			startActivity(intent);
			break;

		case R.id.menu_search:
			intent.setClass(this, search.class);
			startActivity(intent);
			break;

		case R.id.menu_cacul:
			intent.setClass(this, Toolbox.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	class MyWebViewClient extends WebViewClient {
		/**
		 * Makes the section jump run only after the first finished load, not after later pages
		 * opened in the view.
		 */
		private boolean loaded = false;
		private static final String TAG = "HELP";

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// 加载出现错误时调用
		}

		/**
		 * Returning false lets the WebView load the link itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 在当前WebView中打开新的链接
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!loaded) {
				// 页面首次加载完成后跳到对应的帮助章节
				wv.loadUrl("javascript:help('" + helpName + "');");
				loaded = true;
				Log.i(TAG, "page loaded");
			}
		}
	}

}
