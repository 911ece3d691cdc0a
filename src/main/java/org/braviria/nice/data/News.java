/*
 * Plain data holder for one news item, filled through setters or restored by Gson. getOverview
 * derives the short plain-text teaser for the list from the HTML body.
 */
package org.braviria.nice.data;

import android.text.Html;

import java.util.List;

/**
 * A news item or a crisis notice. Type 0 is a news item, 1 a crisis notice and 2 an important
 * information. NewsDAO caches these with Gson, so they keep a no-argument constructor and plain
 * fields.
 */
public class News {

    /**
     * Length of the overview shown in the news list, in characters.
     */
    private static final int OVERVIEW_LENGTH = 140;

    private int type;
    private int nodeID;
    private String title;
    private String url;
    private long publishedDateStamp;
    private String body;
    private List<String> picturesURLs;

    /**
     * Needed by Gson; every field then comes from the cached JSON or from the setters.
     */
    public News() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNodeID() {
        return nodeID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * In milliseconds.
     */
    public long getPublishedDateStamp() {
        return publishedDateStamp;
    }

    public void setPublishedDateStamp(long publishedDateStamp) {
        this.publishedDateStamp = publishedDateStamp;
    }

    /**
     * HTML.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<String> getPicturesURLs() {
        return picturesURLs;
    }

    public void setPicturesURLs(List<String> picturesURLs) {
        this.picturesURLs = picturesURLs;
    }

    /**
     * The body as plain text on one line (markup and images dropped), cut after OVERVIEW_LENGTH
     * characters at the last space and ended with "…". Null when there is no body.
     */
    public String getOverview() {
        if (body == null)
            return null;

        // Non-breaking spaces become spaces, and so do the object replacement characters that
        // fromHtml leaves where images were. Every whitespace run, newlines included, then
        // collapses to one space. FROM_HTML_MODE_LEGACY needs API level 24.
        String text = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00A0', ' ').replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();

        // Text of at most 140 characters is returned whole, with no ellipsis.
        if (text.length() <= OVERVIEW_LENGTH)
            return text;

        // lastIndexOf with fromIndex 140 finds the last space at or before index 140, so the kept
        // text has at most 140 characters. For a 200-character text with spaces at 135 and 142,
        // end is 135 and the result is the first 135 characters plus the ellipsis.
        int end = text.lastIndexOf(' ', OVERVIEW_LENGTH);
        // -1 means one word fills the first 141 characters (index 0 is never a space after trim).
        // The text is then cut hard at 140, mid-word.
        if (end <= 0)
            end = OVERVIEW_LENGTH;

        return text.substring(0, end).trim() + "\u2026";
    }

    @Override
    public String toString() {
        // Leaves out the body, like Article.
        return "News{" +
                "type=" + type +
                ", nodeID=" + nodeID +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", publishedDateStamp=" + publishedDateStamp +
                ", picturesURLs=" + picturesURLs +
                '}';
    }
}
