package com.cytato.function.tools;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Utils {
	protected static final String TAG = "Utils";
	Context context;
	public Utils(Context context){
		this.context = context;
	}
	
	public void DisplayToast(String str){
		Toast toast = Toast.makeText(this.context, str, Toast.LENGTH_LONG);  
		// Shown near the top, 220 px down, for the long duration.
		toast.setGravity(Gravity.TOP, 0, 220);
		toast.show();
	}
	public void DisplayBigMiddleToast(String str){
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);  
		toast.setGravity(Gravity.CENTER, 0, 0);  
		// The custom TextView replaces the default toast layout to show large green text.
		TextView mView = new TextView(context);
		mView.setTextColor(Color.GREEN);
		mView.setTextSize(36);
		mView.setText(str);
		toast.setView(mView);
		toast.show();
	}
	/**
	 * The preview size the camera offers that is nearest to w x h; the camera refuses any other.
	 */
	public static Camera.Size nearestPreviewSize(Camera.Parameters parameters, int w, int h) {
		Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
		for (Camera.Size s : parameters.getSupportedPreviewSizes())
			if (Math.abs(s.width - w) + Math.abs(s.height - h) < Math.abs(size.width - w) + Math.abs(size.height - h))
				size = s;
		return size;
	}
	/**
	 * 将 unix 时间转换为日期格式
	 */
	public static String transform(long time){
		// Each call builds its own formatter because SimpleDateFormat instances are not safe to
		// share across threads.
		SimpleDateFormat simple = new SimpleDateFormat( "HH:mm:ss Z");
		Calendar nowCal = Calendar.getInstance();
		TimeZone localZone = nowCal.getTimeZone();
		simple.setTimeZone(localZone);
		return simple.format(time);
	}
	/**
	 * @param time 如果是负值则代表 1970 年 1 月 1 号前的时间
	 */
	public static String transferToDate(long time){
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar nowCal = Calendar.getInstance();
		TimeZone localZone = nowCal.getTimeZone();
		simple.setTimeZone(localZone);
		return  simple.format(time);
	}
	/**
	 * @param time 如果是负值则代表 1970 年 1 月 1 号前的时间
	 */
	public static String transferToSecond(long time){
		// A duration, so formatted in UTC: 61234 ms gives "01:01:234" in every zone.
		SimpleDateFormat simple = new SimpleDateFormat("mm:ss:SSS");
		simple.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simple.format(time);
	}
	//--------通过 ID 获取代码中定义的字符串----------
	public String GetString(int StringID){
		// Throws Resources.NotFoundException for an unknown id.
		return context.getResources().getString(StringID);
	}
}
