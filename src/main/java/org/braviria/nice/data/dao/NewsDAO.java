/*
 * Loads news items and a single crisis notice from the content REST service, turning the child
 * nodes of each JSON response into News objects. News loading runs on an AsyncTask. Unless a
 * refresh is forced, a still-valid SharedPreferences cache is read first. Only when that yields
 * nothing and a connection is available is the server queried, and the parsed list is then stored
 * and written back to the cache. Crisis fetching always goes to the server. Results are held in
 * volatile fields written from the background thread and read through the getters, with flags
 * telling callers whether each set has been loaded.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.News;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.StringUtils;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RESTWSUtility for callEZWS, which performs the HTTP request and returns the parsed JSON
 * response or null.
 */
public class NewsDAO extends RESTWSUtility
{
    private static final String TAG = "NewsDAO";

    public static final String TASK_FETCH_CRISIS = "FETCH_CRISIS";
    public static final String TASK_UPDATE = "Update";

    private static final String PREFS_NAME = "NewsPrefsFile";
    private static final String NEWS_CACHE = "NEWS_CACHE";

    /**
     * Both resources list the child nodes of a content node sorted by publication date, newest
     * first. News asks for all response groups, the crisis notice only for fields.
     */
    private static final String NEWS_RESOURCE = "content/node/1544/list/sort/published/desc?ResponseGroups=All";
    private static final String CRISIS_RESOURCE = "content/node/1698/list/sort/published/desc?ResponseGroups=Fields";

    private static final String FIELD_FIELDS = "fields";
    private static final String FIELD_CHILDREN = "childrenNodes";
    private static final String FIELD_CHILDREN_COUNT = "childrenCount";
    private static final String FIELD_NAME = "objectName";
    private static final String FIELD_CLASS_ID = "classIdentifier";
    private static final String FIELD_NODE_ID = "nodeId";
    private static final String FIELD_DATE_PUBLISHED = "datePublished";
    private static final String FIELD_URL = "fullUrl";
    private static final String FIELD_BODY = "body";
    private static final String FIELD_BODY_APPLICATION = "body_application";
    private static final String FIELD_RELATED = "relatedObjectList";
    private static final String FIELD_CRISIS_BODY = "body_app";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_TYPE = "type";
    private static final String CONTENT_BUTTON = "1";
    /**
     * Value of the crisis "type" field that gives the notice type 2 instead of 1.
     */
    private static final String INFO_TYPE = "Information importante";

    /**
     * Only ever replaced as a whole by setNewsList and never changed in place here, so a reader
     * holding a reference keeps the list it got.
     */
    private volatile List<News> _newsList;

    /**
     * Only set and read through its accessors; nothing in this class uses it.
     */
    private News _curNews;
    /**
     * Becomes true once any list, from the cache or the server, has been stored;
     * getNewsList(listener) checks it.
     */
    private volatile boolean _areNewsInit;

    /**
     * Null either when no crisis notice is active or when none has been loaded yet.
     */
    private volatile News _crisisInfo;
    private volatile boolean _isCrisisInit;

    private SharedPreferences _prefs;

    /**
     * Starts with an empty list rather than null, so getNewsList and getNews work before any load
     * finishes.
     */
    public NewsDAO(Context ctx)
    {
        _areNewsInit = false;
        _isCrisisInit = false;
        _prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _newsList = new ArrayList<News>();
    }

    /**
     * Cache-first load: the list is served from the cache while it is valid and fetched otherwise.
     */
    public AsyncTask<Void, Integer, Object> initNews(WSCallTaskListener listener)
    {
        return loadNews(listener, false);
    }

    /**
     * Forced refresh: skips the cache and queries the server whenever connectivity is available.
     */
    public AsyncTask<Void, Integer, Object> updateNews(WSCallTaskListener listener)
    {
        return loadNews(listener, true);
    }

