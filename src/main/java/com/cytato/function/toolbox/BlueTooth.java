/*
 * Sends text commands over a Bluetooth connection held by a shared static BlueTooth_Service.
 * onCreate builds the views and starts a 50 ms loop that copies the static NOTICE string into
 * tv_notice. It then opens the service in a background task, fills a grid of 36 key buttons and
 * offers the paired devices in a dialog. Picking a device or typing a valid MAC sets the static
 * address and reconnects. The seek bar sends L plus its value, each key sends K plus its label,
 * and the first grid bind adds a BlueToothController view.
 */
package com.cytato.function.toolbox;

import Server.BlueToothController;
import Server.BlueTooth_Service;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cytato.function.R;
import com.cytato.function.tools.EditTextDialog;
import com.cytato.function.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BlueTooth extends SherlockActivity implements Runnable {
	private static final String TAG = "BT";
	/**
	 * Lifecycle methods check this before each service call. While it is false, PrePareBTService
	 * builds a new BlueTooth_Service every time it runs.
	 */
	public static boolean BlueToothReady = false;// 蓝牙硬件是否准备完毕
	private Context context;
	private EditTextDialog dlg;
	private Utils utils;
	private List<String> btDeviceList = new ArrayList<String>();

	private TextView tv_notice, tv_seekbar;
	private SeekBar sb_num;

	private GridView gridview;
	private TextView myText;

	/**
	 * Static message that the refresh loop shows in tv_notice. FindBTDevices overwrites it when
	 * there is no adapter or no paired device.
	 */
	public static String NOTICE = "test";
	public static BlueTooth_Service btService;
	/**
	 * Standard Bluetooth Serial Port Profile UUID, used for every connection attempt.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Static, so the chosen MAC outlives this activity instance. It stays empty until a device is
	 * picked or typed.
	 */
	private static String address = "";

	/**
	 * Labels of the 36 grid buttons. A button's position indexes this array, so position 10 sends
	 * KA.
	 */
	private String[] keyArrayStrings = new String[] { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	/**
	 * Lets PrePareController run only once, even though getView runs for every bound button.
	 */
	private boolean btnLoadCompelete = false;

	private SeekBar.OnSeekBarChangeListener sb_listener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			tv_seekbar.setText("L" + progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only the released value is sent, for example L512. Intermediate positions just
			// update the label.
			btService.sendCmd("L" + seekBar.getProgress());
		}
	};

	private View.OnClickListener text_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// checkBluetoothAddress accepts only the colon-separated uppercase form, so lowercase
			// input shows the error toast.
			if (dlg.showDialog() == 1) {
				if (BluetoothAdapter.checkBluetoothAddress(dlg.getResult())) {
					address = dlg.getResult();
					myText.setText(address);
					// Any previous connection is closed before one is opened to the new address.
					btService.BTConnectClose();
					btService.BTConnectOpen(address, MY_UUID);
				} else {
					utils.DisplayToast(getResources().getString(
							R.string.bt_mac_wrong));
				}
			}
		}
	};

	/**
	 * Runs on the main thread in a later message than the getView that posted it, so the
	 * controller is added after that bind has returned.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!btnLoadCompelete) {
				btnLoadCompelete = true;
				PrePareController();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示主页面布局
		setContentView(R.layout.toolboxs_bluetooth);

		this.context = this;
		setTitle(R.string.bluetooth_remoter);
		// 实例化
		utils = new Utils(this);

		String macTitle = getResources().getString(R.string.bt_mac_address);
		dlg = new EditTextDialog(this, macTitle, true);

		sb_num = (SeekBar) findViewById(R.id.sb_num);
		// Progress spans 0 to 1023.
		sb_num.setMax(1023);
		sb_num.setOnSeekBarChangeListener(sb_listener);

		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_notice.setTextColor(Color.RED);

		tv_seekbar = (TextView) findViewById(R.id.tv_seekbar);
		tv_seekbar.setTextColor(Color.GREEN);

		myText = (TextView) findViewById(R.id.myText);
		myText.setTextColor(Color.GREEN);
		myText.setOnClickListener(text_listener);
		
		gridview = (GridView) findViewById(R.id.gridView1);	

		// 启动每50毫秒刷新提示文字的循环
		Thread thread = new Thread(this);
		// run() is invoked directly on the main thread rather than on a new thread. It only posts
		// itself to mHandler, which starts the refresh loop.
		thread.run();

		// PrePareBTService runs before FindBTDevices, so this first attempt uses whatever the
		// static address already holds. Choosing a device repeats it.
		PrePareBTService();
		PrePareBtnGroup();
		FindBTDevices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 创建Menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_help:
			ShowHelp();
			break;
		default:
			break;
		}

		return true;
	}

	private void ShowHelp() {
		Intent intent = new Intent();
		// Help reads which page to show from this static field, so it is set before the activity
		// starts.
		Help.helpName = "bluetooth";
		intent.setClass(this, Help.class);
		startActivity(intent);
	}

	private void FindBTDevices() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			// Device support Bluetooth
			if (!btAdapter.isEnabled()) {
				// 本机蓝牙未打开,开启蓝牙
				Intent enableBTIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBTIntent);
			}
			/**
			 * search for paired devices
			 */
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				// There are paired devices. Get the MAC address of
				// each paired device.
				for (BluetoothDevice device : pairedDevices) {
					// ShowDeviceList copies this list into the dialog in the same order, so a
					// dialog index maps back to it.
					btDeviceList.add(device.getAddress());
				}
				ShowDeviceList();
			} else {
				NOTICE = utils.GetString(R.string.bt_no_paired_device);
			}
		} else {
			// Device does not support Bluetooth
			NOTICE = utils.GetString(R.string.bt_no_device);
		}
	}

	private void ShowDeviceList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bt_dialog_title);
		final CharSequence[] items = new CharSequence[btDeviceList.size()];
		for (int i = 0; i < btDeviceList.size(); i++) {
			items[i] = btDeviceList.get(i);
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The clicked index maps back to btDeviceList because the items were copied from
				// it in order.
				address = btDeviceList.get(item);
				myText.setText(address);
				PrePareBTService();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void PrePareBTService() {
		// Runs service setup and connection off the main thread. Failures are printed and
		// otherwise ignored, and onPostExecute does nothing.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (!BlueToothReady) {
						btService = new BlueTooth_Service(context);
					}
					btService.BTConnectOpen(address, MY_UUID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(final String msg) {
			}
		}.execute(new Void[] { null, null, null });
	}

	private void PrePareBtnGroup(){
		ArrayList<HashMap<String, Object>> btnItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < keyArrayStrings.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", keyArrayStrings[i]);
			btnItem.add(map);
		}
		// One map per key holds its label under ItemText, which is bound to the button1 view of
		// each grid cell.
		BtnGroupAdapter btnGroupAdapter = new BtnGroupAdapter(this, btnItem,
				R.layout.toolboxs_bluetooth_btngroup, new String[] { "ItemText" },
				new int[] { R.id.button1 });
		gridview.setAdapter(btnGroupAdapter);
	}
	
	protected void PrePareController() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_controller);
		// The size is read when the handler runs, after the grid's first bind, and is passed to
		// the controller.
		int w = layout.getWidth();
		int h = layout.getHeight();
		BlueToothController controller = new BlueToothController(this, w, h);
		layout.addView(controller);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (BlueToothReady) {
			btService.BTConnectOpen(address, MY_UUID);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (BlueToothReady) {
			btService.BTConnectClose();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (BlueToothReady) {
			btService.BTConnectClose();
		}
		// Removes the pending self-post, ending the 50 ms refresh loop. Without it, run would keep
		// rescheduling after the activity is gone.
		mHandler.removeCallbacks(this);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tv_notice.setText(NOTICE);
		}
	};

	public void run() {
		// Reschedules itself every time, so tv_notice keeps tracking the static NOTICE until
		// onDestroy removes it.
		mHandler.postDelayed(this, 50);// 间隔50毫秒
		// A NOTICE change therefore appears in tv_notice within about 50 ms.
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Adapter for the key grid. Each cell is a button that shows its ItemText value and sends its
	 * key on click.
	 */
	public class BtnGroupAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private buttonViewHolder holder;
		private String[] keyString;
		private int[] valueViewID;
		private ArrayList<HashMap<String, Object>> mAppList;

		public BtnGroupAdapter(Context c, ArrayList<HashMap<String, Object>> btnItem, int resource,
				String[] from, int[] to) {
			// The list is kept by reference while from and to are copied. Only the first view id
			// is used, to find the button.
			mAppList=btnItem;
			mContext = c;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			keyString = new String[from.length];
			valueViewID = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, valueViewID, 0, to.length);
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Every bind pokes the handler, but only the first has an effect because of
			// btnLoadCompelete.
			handler.sendEmptyMessage(0);
			if (convertView != null) {
				// A recycled cell reuses the holder stored in its view tag.
				holder = (buttonViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.toolboxs_bluetooth_btngroup,
						null);
				holder = new buttonViewHolder();
				holder.btn_Note = (Button) convertView.findViewById(valueViewID[0]);
				convertView.setTag(holder);
			}

			HashMap<String, Object> appInfo = mAppList.get(position);
			if (appInfo != null) {							
				holder.btn_Note.setText(mAppList.get(position).get("ItemText").toString());
				// A fresh listener carries this position, so a recycled button sends the key of
				// its new cell.
				holder.btn_Note.setOnClickListener(new btnGroupListener(position));				
			}

			return convertView;
		}
		
		class btnGroupListener implements View.OnClickListener{
			private int position;
			btnGroupListener (int pos){
				position = pos;
			}
			@Override
			public void onClick(View view) {
				String key = keyArrayStrings[position];
				// Sends, for example, K7 and shows the same text as a large toast.
				btService.sendCmd("K" + key);
				utils.DisplayBigMiddleToast("K" + key);
			}
		}

		private class buttonViewHolder {
			Button btn_Note;
		}
	}
}
