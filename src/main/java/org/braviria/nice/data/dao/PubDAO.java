/*
 * Loads advertisement items from three content REST resources: a full-screen item, a list of
 * slider items and a menu item. initPubs runs on an AsyncTask and takes a bit mask of the
 * resources to fetch. For each requested resource it reads the childrenNodes array, parses the
 * matching nodes into Pub objects and stores them in volatile fields that the getters read. The
 * task returns the requested mask paired with a mask of the resources that returned an array.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.data.Pub;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubDAO extends RESTWSUtility
{
    private static final String TAG = "PubDAO";

    // retrieve request types...
    public static final int NONE = 0;
    /**
     * The flags are distinct powers of two so they can be combined with |; ALL is 1|2|4 = 7.
     */
    public static final int FULLSCREEN_PUB = 1;
    public static final int SLIDER_PUB = 2;
    public static final int MENU_PUB = 4;
    public static final int ALL = 7;

    public static final String TASK_INIT = "initPubs";

    private static final String PREFS_NAME = "PubsPrefsFile";
    private static final String PUBS = "PUBS";
    private static final String PUBS_SLIDER = "PUBS_SLIDER";

    private static final String RESOURCE_SLIDER = "content/node/680142/list/sort/published/desc?ResponseGroups=Fields";
    private static final String RESOURCE_MAIN = "content/node/680154/list/sort/published/desc?ResponseGroups=Fields";
    private static final String RESOURCE_MENU = "content/node/951062/list/sort/published/desc?ResponseGroups=Fields";

    private static final String FIELD_CHILDREN = "childrenNodes";
    private static final String FIELD_FIELDS = "fields";
    private static final String FIELD_NAME = "objectName";
    private static final String FIELD_NODE_ID = "nodeId";
    private static final String FIELD_CLASS_ID = "classIdentifier";
    private static final String FIELD_SHOP = "shop";
    private static final String FIELD_EXTERNAL_URL = "url_externe";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_VALUE = "value";

    private volatile List<Pub> _sliderPubs;
    private volatile Pub _fullScreenPub;
    private volatile Pub _menuPub;

    private SharedPreferences _prefs;

    /**
     * Constructor
     */
    public PubDAO(Context ctx)
    {
        _prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // INITIALIZE
    public AsyncTask<Void, Integer, Object> initPubs(final int req, WSCallTaskListener listener)
    {
        return new WSCallTask(listener, TASK_INIT)
        {
            @Override
            protected Pair<Integer, Integer> doInBackground(Void... params)
            {
                // Returns a Pair instead of a Boolean, so the outcome carries both what was
                // requested and what succeeded.
                return initPubs(req);
            }

        }.execute();
    }

    private Pair<Integer, Integer> initPubs(int req)
    {
        JSONArray fetchedPubs;
        // Example: with req = ALL and only the slider fetch failing, result becomes 1|4 = 5 and
        // Pair(7, 5) is returned.
        int result = NONE;

        if ((req & FULLSCREEN_PUB) != 0)
        {
            fetchedPubs = fetchPubs(RESOURCE_MAIN);

            if (fetchedPubs != null)
            {
                result |= FULLSCREEN_PUB;
            }

            // Assigned even when the fetch failed, so a failed request replaces the previous item
            // with null.
            _fullScreenPub = parseFirstValidPub(fetchedPubs, "mobile_pub");
        }

        if ((req & SLIDER_PUB) != 0)
        {
            fetchedPubs = fetchPubs(RESOURCE_SLIDER);

            if (fetchedPubs != null)
            {
                result |= SLIDER_PUB;
            }

            // parsePubs returns null when no array was obtained and an empty list when no node
            // matches, which lets callers tell the two apart.
            _sliderPubs = parsePubs(fetchedPubs, "mobile_pub_slider");
        }

        if ((req & MENU_PUB) != 0)
        {
            fetchedPubs = fetchPubs(RESOURCE_MENU);
            if (fetchedPubs != null)
            {
                result |= MENU_PUB;
            }
            // The menu item is taken from nodes of the slider class, not from "mobile_pub" nodes.
            _menuPub = parseFirstValidPub(fetchedPubs, "mobile_pub_slider");
        }

        return new Pair<Integer, Integer>(req, result);
    }

    /**
     * Returns the childrenNodes array of the given resource, or null when the request fails or
     * that array is missing.
     */
    private JSONArray fetchPubs(String request)
    {
        JSONObject fetchedPubs = callEZWS("https://content.example/api/ezp/v1/", request, true);

        if (fetchedPubs == null)
        {
            Log.e(TAG, "fetchPubs callezWS returned null");
            return null;
        }

        Log.d(TAG, "WS RESULT : " + fetchedPubs.toString());

        JSONArray children = null;
        try
        {
            children = fetchedPubs.getJSONArray(FIELD_CHILDREN);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return children;
    }

    /**
     * The first node whose class matches decides the result: its parsed Pub is returned, or null
     * if it fails to parse, and later nodes are not tried. Nodes whose class cannot be read are
     * skipped.
     */
    private Pub parseFirstValidPub(JSONArray pubs, String classe)
    {
        if (pubs == null)
        {
            return null;
        }

        JSONObject fetchedPub;
        for (int i = 0; i < pubs.length(); i++)
        {
            try
            {
                fetchedPub = pubs.getJSONObject(i);
                if (fetchedPub.getString(FIELD_CLASS_ID).equalsIgnoreCase(classe))
                {
                    return parsePub(fetchedPub);
                }
            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    private List<Pub> parsePubs(JSONArray fetchedPubs, String classe)
    {
        List<Pub> pubs;

        if (fetchedPubs == null)
        {
            Log.e(TAG, "parsePubs was passed null argument for pubs");
            return null;
        }

        // Sized to the node count; nodes that fail to parse or do not match the class are left
        // out.
        pubs = new ArrayList<Pub>(fetchedPubs.length());
        Pub curPub = null;

        for (int i = 0; i < fetchedPubs.length(); i++)
        {
            try
            {
                JSONObject overview = fetchedPubs.getJSONObject(i);
                curPub = parsePub(overview);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "ERROR Parsing Pubs");
                e.printStackTrace();
                continue;
            }

            Log.d(TAG, "CurPub :" + curPub);
            Log.d(TAG, "type pub : " + classe);
            // parsePub accepts both pub classes, so this check keeps only the class that was asked
            // for.
            if (curPub != null && curPub.getType().equalsIgnoreCase(classe))
            {
                pubs.add(curPub);
            }
        }

        return pubs;
    }

    private Pub parsePub(JSONObject fetchedPub)
    {
        if (fetchedPub == null)
        {
            return null;
        }

        Pub curPub = null;

        try
        {
            // Only the two pub classes are accepted; any other node gives null.
            if (!(fetchedPub.getString(FIELD_CLASS_ID).equalsIgnoreCase("mobile_pub") || fetchedPub.getString(FIELD_CLASS_ID).equalsIgnoreCase("mobile_pub_slider")))
            {
                return null;
            }

            JSONObject fields = fetchedPub.getJSONObject(FIELD_FIELDS);

            if (fields.length() == 0)
            {
                return null;
            }

            // A shop value other than the string "null" is parsed as an integer for the Pub(int)
            // constructor, e.g. "42" gives new Pub(42). Otherwise the no-argument constructor is
            // used.
            if (fields.has(FIELD_SHOP))
            {
                JSONObject shop = fields.getJSONObject(FIELD_SHOP);
                if (shop.has(FIELD_VALUE) && !shop.getString(FIELD_VALUE).equals("null"))
                {
                    curPub = new Pub(Integer.parseInt(shop.getString(FIELD_VALUE)));
                }
            }

            if (curPub == null)
            {
                curPub = new Pub();
            }

            curPub.setNodeID(fetchedPub.getInt(FIELD_NODE_ID));
            curPub.setName(fetchedPub.getString(FIELD_NAME));
            curPub.setType(fetchedPub.getString(FIELD_CLASS_ID));

            // The external URL and image fields are both required, since getFieldVal throws and
            // null is returned when either is missing. The string "false" is stored as an empty
            // URL.
            String url_externe = getFieldVal(fields, FIELD_EXTERNAL_URL);
            if (url_externe.equals("false"))
                url_externe = "";
            curPub.setExternalURL(url_externe);

            String pictureURL = getFieldVal(fields, FIELD_IMAGE);
            // A non-empty image path is prefixed with the content host; an empty one is stored as
            // null.
            if (!pictureURL.equals(""))
            {
                curPub.setPictureURL("https://content.example/" + pictureURL);
            }
            else
            {
                curPub.setPictureURL(null);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "ERROR Parsing Pubs");
            e.printStackTrace();
            return null;
        }

        return curPub;
    }

    /**
     * Returns fields.<fieldID>.value as a string and throws JSONException when either key is
     * missing.
     */
    private String getFieldVal(final JSONObject fields, String fieldID) throws JSONException
    {
        return fields.getJSONObject(fieldID).getString(FIELD_VALUE);
    }

    public List<Pub> getSliderPubs()
    {
        return _sliderPubs;
    }

    public Pub getFullScreenPub()
    {
        return _fullScreenPub;
    }

    public Pub getMenuPub()
    {
        return _menuPub;
    }
}
