/*
 * Activity that shows one stored formula, collects a value for each variable and evaluates the
 * substituted expression in a local HTML page through JavaScript. onCreate parses the file named
 * by the "keywords" extra into a list of title, formula and variable descriptions. It shows the
 * first two and fills a list view with one input row per description. The calculate menu item
 * replaces x0, x1 and so on with the entered values and calls showthis in the page. The page
 * answers through the jse bridge, whose tryeval posts the result to the UI thread. Other menu
 * items open editing, uploading or the share dialog, each with the same file name.
 */
package com.cytato.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("SetJavaScriptEnabled")
public class calculation extends Activity {
	private WebView wv;
	private String keywords,finalformular;
	List<String> dataList = new ArrayList<String>();
	HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
	private ListView myList;
	private Object [] formularArr;
	private TextView tv_formular,tv_formular_title,tv_result;
	private String share_title="",share_content="",share_var="";
	
	//handler
	private Handler h = new Handler();
	
	public void HideKeyboard() {  
		InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	}  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.calculation);
		wv=(WebView)findViewById(R.id.wv);
		
		WebSettings websetting=wv.getSettings();
		websetting.setJavaScriptEnabled(true);
		websetting.setJavaScriptCanOpenWindowsAutomatically(true);
		JavaScriptExtionsions JSE=new JavaScriptExtionsions();
		wv.addJavascriptInterface(JSE, "jse");
		// getresult later calls showthis in this page, so the page must have loaded and defined
		// that function before a calculation runs.
		wv.loadUrl("file:///android_asset/tryeval.html");
		
		tv_formular=(TextView)findViewById(R.id.tv_formular);
		tv_formular_title=(TextView)findViewById(R.id.tv_formular_title);
		
		// The "keywords" extra is required, and the parsed list must hold at least a title and a
		// formula, because entries 0 and 1 are read directly below.
		keywords=getIntent().getExtras().getString("keywords");		
		formularArr=getformular(keywords).toArray();
		int fln=formularArr.length;
	    final String title=formularArr[0].toString();
	    setTitle(title);
	    String cn=getString(R.string.cacu_name);
	    tv_formular_title.setText(title+cn+":");
	    
	    //通过全局变量传递给构造方法，分享实现
	    share_title=title;
	    share_content=formularArr[1].toString();
	    
	    tv_formular.setText(share_content);  
	    	    
	    Adapter adapter = new Adapter(calculation.this);
		myList = (ListView) findViewById(R.id.lv_xlist);
		myList.setAdapter(adapter);
		    
		// Entries from index 2 on are variable descriptions. With five entries, three rows are
		// added and share_var becomes "x0=…,x1=…,x2=…," with a trailing comma.
		for (int i = 0; i < fln-2; i++) { 
			share_var+="x"+i+"="+formularArr[i+2]+",";//给ShareDialog传递公式参数
			dataList.add(formularArr[i+2].toString());
	    }
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_calculate, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The same bundle carries the file name to both the edit and upload activities.
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("keywords", keywords);
		intent.putExtras(bundle);
		switch (item.getItemId()){
		// 计算
		case R.id.menu_calculate:
			getcontent();
			break;
		// 编辑
		case R.id.menu_edit:			
			intent.setClass(calculation.this, edit.class);
			startActivity(intent);
			break;
		// 上传
		case R.id.menu_upload:
			intent.setClass(calculation.this, upload.class);
			startActivity(intent);
			break;
		// 分享
		case R.id.menu_share:
			ShareDialog shareDialog=new ShareDialog(this);
			// The shared text is the formula, a fixed separator, then the variable list built in
			// onCreate.
			shareDialog.dialogShow(share_title,share_content+"，其中："+share_var);
			break;	
		default:
			break;
		}
		return true;
	}

	/**
	 * Reads only the rows the list currently has as child views and counts the non-empty fields in
	 * isempty. The formula is evaluated only when that count equals the number of variables.
	 */
	public void getcontent() {
		int count=myList.getChildCount();
		int plus=0,isempty=0;
		int fln=formularArr.length;
		
		finalformular=formularArr[1].toString();
		for (int i = 0; i < count; i++){
			//要返回的项总布局
			LinearLayout layout = (LinearLayout) myList.getChildAt(i);
			//获取总布局中子控件的数量
			int c = layout.getChildCount();						
			//遍历，获取自己想要的控件		
			for (int j = 0; j < c; j++){
				View view = layout.getChildAt(j);
				if(view instanceof EditText){
					String str=((EditText) view).getText().toString().trim();
					if(str.equalsIgnoreCase("")){ 
						Toast.makeText(getApplication(), R.string.warn_var_emptynumber, Toast.LENGTH_LONG).show();
						// This break leaves only the inner loop, so later rows are still read, but
						// the count then falls short and nothing is evaluated.
						break;
					}else{  
						++isempty;
						// Every occurrence of "x"+plus is replaced, and plus counts filled fields
						// rather than row positions. With formula "x0*x1" and inputs 3 and 4, the
						// text becomes "3*4".
						finalformular=finalformular.replace("x"+plus, str);
						++plus;
					}
				} 
			} 
		}
		// For two variables with both fields filled, isempty is 2, which equals fln-2, so the
		// result is computed.
		if(isempty==fln-2){
			System.out.println("result=====>"+finalformular);
			getresult(finalformular);
		}
	}
	
	private void getresult(String finalformular) {
		// The substituted text is written as JavaScript code inside the call, so "3*4" becomes
		// showthis(3*4) and the page receives the computed value.
		wv.loadUrl("javascript:showthis("+finalformular.trim()+");");
	}
	

	/**
	 * Each matched element's text is appended in document order, which gives the title, formula
	 * and descriptions that onCreate indexes by position.
	 */
	public List<String>getformular(String keywords){ 
         String sXml=readFileData(keywords);  
         final ByteArrayInputStream stream = new ByteArrayInputStream(  
                 sXml.getBytes());  
         List<String> formular = new ArrayList<String>();   
         try {  
             XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
             factory.setNamespaceAware(true);  
             XmlPullParser xrp = factory.newPullParser();  
             xrp.setInput(stream, "utf-8");  
             for(int evtType=xrp.getEventType();evtType!=XmlPullParser.END_DOCUMENT;evtType = xrp.next()){    
                switch(evtType){  
                          case XmlPullParser.START_TAG://标签开始  
                                   String tag=xrp.getName();
                                   if (tag.equalsIgnoreCase("title")){
                                	   formular.add(xrp.nextText());
                                   }
                                   else if (tag.equalsIgnoreCase("formular")){
                                	   formular.add(xrp.nextText());
                                   }else if (tag.equalsIgnoreCase("x0")){
                                	   formular.add(xrp.nextText());
                                   }else if (tag.equalsIgnoreCase("x1")){
                                	   formular.add(xrp.nextText());
                                   }else if (tag.equalsIgnoreCase("x2")){
                                	   formular.add(xrp.nextText());
                                   }else if (tag.equalsIgnoreCase("x3")){
                                	   formular.add(xrp.nextText());
                                   }
                                   break;  
                          case XmlPullParser.END_TAG://标签结束  
                                   break;  
                }  
           }
       }catch(XmlPullParserException e){  
           e.printStackTrace();  
       }catch(IOException e){  
           e.printStackTrace();  
       }          
        return formular;     
}//end method
	 
	/**
	 * Reads the whole private file in one call sized by available(), returning the empty string on
	 * any exception.
	 */
	public String readFileData(String fileName){  
           String res="";  
          try{  
                FileInputStream fin = openFileInput(fileName);  
                Log.v("fileName=", fileName);
                int length = fin.available();  
                byte [] buffer = new byte[length];   
                 fin.read(buffer);      
                 res = EncodingUtils.getString(buffer, "UTF-8");
                 fin.close();     
         }  
          catch(Exception e){  
                 e.printStackTrace();  
         }  
          return res;    
    }

	// 创建自己的适配器
	class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public Adapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {				
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
           	String str=dataList.get(position);
			// A fresh row is inflated on every call, so a field's typed text survives scrolling
			// only through hashMap.
			View view = mInflater.inflate(R.layout.cacux, null);//自定义的布局
			// 得到最上面的EditText
			EditText editText = (EditText) view.findViewById(R.id.et_cacuX);
			// A phone-class input type brings up a numeric keypad.
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			// 显示变量名及其说明
			TextView textView = (TextView) view.findViewById(R.id.tv_cacuX);
			// Labels the row with its variable name and description, e.g. "x0 = width".
			textView.setText("x"+position+" = "+str);
			
			editText.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Typed text is kept by row position. Because this listener is attached before
					// the restore below, that setText also fires it and writes back the same
					// value.
					hashMap.put(position, s.toString());
				}
				
			});
			if(hashMap.get(position)!=null){ 
				editText.setText(hashMap.get(position)); 
			} 			
			return view;
		}
	}

	
	final class JavaScriptExtionsions {
		public String text;
		@JavascriptInterface
		   public void tryeval(final String text) {
		          h.post(new Runnable() {
		               @Override
		              public void run() {
		                      tv_result = (TextView) findViewById(R.id.tv_result);
		                      String cr=getString(R.string.cacu_result_name);
		                      tv_result.setText(cr+text);
		                      //隐藏键盘
		                      HideKeyboard();
		                     // The result text always starts with the cr label, so this check
		                     // passes only when both the label and the returned text are empty.
		                     if(tv_result.getText().toString().equalsIgnoreCase("")){
			                      
		                  	Toast.makeText(getApplication(), R.string.cacu_result_empty, Toast.LENGTH_LONG).show();
		                     }
		                      
		               }
		           });
		   }
	}
}
