/*
 * Reads a stored formula file from the app's private storage and turns it into a flat list of
 * strings. readFileData loads the whole file as UTF-8 text. getformular then feeds that text to a
 * namespace-aware pull parser and appends the text of every title, formular and x0 to x3 element,
 * in the order they appear. Callers index into the result by position: title first, then formula,
 * then the variable descriptions. Parse and I/O errors are printed and end parsing early, and
 * whatever was collected so far is returned.
 */
package com.cytato.function;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FileService {  
     private Context context;  
     int length=0;
     String keywords,res="";
     
     public FileService(Context context) {  
            this.context = context;  
    }  
    
    /**
     * Tag names match without regard to case, and any other tag is skipped. A file holding title,
     * formular, x0 and x1 therefore yields four entries, e.g. ["Area", "x0*x1", "width",
     * "height"].
     */
    public List<String>getformular(String keywords)throws Exception{  
     List<String> formular = new ArrayList<String>();
     // readFileData returns an empty string rather than null when the file cannot be read, so sXml
     // always has a value here.
     String sXml=readFileData(keywords);  
     Log.v("sXml=", sXml);
     
     // The bytes come from the default charset, which on Android is UTF-8, matching the encoding
     // given to setInput below.
     ByteArrayInputStream stream = new ByteArrayInputStream(  
             sXml.getBytes());  

     XmlPullParserFactory factory;  
     try {  
         factory = XmlPullParserFactory.newInstance();  
         factory.setNamespaceAware(true);  
         XmlPullParser xrp = factory.newPullParser();  

         xrp.setInput(stream, "utf-8");  
         for(int evtType=xrp.getEventType();evtType!=XmlPullParser.END_DOCUMENT;evtType = xrp.next()){  
            switch(evtType){  
                      case XmlPullParser.START_TAG://标签开始  
                               String tag=xrp.getName();
                               if (tag.equalsIgnoreCase("title")){
                            	   // nextText returns the element's text and leaves the parser on
                            	   // its end tag, so the loop's next() resumes after that element.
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
}

/**
 * Sizes the buffer from available() and fills it with one read call. Any exception, such as a
 * missing file, is printed and leaves the result as the empty string.
 */
public String readFileData(String fileName){  
       
     String res="";  
      try{  
            FileInputStream fin = context.openFileInput(fileName);  
            int length = fin.available();  
            Log.v("s1=", length+"");
            byte [] buffer = new byte[length];   
             fin.read(buffer);      
             res = EncodingUtils.getString(buffer, "UTF-8");
             fin.close();     
     }  
      catch(Exception e){  
             e.printStackTrace();  
     }  
    Log.v("res=", res)	;
      return res;    
}
 
 
}
