/*
 * Keeps the content articles in memory per type and fills each type on a background task, from the
 * shared-prefs cache or, failing that, from the content web service. initArticles runs
 * loadFromCache, then getResource, fetchArticles and parseArticles. It publishes the result into
 * the concurrent map and the volatile image list, which the getters read from other threads. The
 * getters only read memory, except getTuto(Context), so a caller runs initArticles for a type and
 * waits for its listener before expecting non-null lists.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braviria.nice.Urls;
import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the content articles of one type ("TUTO", "INFOS", "SERVICES" or "ACCESSES") from the eZ
 * content web service, each from its own node. Every type is cached in shared prefs for two hours.
 * In the accesses node, the image nodes give the header image (first) and the plans image
 * (second).
 */
public class ArticleDAO {

    private static final String TAG = ArticleDAO.class.getSimpleName();

    public static final String TASK_INIT = "initArticles";

    public static final String TYPE_TUTO = "TUTO";
    public static final String TYPE_INFOS = "INFOS";
    public static final String TYPE_SERVICES = "SERVICES";
    public static final String TYPE_ACCESSES = "ACCESSES";

    private static final String PREFS_NAME = "ArticlesPrefsFile";
    /**
     * Prefix with the type appended, giving one cache entry per type, such as ARTICLES_CACHE_TUTO.
     */
    private static final String ARTICLES_CACHE = "ARTICLES_CACHE_";
    /**
     * A single entry, written only when accesses are fetched, and read only together with the
     * accesses articles entry.
     */
    private static final String ACCESSES_IMAGES_CACHE = "ACCESSES_IMAGES_CACHE";
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private static final long CACHE_DURATION = 2 * 60 * 60 * 1000;

    private static final String FIELD_CLASS_ID = "classIdentifier";
    private static final String FIELD_NODE_ID = "nodeId";
    private static final String FIELD_NAME = "objectName";
    private static final String FIELD_CHILDREN = "childrenNodes";
    private static final String FIELD_FIELDS = "fields";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_BODY = "body";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_ICON = "icone";
    /**
     * Class identifier, compared case-insensitively, that marks a node as an image rather than an
     * article.
     */
    private static final String CLASS_IMAGE = "image";

    /**
     * Articles by type, each list replaced whole. A type is absent until it is loaded.
     */
    private final Map<String, List<Article>> _articles = new ConcurrentHashMap<String, List<Article>>();
    /**
     * Image URLs of the accesses node in node order. It is volatile because the background task
     * writes it while getAccesses reads it on another thread. It stays null until the accesses are
     * loaded, and after a cache load it holds whatever the images entry yields.
     */
    private volatile List<String> _accessesImages;
    private SharedPreferences _prefs;

