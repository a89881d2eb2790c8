/*
 * Builds a share chooser as an AlertDialog holding a list of three fixed entries: friend circle,
 * chat, and a system share sheet. The constructor inflates the dialog layout and wires the adapter
 * and click listener once. dialogShow stores the title and content, then shows the prebuilt view.
 * The click listener reads those stored fields, so dialogShow must run before any item is tapped,
 * and each later call replaces what gets shared. Positions 0 and 1 go to WebChat.share with flags
 * 0 and 1; position 2 opens an ACTION_SEND chooser.
 */
package com.cytato.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用AlertDialog显示分享列表，点击列表项后调用WebChat类的share方法分享到微信，
 * 或者调用系统分享。
 */

public class ShareDialog {

	private Context mContext;
	/**
	 * Row order matters: onItemClick switches on the position, so indexes 0, 1 and 2 must stay
	 * aligned with the share targets.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	private static final String DIALOG_ICON = "icon";
	private static final String DIALOG_TITLE = "title";
	private ListView listView;
	private View view;
	private String title,content;

	/**
	 * initData runs here, so the dialog view and its list exist before dialogShow is called.
	 */
	public ShareDialog(Context context) {
		this.mContext = context;
		initData();
	}

	/**
	 * 弹出分享dialog
	 */
	public void dialogShow(String share_title,String share_content) {
		
		this.title=share_title;
		this.content=share_content;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setView(view);
		alertDialog.setTitle("分享到");
		alertDialog.setIcon(R.drawable.ic_lanucher);
		alertDialog.show();
	}

	/**  
	* 初始化数据，如果要弹出来的dialog上ListView的布局文件有变化的话（比
	* 如自定义的ListView中需要显示图片跟文字），则只要改变HashMap中的内容就
	* 可以了。
	*/
	private void initData() {
		// Clearing an existing list lets initData run again without duplicating rows.
		if (mList == null) {
			mList = new ArrayList<HashMap<String, Object>>();
		} else {
			mList.clear();
		}
		

		HashMap<String, Object> circleMap = new HashMap<String, Object>();
		circleMap.put(DIALOG_ICON, R.drawable.share_friend);
		circleMap.put(DIALOG_TITLE, "分享到朋友圈");
		mList.add(circleMap);

		HashMap<String, Object> wechatMap = new HashMap<String, Object>();
		wechatMap.put(DIALOG_ICON, R.drawable.weixin_icon);
		wechatMap.put(DIALOG_TITLE, "分享到微信");
		mList.add(wechatMap);

		HashMap<String, Object> moreMap = new HashMap<String, Object>();
		moreMap.put(DIALOG_ICON, R.drawable.ic_lanucher);
		moreMap.put(DIALOG_TITLE, "更多分享");
		mList.add(moreMap);

		// With a null parent, the root layout parameters from the XML are not applied.
		view = LayoutInflater.from(mContext)
				.inflate(R.layout.dialog_list, null);
		listView = (ListView) view.findViewById(R.id.dialog_listview);
		DialogListViewAdapter adapter = new DialogListViewAdapter();
		listView.setAdapter(adapter);
		// Field initializers run before the constructor body, so mItemClickListener is already
		// assigned when initData attaches it here.
		listView.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * ListView中每个Item的点击监听
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// 动态切换分享按钮事件
			switch (pos) {
			case 0:// 分享到微信朋友圈
				// Flag 0 makes WebChat.share pick the timeline scene.
				WebChat.share(mContext,0,title,content);
				System.out.println("u clicked 0");
				break;
			case 1:// 分享到微信
				// Any non-zero flag makes WebChat.share pick a chat session.
				WebChat.share(mContext,1,title,content);
				System.out.println("u clicked 1");
				break;
			case 2:// 更多分享
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*"); //确定分享的内容格式：图片格式
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// The text is the title, a fixed label, then the content; title "Area" with
				// content "x0*x1" gives "Area的计算公式：x0*x1".
				intent.putExtra(Intent.EXTRA_TEXT, title+"的计算公式："+content);
				// NEW_TASK lets the chooser start even when mContext is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(Intent.createChooser(intent, "更多分享"));
				break;
			default:
				break;
			}
		}
	};

	// 内部类实现listView适配器
	class DialogListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewItemHolder holder = null;
			// Rows are reused through the holder stored in the view's tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_items, null);
				holder = new ListViewItemHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.textView = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ListViewItemHolder) convertView.getTag();
			}

			HashMap<String, Object> map = mList.get(position);
			// The icon is stored boxed as an Integer and unboxed here.
			int iconId = (Integer) map.get(DIALOG_ICON);
			String title = (String) map.get(DIALOG_TITLE);
			holder.imageView.setImageResource(iconId);
			holder.textView.setText(title);

			return convertView;
		}

	}

	// 内部类 ListView容器
	class ListViewItemHolder {
		ImageView imageView;
		TextView textView;
	}
}
