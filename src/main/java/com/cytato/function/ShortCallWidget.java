/*
 * Home-screen widget provider that rebuilds its list of formula shortcuts on every broadcast it
 * receives. onReceive collects the names of all files under the app's files directory, searching
 * subfolders too. It adds one row per file, labelled with the URL-decoded name minus ".xml".
 * Tapping a row opens the calculation activity with that file name as the "keywords" extra. The
 * lifecycle callbacks only log and defer to the base class.
 */
package com.cytato.function;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ShortCallWidget extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) { //当广播来时，做出相应处理的代码
		File mfiles  = context.getFilesDir();//得到应用的文件目录
		
		List<String> file=getFormularList(mfiles);
		
        RemoteViews contentView;
        // This template intent is shared across rows; each pass overwrites its extras and then
        // copies it.
        Intent mintent = new Intent(context,calculation.class);//click on widget's formular to start new activity
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, ShortCallWidget.class);
        contentView = new RemoteViews(context.getPackageName(), R.layout.widget);
        
        // Clearing the container first keeps repeated broadcasts from stacking duplicate rows.
        contentView.removeAllViews(R.id.linear4sub);
		for (int i=0;i<file.size();i++){

		Bundle bundle = new Bundle();
		bundle.putString("keywords", file.get(i));
		mintent.putExtras(bundle);
		// PendingIntent equality ignores extras, so the distinct request code i is what keeps row
		// i's intent from being replaced by FLAG_CANCEL_CURRENT on the next pass.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, i, new Intent(mintent), PendingIntent.FLAG_CANCEL_CURRENT);//每行一份副本，各带自己的文件名
		
	    RemoteViews subcontent = new RemoteViews(context.getPackageName(),R.layout.widgetsub);
	    contentView.addView(R.id.linear4sub, subcontent);
	     
	    // The one-argument decode uses the default charset and turns '+' into a space, so
	    // "Circle+area.xml" is labelled "Circle area".
	    String txtTag = URLDecoder.decode(file.get(i)).replace(".xml","");
	    subcontent.setTextViewText(R.id.tv_sub, txtTag);
	    subcontent.setOnClickPendingIntent(R.id.tv_sub, pendingIntent);
	    widgetManager.updateAppWidget(componentName, subcontent);
	    widgetManager.updateAppWidget(componentName, contentView);
		}

	    // Pushes the full layout once more after the loop; with no files this shows the emptied
	    // container.
	    widgetManager.updateAppWidget(componentName, contentView);
	    file.clear();
	    
		super.onReceive(context, mintent);
	}
	
	@Override  
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {//定时更新
		System.out.println("update--->");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {//减少一个appwidget的时候，删除最后一个后会执行OnDisable
		System.out.println("Deleted");
		super.onDeleted(context, appWidgetIds);
	}
	@Override
	public void onEnabled(Context context) {// 增加一个widget会执行 OnEnable，切记
		System.out.println("OnEnable");
		super.onEnabled(context);
	}
	
	
	 @Override
	 public void onDisabled(Context context) {//删除最后一个的时候必执行一个ondisable，不会执行OnDelete(int[] appWidget)
	  System.out.println("onDisable");
	  super.onDisabled(context);
	  }
	 
	//用于递归获取指定文件夹下面的所有文件 
	private void getFileList(File path,List<String> fileList) { 
		  if(path.isDirectory())  //判断是否为文件夹
		  {   
		   File[] files=path.listFiles(); //获取文件夹下的所有文件或文件夹
		   if(files!=null)
		   {
		    for(int i=0;i<files.length;i++)
		    {  
		     getFileList(files[i],fileList); //递归调用
		    }
		   } 
		  } 
		  else 
		  { 
		   String filePath= path.getAbsolutePath(); 
		   // Takes the text after the last '/', e.g. ".../files/a.xml" gives "a.xml"; with no
		   // slash, lastIndexOf returns -1 and the whole path is kept.
		   String fileName=filePath.substring((filePath.lastIndexOf("/")+1));
		   
		    fileList.add(fileName);//添加文件名
		    
		  }
	 }
	
	public List<String> getFormularList(File path) { 
		List<String> fileList=new ArrayList<String>(); 
		getFileList(path,fileList); 
		
		return fileList; 
	}
}
