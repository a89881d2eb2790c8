/*
 * Static helpers that make blocking requests to a URL and pull-parse the XML response. uploadtoweb
 * returns the text of a <result> element, or "" when there is none. getformularfromweb returns the
 * text of its chosen elements in document order. Both log parser and I/O errors and return
 * whatever they had gathered. Both close the stream in finally.
 */
package com.cytato.function;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class withweb {
	//获取上传结果
	public static String uploadtoweb(URL url){
		
		// Stays empty when the request or the parse fails, so a caller that converts it to a
		// number must deal with "".
		String uploads = "";
		XmlPullParser xmlParser = Xml.newPullParser();
		InputStream in = null;
	    try{
	    	in = url.openStream();
	    	xmlParser.setInput(in,"utf-8");
	   
		  int evtType=xmlParser.getEventType();  
		 
		while(evtType != XmlPullParser.END_DOCUMENT){		
			switch(evtType){
			  case XmlPullParser.START_DOCUMENT:
				break;			
			  case XmlPullParser.START_TAG:
				  // If the response holds several result elements, the last one wins.
				  if(xmlParser.getName().equalsIgnoreCase("result")){
					 uploads = xmlParser.nextText();
				}
				break;
			  case XmlPullParser.END_TAG:
				break;					
			}
			evtType=xmlParser.next();//读下一个标签
		}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// The connection's stream is closed whether or not parsing succeeded.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return uploads;
	}
	
	//获取新增的公式
	public static List<String> getformularfromweb(URL url){
		List<String> webformularArr = new ArrayList<String>();
		XmlPullParser xmlParser = Xml.newPullParser();
		InputStream in = null;
	    try{
	    	in = url.openStream();
	    	xmlParser.setInput(in,"utf-8");
		   
		  int evtType=xmlParser.getEventType();  
		 
		while(evtType != XmlPullParser.END_DOCUMENT){		
			switch(evtType){
			  case XmlPullParser.START_DOCUMENT:
				break;			
			  case XmlPullParser.START_TAG:
					// Eight tag names are collected, matched case-insensitively; the list keeps
					// their order in the response, so positions depend on the server's element
					// order, and missing tags leave no gap.
					String tag = xmlParser.getName();
					if(tag.equalsIgnoreCase("title"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("formular"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("comments"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("wrong"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("x0"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("x1"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("x2"))
						webformularArr.add(xmlParser.nextText());
					else if(tag.equalsIgnoreCase("x3"))
						webformularArr.add(xmlParser.nextText());	
				break;
			  case XmlPullParser.END_TAG:
				break;					
			}
			evtType=xmlParser.next();//读下一个标签
		}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// The connection's stream is closed whether or not parsing succeeded.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return webformularArr;
	}

}
