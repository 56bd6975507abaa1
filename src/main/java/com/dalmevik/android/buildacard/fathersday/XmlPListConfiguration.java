package com.dalmevik.android.buildacard.fathersday;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an Apple plist XML resource. The root dict lands in mPlistHashMap: dict becomes
 * HashMap<String, Object>, array ArrayList<Object>, string String, integer Integer, real Float
 * and true/false Boolean.
 */
public class XmlPListConfiguration {
	private static final String TAG = "XmlPListConfiguration";

	public HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public XmlPListConfiguration(Resources res, int xmlResId) {
		XmlResourceParser parser = res.getXml(xmlResId);
		try {
			// skip <plist> and anything before the root dict
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("dict")) {
					mPlistHashMap = (HashMap<String, Object>) parseValue(parser);
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Bad plist " + xmlResId, e);
		} catch (IOException e) {
			Log.e(TAG, "Cannot read plist " + xmlResId, e);
		} finally {
			parser.close();
		}
	}

	/**
	 * Parses the element the parser stands on and leaves the parser on its end tag.
	 */
	private Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (name.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			String key = null;
			while (nextTag(parser) == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					key = parser.nextText();
				} else {
					dict.put(key, parseValue(parser));
				}
			}
			return dict;
		} else if (name.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (nextTag(parser) == XmlPullParser.START_TAG) {
				array.add(parseValue(parser));
			}
			return array;
		} else if (name.equals("integer")) {
			return Integer.valueOf(parser.nextText().trim());
		} else if (name.equals("real")) {
			return Float.valueOf(parser.nextText().trim());
		} else if (name.equals("true") || name.equals("false")) {
			nextTag(parser);
			return Boolean.valueOf(name.equals("true"));
		}
		// string, and any other element, is kept as its text
		return parser.nextText();
	}

	/**
	 * Moves to the next start or end tag, skipping text between elements.
	 */
	private int nextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		int event = parser.next();
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
			event = parser.next();
		}
		return event;
	}
}
