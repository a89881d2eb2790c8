/*
 * Shows the tools as an icon list. A tap starts the tool screen at that position, and the one
 * entry past the tool classes starts a barcode scan by intent action, whose answer comes back
 * through onActivityResult and is passed on to BarcoderResult.
 */
package com.cytato.function.toolbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.cytato.function.ListItemAdapter;
import com.cytato.function.R;

/**
 * The tool list. The last item asks a barcode scanner app for a scan and shows its answer in
 * BarcoderResult.
 */
public class Toolbox extends SherlockListActivity {
	/**
	 * A list position indexes TOOLS and ICONS alike, so the two must stay in the same order.
	 */
	private static final Class<?>[] TOOLS = { Compass.class, Angle.class, Ruler.class,
			Magnifier.class, FlashLight.class, GPS.class, Pulse.class, SPL.class, CountDown.class,
			BlueTooth.class };
	/**
	 * One entry longer than TOOLS: index 10, the barcode icon, has no class and leads to the scan.
	 */
	private static final int[] ICONS = { R.drawable.ic_tool_compass, R.drawable.ic_tool_angle,
			R.drawable.ic_tool_ruler, R.drawable.ic_tool_magnifier, R.drawable.ic_tool_flashlight,
			R.drawable.ic_tool_gps, R.drawable.ic_tool_pulse, R.drawable.ic_tool_spl,
			R.drawable.ic_tool_countdown, R.drawable.ic_tool_bluetooth, R.drawable.ic_tool_barcode };
	private static final int SCAN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_cacul);
		setListAdapter(new ListItemAdapter(this, ICONS, R.array.tools));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position < TOOLS.length) {
			startActivity(new Intent(this, TOOLS[position]));
			return;
		}
		try {
			// When no installed app answers the action, ActivityNotFoundException is thrown and a
			// toast is shown instead.
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.barcode_no_scanner, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and other request codes are ignored; the format, the text and the scan
		// time in milliseconds are forwarded.
		if (requestCode == SCAN && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, BarcoderResult.class);
			intent.putExtra("type", data.getStringExtra("SCAN_RESULT_FORMAT"));
			intent.putExtra("content", data.getStringExtra("SCAN_RESULT"));
			intent.putExtra("time", System.currentTimeMillis());
			startActivity(intent);
		}
	}
}