    public ArticleDAO(Context context) {
        // One private prefs file holds the cache entries of every type.
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the articles of the type from the cache while it is valid, else from the server. The
     * listener gets TASK_INIT with true when the articles are loaded.
     */
    public AsyncTask<Void, Integer, Object> initArticles(final String type, WSCallTaskListener listener) {
        // The body runs in doInBackground, off the UI thread, so the blocking prefs and network
        // calls below are allowed.
        WSCallTask task = new WSCallTask(listener, TASK_INIT) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A valid cache wins even when online, so new server content shows only once the
                // two hours have passed.
                if (loadFromCache(type)) {
                    Log.d(TAG, "Articles " + type + " successfully loaded from cache");
                    return true;
                }

                // An unknown type gives null, and the task ends with false without a network call.
                String resource = getResource(type);

                // Offline with an expired cache also gives false; the stale cache is not used as a
                // fallback.
                if (resource == null || !DataManagerSingleton.getInstance().connectivityTest())
                    return false;

                // Collects the image nodes' URLs during parsing; only the accesses type keeps
                // them.
                List<String> images = new ArrayList<String>();
                List<Article> articles = parseArticles(fetchArticles(resource), images);

                // Null only when the fetch failed. A reply with no usable node gives an empty
                // list, which is stored and cached like any other.
                if (articles == null)
                    return false;

                // Images are saved before the articles, because loadFromCache trusts the images
                // entry whenever the accesses articles entry is valid.
                if (type.equals(TYPE_ACCESSES)) {
                    _accessesImages = images;
                    DataUtils.saveInSharedPrefs(images, ACCESSES_IMAGES_CACHE, _prefs);
                }
                // Replaces any earlier list for the type in one put, so readers see the old list
                // or the new one, never a half-built one.
                _articles.put(type, articles);
                // Saved last, since its save time tells whether the cache is valid.
                DataUtils.saveInSharedPrefs(articles, ARTICLES_CACHE + type, _prefs);
                return true;
            }
        };
        task.execute();
        return task;
    }

    /**
     * Types are compared case-sensitively, so "tuto" gives null.
     */
    private static String getResource(String type) {
        if (type.equals(TYPE_TUTO))
            return Urls.TUTO_RESOURCE;
        if (type.equals(TYPE_INFOS))
            return Urls.INFO_RESOURCE;
        if (type.equals(TYPE_SERVICES))
            return Urls.SERVICES_RESOURCE;
        if (type.equals(TYPE_ACCESSES))
            return Urls.ACCESSES_RESOURCE;
        return null;
    }

    /**
     * Puts the cached articles of the type in memory. False when there is no valid cache.
     */
    private boolean loadFromCache(String type) {
        if (!DataUtils.cacheIsValid(ARTICLES_CACHE + type, CACHE_DURATION, _prefs))
            return false;

        // Gson restores the list from JSON; a null result counts as no usable cache.
        List<Article> articles = DataUtils.loadFromSharedPrefs(ARTICLES_CACHE + type,
                new TypeToken<List<Article>>() {
                }.getType(), _prefs);

        if (articles == null)
            return false;

        // The images entry has no validity check of its own; it rides on the articles entry.
        if (type.equals(TYPE_ACCESSES)) {
            _accessesImages = DataUtils.loadFromSharedPrefs(ACCESSES_IMAGES_CACHE,
                    new TypeToken<List<String>>() {
                    }.getType(), _prefs);
        }
        _articles.put(type, articles);
        return true;
    }

    /**
     * Returns the "childrenNodes" array, or null when the call failed or the key is absent.
     */
    private JSONArray fetchArticles(String resource) {
        // Authenticated GET of the content URL plus resource. Null covers network failures, any
        // non-200 status and a reply that does not parse.
        JSONObject restResult = RESTWSUtility.callEZWS(Urls.CONTENT_URL, resource, true);

        if (restResult == null) {
            Log.e(TAG, "fetchArticles restResult is null");
            return null;
        }

        try {
            // getJSONArray throws when the key is missing or is not an array, which ends in null.
            return restResult.getJSONArray(FIELD_CHILDREN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Image nodes add their URL to images. Other nodes with a non-empty "fields" object become
     * articles, in node order; a node missing its body is skipped. Null only for a null array.
     */
    private List<Article> parseArticles(JSONArray nodes, List<String> images) {
        if (nodes == null)
            return null;

        List<Article> articles = new ArrayList<Article>();

        // A failing node is logged and skipped, so one bad node does not drop the rest.
        for (int i = 0; i < nodes.length(); i++) {
            try {
                JSONObject node = nodes.getJSONObject(i);
                // get throws when "fields" is absent, which skips the node; an array or an empty
                // object skips it too.
                Object content = node.get(FIELD_FIELDS);

                if (!(content instanceof JSONObject) || ((JSONObject) content).length() == 0)
                    continue;

                JSONObject fields = (JSONObject) content;

                // A missing class identifier throws, which skips the node.
                if (node.getString(FIELD_CLASS_ID).equalsIgnoreCase(CLASS_IMAGE)) {
                    // An image node with no image field or an empty path adds nothing.
                    String image = getImageURL(fields, FIELD_IMAGE);
                    if (image != null)
                        images.add(image);
                } else {
                    // The node ID and name are required like the body. The picture and icon go
                    // through getImageURL and may be null.
                    articles.add(new Article(node.getInt(FIELD_NODE_ID), node.getString(FIELD_NAME),
                            getFieldVal(fields, FIELD_BODY), getImageURL(fields, FIELD_IMAGE),
                            getImageURL(fields, FIELD_ICON)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "ERROR Parsing Article");
                e.printStackTrace();
            }
        }
        return articles;
    }

    private String getFieldVal(JSONObject fields, String fieldName) throws JSONException {
        // Each field is an object whose "value" holds the content. A missing field or value throws
        // JSONException to the caller.
        return fields.getJSONObject(fieldName).getString(FIELD_VALUE);
    }

    /**
     * Image fields hold a path relative to the content host. Null when the field is absent or
     * empty.
     */
    private String getImageURL(JSONObject fields, String fieldName) throws JSONException {
        if (!fields.has(fieldName))
            return null;

        String path = getFieldVal(fields, fieldName);
        // For a path "/a/b.png" the URL is Urls.EZ_SERVER_URL followed directly by that path, with
        // no separator added.
        return path.equals("") ? null : Urls.EZ_SERVER_URL + path;
    }

    /**
     * Null until the tutorial is loaded.
     */
    public List<Article> getTuto() {
        return _articles.get(TYPE_TUTO);
    }

    /**
     * The tutorial in memory or in the valid cache, else null. Starts no fetch: the caller starts
     * one with initArticles.
     */
    public List<Article> getTuto(Context context) {
        // When memory is empty this reads prefs and parses JSON on the calling thread. A valid
        // cache also fills memory for later getTuto() calls.
        if (getTuto() == null)
            loadFromCache(TYPE_TUTO);
        return getTuto();
    }

    /**
     * Null until the articles of the type are loaded.
     */
    public List<Article> getArticles(String type) {
        return _articles.get(type);
    }

    /**
     * Includes the contact article.
     */
    public List<Article> getInfos() {
        return getArticles(TYPE_INFOS);
    }

    /**
     * Returns a new list without the article whose node ID is Urls.CONTACT_NID, in the same order.
     * It is null until the infos are loaded.
     */
    public List<Article> getInfosWithoutContactArticle() {
        List<Article> infos = getInfos();

        if (infos == null)
            return null;

        List<Article> articles = new ArrayList<Article>();
        for (Article article : infos) {
            if (article.getNodeID() != Urls.CONTACT_NID)
                articles.add(article);
        }
        return articles;
    }

    public List<Article> getServices() {
        return getArticles(TYPE_SERVICES);
    }

    /**
     * The access articles with the image URLs (header, then plans), or null until they are loaded.
     */
    public Pair<List<Article>, List<String>> getAccesses() {
        List<Article> accesses = getArticles(TYPE_ACCESSES);

        if (accesses == null)
            return null;

        // The pair is built anew each call. Its image list is read separately from the articles,
        // so it is whatever _accessesImages holds at that moment.
        return new Pair<List<Article>, List<String>>(accesses, _accessesImages);
    }
}