    // FETCH CRISIS INFORMATION
    public AsyncTask<Void, Integer, Object> fetchCrisisInfo(WSCallTaskListener listener)
    {
        DataManagerSingleton dataMgr = DataManagerSingleton.getInstance();
        // Without connectivity no task is started and null is returned, so callers must handle a
        // null task.
        if (!dataMgr.connectivityTest())
        {
            return null;
        }

        return new WSCallTask(listener, TASK_FETCH_CRISIS)
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                Boolean retValue = true;
                // Blocking network call, made here because doInBackground runs off the main
                // thread.
                JSONObject fetchedInfo = callEZWS("https://content.example/api/ezp/v1/", CRISIS_RESOURCE, true);

                if (fetchedInfo == null)
                {
                    return false;
                }

                Log.d(TAG, "WS RESULT Crise : " + fetchedInfo.toString());


                JSONArray children = null;
                News info = null;
                try
                {
                    children = fetchedInfo.getJSONArray(FIELD_CHILDREN);

                    // Only the first child is examined. An empty list, or a first node of another
                    // class, means there is no current crisis: the stored notice is cleared and
                    // success is returned, with _isCrisisInit left unchanged.
                    if (children.length() == 0 || !children.getJSONObject(0).getString(FIELD_CLASS_ID).equalsIgnoreCase("crise_niv1"))
                    {
                        _crisisInfo = null;
                        return true;
                    }
                    // parseCrisisInfo catches its own JSON errors and returns null; the catch
                    // below only covers reading the array and the first node's class.
                    info = parseCrisisInfo(children.getJSONObject(0));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The flag is set whether or not parsing succeeded. A failed parse keeps the
                // previous notice and returns false.
                _isCrisisInit = true;
                if (info != null)
                {
                    _crisisInfo = info;
                }
                else
                {
                    retValue = false;
                }
                return retValue;
            }
        }.execute();
    }

    /**
     * forceFetch is final so the anonymous task can read it. The task's Boolean result is true
     * only when a list was stored.
     */
    private AsyncTask<Void, Integer, Object> loadNews(WSCallTaskListener listener, final boolean forceFetch)
    {
        return new WSCallTask(listener, TASK_UPDATE)
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                List<News> news = null;

                // try loading from cache (valid for 2 hours)...
                if (!forceFetch && DataUtils.cacheIsValid(NEWS_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs))
                {
                    // The anonymous TypeToken subclass captures List<News> together with its
                    // element type, which Gson needs to rebuild News objects rather than generic
                    // maps.
                    Type typeListOfNews = new TypeToken<List<News>>() {}.getType();
                    news = DataUtils.loadFromSharedPrefs(NEWS_CACHE, typeListOfNews, _prefs);

                    // A null from the cache falls through to the network path below.
                    if (news != null)
                    {
                        Log.d(TAG, "News successfully loaded from cache");
                        setNewsList(news);
                        return true;
                    }
                }
                // else (or when the cache cannot be read) fetch from server
                if (news == null)
                {
                    DataManagerSingleton dataMgr = DataManagerSingleton.getInstance();

                    // test connection
                    if (dataMgr.connectivityTest())
                    {
                        // fetchNews yields null when the request or the JSON read fails, and
                        // parseNews passes that null on, so nothing is stored. An empty list from
                        // parseNews is still stored and cached.
                        news = parseNews(fetchNews()); // fetch, parse and store the news

                        if (news != null)
                        {
                            setNewsList(news);
                            // The cache is rewritten only after a successful fetch, so a failed
                            // refresh leaves both the previous cache and the list in place.
                            DataUtils.saveInSharedPrefs(news, NEWS_CACHE, _prefs);

                            return true;
                        }
                    }
                }

                // Reached when offline without a usable cache, or when the server call fails.
                return false;
            }
        }.execute();
    }

    /**
     * Returns the childrenNodes array of the news resource, or null when the request fails or the
     * response lacks that array.
     */
    private JSONArray fetchNews()
    {
        JSONObject fetchedNews = callEZWS("https://content.example/api/ezp/v1/", NEWS_RESOURCE, true);

        if (fetchedNews == null)
        {
            Log.e(TAG, "fetchNews callezWS returned null");
            return null;
        }

        Log.d(TAG, "WS RESULT : " + fetchedNews.toString());

        JSONArray children = null;
        try
        {
            children = fetchedNews.getJSONArray(FIELD_CHILDREN);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return children;
    }

    /**
     * Builds a News from a crisis node. Returns null for a node that is not "crise_niv1", has an
     * empty "fields" object or lacks a key it reads.
     */
    private News parseCrisisInfo(final JSONObject overview)
    {
        News curCrisisInfo = null;

        try
        {
            // Rechecks the class, so the method does not rely on the caller's own check.
            if (!overview.getString(FIELD_CLASS_ID).equalsIgnoreCase("crise_niv1"))
            {
                return null;
            }

            JSONObject fields = overview.getJSONObject(FIELD_FIELDS);

            if (fields.length() == 0)
            {
                return null;
            }

            curCrisisInfo = new News();

            // detect if the crisis info is an important information
            int type = getFieldVal(fields, FIELD_TYPE).equals(INFO_TYPE) ? 2 : 1;
            curCrisisInfo.setType(type);

            curCrisisInfo.setNodeID(overview.getInt(FIELD_NODE_ID));
            curCrisisInfo.setTitle(overview.getString(FIELD_NAME));
            curCrisisInfo.setUrl(overview.getString(FIELD_URL));

            // The server stamp is in seconds and is multiplied to milliseconds, so 1500000000
            // becomes 1500000000000.
            long secPubStamp = overview.getLong(FIELD_DATE_PUBLISHED);
            long pubStamp = secPubStamp * 1000;
            curCrisisInfo.setPublishedDateStamp(pubStamp);

            // Crisis notices take their body from body_app, unlike news items, which use
            // body_application or body.
            curCrisisInfo.setBody(getFieldVal(overview.getJSONObject(FIELD_FIELDS), FIELD_CRISIS_BODY)); // get html body (to display)
            // create phone number links
            curCrisisInfo.setBody(StringUtils.createPhoneNumbersLinks(curCrisisInfo.getBody()));
            Log.d(TAG, "BODY :  :" + curCrisisInfo.getBody());
        }
        catch (JSONException e)
        {
            Log.e(TAG, "ERROR Parsing Crisis :" + e.getMessage());
            e.printStackTrace();
            curCrisisInfo = null;
        }

        Log.d(TAG, "CrisisInfo :" + curCrisisInfo);

        return curCrisisInfo;
    }

    /**
     * Converts the server's child nodes into News items. Returns null only for a null array, and
     * an empty list when no child qualifies. Nodes other than "actualite", nodes without a
     * non-empty "fields" object and nodes that lack a key it reads are skipped.
     */
    private List<News> parseNews(JSONArray fetchedNews)
    {
        // pic fields to parse... if more pics are needed update this array!!!
        final String pictureFields[] =
                {
                    FIELD_IMAGE
                };

        List<News> news = new ArrayList<News>();

        if (fetchedNews == null)
        {
            Log.e(TAG, "parseNews was passed null argument for news");
            return null;
        }

        News curNews = null;

        // Each node is parsed inside its own try, so a malformed node is skipped without losing
        // the others.
        for (int index = 0; index < fetchedNews.length(); index++)
        {
            try
            {
                JSONObject overview = fetchedNews.getJSONObject(index);

                if (!overview.getString(FIELD_CLASS_ID).equalsIgnoreCase("actualite"))
                {
                    continue;
                }

                // Using get rather than getJSONObject lets a value of another type be skipped
                // quietly instead of being logged as a parse error.
                Object content = overview.get(FIELD_FIELDS);

                // avoid empty news
                if (!(content instanceof JSONObject) || ((JSONObject) content).length() == 0)
                {
                    continue;
                }

                curNews = new News();

                curNews.setNodeID(overview.getInt(FIELD_NODE_ID));
                curNews.setTitle(overview.getString(FIELD_NAME));
                curNews.setUrl(overview.getString(FIELD_URL));

                // Seconds to milliseconds, as for crisis notices.
                long secPubStamp = overview.getLong(FIELD_DATE_PUBLISHED);
                long pubStamp = secPubStamp * 1000;
                curNews.setPublishedDateStamp(pubStamp);

                JSONObject fields = overview.getJSONObject(FIELD_FIELDS);
                // get the optimized body, falling back to the base body
                String body = getFieldVal(fields, FIELD_BODY_APPLICATION);
                // body_application must be present; body is read only when body_application holds
                // an empty string.
                if (!body.equals(""))
                    curNews.setBody(body);
                else
                    curNews.setBody(getFieldVal(fields, FIELD_BODY));
                // create phone number links
                curNews.setBody(StringUtils.createPhoneNumbersLinks(curNews.getBody()));
                Log.d(TAG, "BODY :  :" + curNews.getBody());

                // parse picture relations
                List<String> pictures = new ArrayList<String>();

                // first extract pic direct relations
                for (int i = 0; i < pictureFields.length; i++)
                {
                    String pic = getFieldVal(fields, pictureFields[i]);

                    if (!pic.equals(""))
                    {
                        // Relative image paths are prefixed with the content host. Direct fields
                        // come first in the list and related images follow.
                        pictures.add("https://content.example/" + pic);
                        Log.d(TAG, "pic " + i + " :  " + pictures.get(i));
                    }

                }

                // now extract RELATED pics
                JSONArray pics = overview.getJSONArray(FIELD_RELATED);

                for (int j = 0; j < pics.length(); j++)
                {
                    JSONObject overviewsPic = pics.getJSONObject(j);

                    // A related object adds a picture only when its class is "image", its fields
                    // value is an object and that object has a non-empty image value.
                    if (!overviewsPic.getString(FIELD_CLASS_ID).equalsIgnoreCase("image"))
                    {
                        continue;
                    }

                    Object contentPic = overviewsPic.get(FIELD_FIELDS);

                    // avoid null pics
                    if (!(contentPic instanceof JSONObject))
                    {
                        continue;
                    }

                    String pictureURL = getFieldVal((JSONObject) contentPic, FIELD_IMAGE);

                    if (!pictureURL.equals(""))
                    {
                        pictures.add("https://content.example/" + pictureURL);
                    }
                }

                curNews.setPicturesURLs(pictures);

                // Type 0 marks a regular news item, as opposed to the crisis types 1 and 2.
                curNews.setType(0);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "ERROR Parsing News");
                e.printStackTrace();
                continue;
            }

            Log.d(TAG, "CurNews :" + curNews);

            // Reached only after a full parse, because skipped or failing nodes continue before
            // this line.
            news.add(curNews);
        }

        return news;
    }

    /**
     * Returns fields.<fieldID>.value as a string, e.g. {"body":{"value":"<p>Hi</p>"}} with "body"
     * gives "<p>Hi</p>". It throws JSONException when either key is missing, which the callers use
     * to drop the item.
     */
    private String getFieldVal(final JSONObject fields, String fieldID) throws JSONException
    {
        return fields.getJSONObject(fieldID).getString(FIELD_VALUE);
    }

    public News getCurNews()
    {
        return _curNews;
    }

    public void setCurNews(News curNews)
    {
        _curNews = curNews;
    }

    public List<News> getNewsList()
    {
        return _newsList;
    }

    /**
     * Returns the list only when it has been loaded and the cache period has not expired.
     * Otherwise it starts a cache-first load and returns null, so callers must wait for the
     * listener.
     */
    public List<News> getNewsList(WSCallTaskListener listener)
    {
        if (_areNewsInit && DataUtils.cacheIsValid(NEWS_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs))
        {
            return _newsList;
        }

        initNews(listener);
        return null;
    }

    /**
     * Linear scan over the current list by node id; the first match wins and null means not found.
     */
    public News getNews(int nodeID)
    {
        for (News curNews : _newsList)
        {
            if (curNews.getNodeID() == nodeID)
            {
                return curNews;
            }
        }

        return null;
    }

    /**
     * A null list is ignored, so the previous list and flag stay as they were.
     */
    private void setNewsList(List<News> newsList)
    {
        if (newsList != null)
        {
            _newsList = newsList;
            _areNewsInit = true;
        }
    }

    public boolean isCrisisInit()
    {
        return _isCrisisInit;
    }

    public News getCrisisInfo()
    {
        return _crisisInfo;
    }
}
