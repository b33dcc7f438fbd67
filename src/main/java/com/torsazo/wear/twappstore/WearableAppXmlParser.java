/*
 * Walks another installed app's XML resource event by event and collects element texts into a map,
 * remembering the name of the element that is currently open. Any failure gives null after a log
 * line, and the parser is closed whether or not the walk succeeds.
 */
package com.torsazo.wear.twappstore;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.Logger2;

/**
 * Reads an app's wearable descriptor (&lt;wearableApp package="..."&gt; with child elements such
 * as versionCode, versionName, rawPathResId) into a map of element name to text; the package
 * attribute is under "package".
 */
public class WearableAppXmlParser {
    public static Map<String, String> parse(PackageManager packageManager, ApplicationInfo appInfo,
            int xmlResId) {
        XmlResourceParser parser = null;
        try {
            parser = packageManager.getResourcesForApplication(appInfo).getXml(xmlResId);
            Map<String, String> properties = new HashMap<>();
            // Name of the open element; it is cleared on each end tag so that text after a closing
            // tag is not stored under that element.
            String tag = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    // Only the package attribute of wearableApp is kept; attributes of other
                    // elements are ignored.
                    if ("wearableApp".equals(tag) && parser.getAttributeValue(null, "package") != null) {
                        properties.put("package", parser.getAttributeValue(null, "package"));
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    // For <versionCode>3</versionCode> this maps versionCode to "3"; a repeated
                    // element keeps its last text.
                    properties.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return properties;
        } catch (Exception e) {
            Logger2.e("WearableAppXmlParser", "can not read the wearable descriptor", e);
            return null;
        } finally {
            // The parser is still null if getting the app's resources threw before one existed.
            if (parser != null) {
                parser.close();
            }
        }
    }
}
