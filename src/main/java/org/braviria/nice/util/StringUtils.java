/*
 * Static text helpers: URL-encoding a path segment, JSON parsing that returns null instead of
 * throwing, and turning French phone numbers in HTML into tel: links. createPhoneNumbersLinks
 * splits the HTML at tags and whole <a> elements and passes only the text between them to
 * linkPhoneNumbers. The tags are copied back unchanged, so numbers inside attributes or existing
 * links are not wrapped again.
 */
package org.braviria.nice.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    // French numbers: 04 93 21 30 30, 04.93.21.30.30, +33 4 93 21 30 30, 0 820 423 333
    private static final String SEP = "(?:\\s|&nbsp;|\\.|-)?";
    /**
     * The look-behind and (?!\d) stop a match from starting after a letter, digit or "+", or from
     * ending inside a longer run of digits.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile(
            "(?<![\\w+])(?:(?:\\+33|0033|0)" + SEP + "[1-9](?:" + SEP + "\\d{2}){4}"
                    + "|0" + SEP + "8\\d{2}(?:" + SEP + "\\d{3}){2})(?!\\d)");
    // Tags, and whole links, are kept as they are
    private static final Pattern TAG_OR_LINK = Pattern.compile("(?is)<a\\b.*?</a\\s*>|<[^>]*>");

    /**
     * URL-encodes a value for one path segment (spaces as %20).
     */
    public static String encodeUTF8(String value) {
        try {
            // "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc"; a literal plus is already %2B,
            // so only the spaces are replaced.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Null when the text is null or not a JSON object.
     */
    public static JSONObject parseToJSONObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Wraps the phone numbers of the HTML text (outside tags and existing links) in tel: links.
     */
    public static String createPhoneNumbersLinks(String html) {
        if (html == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        Matcher tag = TAG_OR_LINK.matcher(html);
        int textStart = 0;
        while (tag.find()) {
            // The text before each tag is linked, then the tag itself is copied as found.
            result.append(linkPhoneNumbers(html.substring(textStart, tag.start()))).append(tag.group());
            textStart = tag.end();
        }
        return result.append(linkPhoneNumbers(html.substring(textStart))).toString();
    }

    private static String linkPhoneNumbers(String text) {
        Matcher number = PHONE_NUMBER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (number.find()) {
            // The link target keeps only digits and "+": "+33 4 93 21 30 30" gives
            // tel:+33493213030, while the shown text stays as found.
            String digits = number.group().replace("&nbsp;", "").replaceAll("[^\\d+]", "");
            // quoteReplacement keeps "$" or "\" in the built link from being read as group
            // references.
            number.appendReplacement(result, Matcher.quoteReplacement(
                    "<a href=\"tel:" + digits + "\">" + number.group() + "</a>"));
        }
        number.appendTail(result);
        return result.toString();
    }
}
