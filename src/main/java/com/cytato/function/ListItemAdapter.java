/*
 * Supplies a list view with one row per icon. Each row is a white text view whose label is the
 * entry at the same position in a string-array resource and whose left drawable is the matching
 * icon.
 */
package com.cytato.function;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListItemAdapter extends BaseAdapter{

	private Context context;
	private int[] imgIds;
	private int arrayId;
	 /**
	  * imgIds and arrayId are parallel: row i shows imgIds[i] beside entry i of the array
	  * resource, so the array needs at least imgIds.length entries.
	  */
	 public ListItemAdapter(Context context, int[] imgIds, int arrayId) {
         super();
         this.context = context;
         this.imgIds = imgIds;
         this.arrayId = arrayId;
     }
	 @Override
	 public int getCount() {
         // The icon array alone decides the row count.
         return imgIds.length;
     }
	 @Override
	public Object getItem(int position) {
         // No item object or stable id is offered, so callers must work from the position.
         return null;
     }
	 @Override
	 public long getItemId(int position) {
		     return 0;
     }
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) {
		 
         // A new TextView is built on every call and convertView is not reused. The string array
         // is also read again for each row.
         TextView tv = new TextView(context);
         String text = context.getResources().getStringArray(arrayId)[position];
         tv.setText(text);
         tv.setTextSize(18);
         //设置布局参数
         AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    		AbsListView.LayoutParams.WRAP_CONTENT);
         tv.setLayoutParams(lp);
         //设置文字垂直居中
         tv.setGravity(Gravity.CENTER_VERTICAL);
         //设置最小高度
         tv.setMinHeight(65); 
         //设置文字颜色
         tv.setTextColor(Color.WHITE);
         // 设置文字的drawableLeft
         tv.setCompoundDrawablesWithIntrinsicBounds(imgIds[position], 0, 0, 0);
         //设置文字距离左边屏幕的距离
         tv.setPadding(15, 0,15, 0);
         //设置图片资源和文字的距离
         tv.setCompoundDrawablePadding(15);
         return tv;
     }
	
	 
}
