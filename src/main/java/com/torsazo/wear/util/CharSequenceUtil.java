package com.torsazo.wear.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Notification texts travel to the watch as HTML, so their styling (bold, italic...) survives.
 */
public class CharSequenceUtil {

    public static String charSequenceToHtml(CharSequence text) {
        return charSequenceToHtml(text, null);
    }

    /** A null text gives defaultHtml; a styled text keeps its spans as HTML tags. */
    public static String charSequenceToHtml(CharSequence text, String defaultHtml) {
        if (text == null) {
            return defaultHtml;
        }
        if (text instanceof Spanned) {
            return Html.toHtml((Spanned) text);
        }
        return TextUtils.htmlEncode(text.toString());
    }

    public static CharSequence htmlToCharSequence(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html);
    }
}
