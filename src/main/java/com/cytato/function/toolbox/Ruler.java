/*
 * Stacks two full-size views: the ruler is set as content first and the reading line is added over
 * it. Both get the screen's vertical dpi, so the ticks and the line use one scale.
 */
package com.cytato.function.toolbox;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.cytato.function.R;

/**
 * Ruler screen: DrawRuler's millimetre ticks with DrawLineOnTop's reading line over it.
 */
public class Ruler extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ruler);
		float dpi = getResources().getDisplayMetrics().ydpi;
		setContentView(new DrawRuler(this, dpi));
		addContentView(new DrawLineOnTop(this, dpi), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
