/*
 * Regex and commons-lang helpers that prepare HTML for print templates. They rewrite attribute
 * quoting, pull JSON out of escaped attribute values, escape plain text and read image sizes from
 * tags. Null or blank input never throws; it gives null, empty text or the default size.
 */
package info.done.nios4.stampa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the HTML of print templates and HTML modules.
 */
public final class PrintHTMLUtils {

    /**
     * Allows spaces on either side of the = sign. Group 1 is the text between the single quotes,
     * which cannot itself contain a single quote.
     */
    private static final Pattern SINGLE_QUOTED_HREF = Pattern.compile("\\bhref[ ]*?=[ ]*?'([^']*)'", Pattern.CASE_INSENSITIVE);

    /**
     * Rewrites single-quoted href attributes as double-quoted ones, so that an href holding JSON,
     * as in href='{"NC":"name"}', is read like any other.
     */
    public static String fixHrefQuotes(String html) {
        if (html == null) return null;
        Matcher m = SINGLE_QUOTED_HREF.matcher(html);
        StringBuffer result = new StringBuffer();
        // For example, href='{"NC":"x"}' becomes href="{&quot;NC&quot;:&quot;x&quot;}". The inner
        // double quotes are escaped so the new quoting stays balanced.
        while (m.find()) {
            // quoteReplacement keeps any $ or \ in the value literal, so they are not read as
            // group references.
            m.appendReplacement(result, Matcher.quoteReplacement("href=\"" + m.group(1).replace("\"", "&quot;") + "\""));
        }
        // appendTail copies the text after the last match; without it the end of the HTML would be
        // lost.
        m.appendTail(result);
        return result.toString();
    }

    /**
     * The JSON object in an HTML-escaped attribute value, or null when it is not one.
     */
    public static JSONObject jsonInEscapedHTML(String escaped) {
        if (StringUtils.isBlank(escaped)) return null;
        try {
            // Entities such as &quot; are decoded before parsing. Anything that is not a JSON
            // object, an array included, throws JSONException and gives null.
            return new JSONObject(StringEscapeUtils.unescapeHtml4(escaped));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String escape(String text) {
        return escape(text, false);
    }

    /**
     * HTML-escapes the text; with newlines, line breaks become br tags.
     */
    public static String escape(String text, boolean newlines) {
        String escaped = StringEscapeUtils.escapeHtml4(StringUtils.defaultString(text));
        // Both \r\n and \n become <br>, while a lone \r stays as it is.
        return newlines ? escaped.replaceAll("\r?\n", "<br>") : escaped;
    }

    /**
     * Width and height of an img tag, from its width/height attributes or its style; a missing one
     * takes the default.
     */
    public static int[] getImgSize(String imgTag, int defaultSize) {
        return new int[]{size(imgTag, "width", defaultSize), size(imgTag, "height", defaultSize)};
    }

    private static int size(String tag, String name, int defaultSize) {
        // Matches the first name="120", name='120', name=120 or name: 120 (as in a style). For
        // example, style="width: 80px" gives a width of 80.
        Matcher m = Pattern.compile("\\b" + name + "[ ]*?(?:=[ ]*?[\"']?|:[ ]*?)([0-9]+)", Pattern.CASE_INSENSITIVE).matcher(StringUtils.defaultString(tag));
        // A number too large for an int makes parseInt throw NumberFormatException.
        return m.find() ? Integer.parseInt(m.group(1)) : defaultSize;
    }
}
