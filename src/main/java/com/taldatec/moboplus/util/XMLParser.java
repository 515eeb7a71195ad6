/*
 * Flattens an XML string into a map from element name to text, in one pass over XmlPullParser
 * events. START_DOCUMENT creates the map, a start tag sets the current key, text is stored under
 * that key, and an end tag clears it. So only text that follows a start tag is kept, and a
 * repeated element name keeps its last value. The appUrl, verDesc and forceFlag attributes of a
 * version element are stored as entries too.
 */
package com.taldatec.moboplus.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	public HashMap<String, String> analyzeXML(String xml) {
		// Stays null only when the parser cannot be created; a later parse or I/O error returns
		// the entries read so far.
		HashMap<String, String> map = null;
		XmlPullParser parser = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			parser.setInput(is, "utf-8");
			int event = parser.getEventType();
			String key = null;
			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					map = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					key = parser.getName();
					if(key.equals("version")){
						String appUrl = parser.getAttributeValue(null, "appUrl");
						String verDesc = parser.getAttributeValue(null, "verDesc");
						// A missing attribute is stored as a null value, so a caller should check
						// values as well as keys.
						String forceFlag = parser.getAttributeValue(null, "forceFlag");
						map.put("appUrl", appUrl);
						map.put("verDesc", verDesc);
						map.put("forceFlag", forceFlag);
					}
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					// Whitespace between a start tag and its first child also counts as text, so
					// the parent's key can end up holding indentation.
					if(key != null && value != null){
						map.put(key, value);
					}
					break;
				case XmlPullParser.END_TAG:
					key = null;
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}
}
