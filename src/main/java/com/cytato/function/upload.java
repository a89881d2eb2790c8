/*
 * Shows a formula that was stored in an app-private XML file named by the "keywords" extra, and
 * uploads it with a user comment. onCreate parses the file through readFileData and getformular,
 * then shows the title, the formula and one row per variable. The menu item calls upLoad, which
 * requires a comment of at least five characters. It then checks connectivity, shows a
 * ProgressDialog and starts run() on a new thread. run() builds the request URL and sends the
 * result code to mHandler, which shows a toast and dismisses the dialog on the main thread.
 */
package com.cytato.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class upload extends Activity implements Runnable{

	private TextView tv_formular_title;
	private TextView tv_formular_upload;
    private EditText et_upload;
	private ListView myList;	
	private String keywords;
	private int fln;
	private Object[] formularArr;
    private ArrayList<HashMap<String, Object>> listItem;		
	private SimpleAdapter listItemAdapter;
	protected ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		setTitle(R.string.menu_upload);
		tv_formular_title = (TextView) findViewById(R.id.tv_formular_upload_title);
		tv_formular_upload = (TextView) findViewById(R.id.tv_formular_upload);
		et_upload = (EditText) findViewById(R.id.et_upload);
		// The extra is used as a file name for openFileInput.
		keywords = this.getIntent().getExtras().getString("keywords");
	    formularArr = getformular(keywords).toArray();
	    // This local count shadows the field fln; only run() assigns the field.
	    int fln = formularArr.length;	
		// Entry 0 is read as the title and entry 1 as the formula. The file must give those two
		// tags before any variables, and a list shorter than two entries throws here.
		String title = formularArr[0].toString();
		String cn = getString(R.string.cacu_name);
		tv_formular_title.setText( "[" + title + cn + "]:");
		tv_formular_upload.setText( formularArr[1].toString());
        this.listItem = new ArrayList<HashMap<String, Object>>();
        this.listItemAdapter = new SimpleAdapter(this,listItem,R.layout.uploadx,
        					new String[] {"xtitle","xname"},
        					new int[]{R.id.tv_uploadX});
    	myList = (ListView)findViewById(R.id.lv_xlist_upload);
    	myList.setAdapter(listItemAdapter);			
        // One row per remaining entry, numbered from 0; for example, six parsed entries give rows
        // "x0 = …" to "x3 = …".
        for(int i = 0;i < fln - 2;i ++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("xtitle", "x" + i + " = " + formularArr[i+2]);
            map.put("xname", "" );
            listItem.add(map);
        }		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_upload, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_upload:
            	upLoad();
                break;
        }
        return true;
    }

	private void upLoad(){
		// Comments shorter than five characters are refused with a toast and nothing is sent.
		if (et_upload.getText().length() < 5){
			Toast.makeText(getApplicationContext(), R.string.upload_note_limit,
                    Toast.LENGTH_LONG).show();
		}else{			
		    upLoadFormular(keywords);
		    HideKeyboard();
		}
	}
	
//	收起键盘方法	
	 public void HideKeyboard(){  
		  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);    
		  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
		
	//解析xml
	public List<String> getformular(String keywords){
		List<String> formular = new ArrayList<String>();
		// readFileData returns an empty string when the file cannot be read, and in that case the
		// list returned below is empty.
		String sXml = readFileData(keywords);		
		ByteArrayInputStream stream = new ByteArrayInputStream(sXml.getBytes());
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xrp = factory.newPullParser();
			xrp.setInput(stream, "utf-8"); 
		    int evtType=xrp.getEventType();  
			while(evtType != XmlPullParser.END_DOCUMENT){		
				switch(evtType){
				case XmlPullParser.START_DOCUMENT:
					break;			
				case XmlPullParser.START_TAG:
					String tag = xrp.getName();
					// Tag names match case-insensitively. Values are added in the order they
					// appear in the document, and any other element is ignored.
					if(tag.equalsIgnoreCase("title"))
						formular.add(xrp.nextText());
					else if(tag.equalsIgnoreCase("formular"))
						formular.add(xrp.nextText());
					else if(tag.equalsIgnoreCase("x0"))
						formular.add(xrp.nextText());
					else if(tag.equalsIgnoreCase("x1"))
						formular.add(xrp.nextText());
					else if(tag.equalsIgnoreCase("x2"))
						formular.add(xrp.nextText());
					else if(tag.equalsIgnoreCase("x3"))
						formular.add(xrp.nextText());	
					break;
				case XmlPullParser.END_TAG:
					break;					
				}
				evtType=xrp.next();//读下一个标签
			}
		} catch (XmlPullParserException e) {
			// After a parse or read error, the entries collected so far are still returned.
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return formular;
	}
	
	//读取文件
	public String readFileData(String fileName){
	    String res="";
	    try{
	    	FileInputStream fin = openFileInput(fileName);
	        // available() is taken as the whole file length, and one read call fills the buffer.
	        int length = fin.available();  
	        byte [] buffer = new byte[length];   
	        fin.read(buffer);       
	        res = EncodingUtils.getString(buffer, "UTF-8");   
	        fin.close();  
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    
	    return res;
	}
	
	 private void upLoadFormular(String keywords) {

	    	if (!class_common.isConnect(this)){
	    	 Toast.makeText(getApplicationContext(), R.string.web_link_broken,Toast.LENGTH_LONG).show();	  
	    	} else {
	    		
	    		// The dialog is created before the thread starts, because mHandler dismisses it
	    		// once the thread reports back.
	    		dialog = new ProgressDialog(this);
	            dialog.setMessage(getResources().getString(R.string.web_uploading));	                	 
	            dialog.show(); 
	            Thread thread = new Thread(this);        	         
	            thread.start();
	    	}
	  }
	
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there; msg.what
	 * carries the server's result code.
	 */
	private Handler mHandler = new Handler(){  
        @Override
        public void handleMessage(Message msg){  
        	displayResult(msg.what);
        	dialog.dismiss();
        }          
	};	
	
	@Override
	public void run() {
		String restStr = "";
		// Parses the file again on this worker thread and stores the list in the shared fields.
		formularArr = getformular(keywords).toArray();
	    fln = formularArr.length;	
		// Joins the variables with a trailing comma; for example, entries {t, f, a, b} give
		// "a,b,".
		for(int i = 2;i < fln;i++){
			      restStr = restStr + formularArr[i] + ",";
		    }
		int result = 0;
		try {
			// The one-argument URLEncoder.encode uses the platform's default character encoding.
			URL uploadurl = new URL("http://www.formula-service.example/api/android/formular/upload.php?title="+URLEncoder.encode(formularArr[0].toString())+"&comments="+URLEncoder.encode(et_upload.getText().toString())+"&formular="+URLEncoder.encode(formularArr[1].toString())+"&vars="+URLEncoder.encode(restStr));
			result = Integer.parseInt(withweb.uploadtoweb(uploadurl));  
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// 服务器无有效结果时保持 result 为 0
			e.printStackTrace();
		}
	    // Codes other than 1, 2 and 3, including 0, show no toast, but the dialog is still
	    // dismissed.
	    mHandler.sendEmptyMessage(result);    	  
	}
	
	private void displayResult(int result){
		switch(result) {
		case 1:
			Toast.makeText(getApplicationContext(), R.string.web_data_wrong, Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(getApplicationContext(), R.string.web_data_exist, Toast.LENGTH_LONG).show();
			break;
		case 3:
			Toast.makeText(getApplicationContext(), R.string.web_data_done, Toast.LENGTH_LONG).show();
			break;
		}			
	}
}
