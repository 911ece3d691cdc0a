/*
 * Plain data holder for one content article, built by ArticleDAO's parser or filled by Gson from
 * its cache. Its title and icon getters serve the ANCAItemAdapter.ANCAItem interface, which the
 * list items read.
 */
package org.braviria.nice.data;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.data.adapter.ANCAItemAdapter;

/**
 * A content article: tutorial page, useful info, "services plus" or access article. ArticleDAO
 * caches these with Gson.
 */
public class Article implements ANCAItemAdapter.ANCAItem {

    /**
     * Content node ID; ArticleDAO compares it with Urls.CONTACT_NID to filter out the contact
     * article.
     */
    private int nodeID;
    private String title;
    private String body;
    private String pictureURL;
    private String iconUri;

    /**
     * No-argument constructor for Gson, which then sets the fields from the cached JSON.
     */
    public Article() {
    }

    public Article(int nodeID, String title, String body, String pictureURL, String iconUri) {
        this.nodeID = nodeID;
        this.title = title;
        this.body = body;
        this.pictureURL = pictureURL;
        this.iconUri = iconUri;
    }

    public int getNodeID() {
        return nodeID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * HTML for the article pages, plain text for the tutorial pages.
     */
    public String getBody() {
        return body;
    }

    /**
     * Null when the article has no picture.
     */
    public String getPictureURL() {
        return pictureURL;
    }

    /**
     * Null when the article has no icon.
     */
    @Override
    public String getIconUri() {
        return iconUri;
    }

    /**
     * The titles in the order of the articles.
     */
    public static List<String> getTitles(List<Article> articles) {
        // Builds a new list each call, one title per article, keeping duplicates and nulls. An
        // empty input gives an empty list, and a null input throws NullPointerException in the
        // loop.
        List<String> titles = new ArrayList<String>();

        for (Article article : articles) {
            titles.add(article.getTitle());
        }

        return titles;
    }

    @Override
    public String toString() {
        // Leaves out the body, so the text stays short even for long HTML bodies.
        return "Article{" +
                "nodeID=" + nodeID +
                ", title='" + title + '\'' +
                ", pictureURL='" + pictureURL + '\'' +
                ", iconUri='" + iconUri + '\'' +
                '}';
    }
}
