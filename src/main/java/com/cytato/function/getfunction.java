package com.cytato.function;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML resource into a flat list of tag texts, which the caller pairs up.
 */
public class getfunction {
	/**
	 * Texts of both <function> and <description> tags are added in document order. A parse or read
	 * error is only logged, and the items read so far are returned. The parser is closed after.
	 */
	public List<String> getfunction(XmlResourceParser xrp) {
		List<String> functions = new ArrayList<String>();

		try {
			int evtType = xrp.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xrp.getName();
					if (tag.equalsIgnoreCase("function")){
						functions.add(xrp.nextText());
					}
					else if (tag.equalsIgnoreCase("description"))
						functions.add(xrp.nextText());
					break;
				}
				evtType = xrp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xrp.close();
		return functions;
	}
}
