/*
 * Loads a directory of shops grouped by terminal and then by category, either from a
 * SharedPreferences cache or by fetching a flat node tree from a REST content service. It keeps
 * the result in memory together with an index from deal object id to shop. initShops runs
 * initShopsHierarchy on a background WSCallTask. That method either deserializes the cached map
 * and rebuilds the deal index from it, or fetches the tree, parses it in one pass and saves the
 * result to the cache. The getters return null until a load has succeeded, and the current
 * category and shop fields are plain holders for callers.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.ShopCategory;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import com.google.gson.graph.GraphAdapterBuilder;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RESTWSUtility to get callEZWS, which fetchShopsHierarchy uses for the network call.
 */
public class ShopDAO extends RESTWSUtility{

    private final static String TAG = "ShopDAO";

    private final static String PREFS_NAME = "ShopsPrefsFile";

    /**
     * Key passed to DataUtils both to save the hierarchy and to check whether the cached copy is
     * still valid.
     */
    private final static String SHOPS_CACHE = "SHOPS_CACHE";

    /**
     * Tag passed to WSCallTask along with the listener when a load is started.
     */
    public static final String TASK_INIT = "initShops";

    /**
     * Node-level keys such as objectName or parentNodeID are read straight from a tree node, while
     * payload keys such as porte or etage_map are looked up inside the fields object through
     * getFieldVal.
     */
    private final static String FIELD_NAME = "objectName";
    private final static String FIELD_NODE_ID = "nodeId";
    private final static String FIELD_OBJECT_ID = "objectId";
    private static final String FIELD_PARENT_NID = "parentNodeID";
    private static final String FIELD_CLASS_ID = "classIdentifier";
    private final static String FIELD_FIELDS = "fields";
    private final static String FIELD_COLLECT = "url_click_and_collect";
    private final static String FIELD_GATE = "porte";
    private final static String FIELD_BODY= "body";
    private final static String FIELD_OPEN_HOURS = "horaires_ouverture";
    private final static String FIELD_FLOOR = "etage_map";
    private final static String FIELD_PUBLIC = "public";
    private final static String FIELD_COORDS = "map_point";
    private final static String FIELD_PHONE = "telephone";
    private final static String FIELD_MOBILE = "mobile";
    private final static String FIELD_FAX = "fax";
    private final static String FIELD_EMAIL = "email";
    private final static String FIELD_EXTRA = "extra";
    private final static String FIELD_VALUE = "value";
    private final static String FIELD_DEALS = "bons_plans";
    private final static String FIELD_CHILDREN = "childrenNodes";
    private final static String FIELD_CATEGORY_IMAGE = "icone";
    private final static String FIELD_SHOP_IMAGE = "image";

    /**
     * Terminal labels from string resources; they are the keys of the hierarchy map, and their
     * order in the terminals array decides which terminal node maps to which label.
     */
    private final String KEY_T1;
    private final String KEY_T2;

    /**
     * Parallel arrays: contactsFields[i] is read from the payload and stored in the contacts map
     * under contactsKeys[i], so both must keep the same length and order; only telephone is
     * renamed, to phone.
     */
    private final String[] contactsFields = {FIELD_PHONE, FIELD_MOBILE, FIELD_FAX, FIELD_EMAIL};
    private final String[] contactsKeys = {"phone", FIELD_MOBILE, FIELD_FAX, FIELD_EMAIL};
    /**
     * Payload entries read in this order for shop pictures; empty values are skipped.
     */
    private final String[] picsFields = {FIELD_SHOP_IMAGE, "image2", "image3"};

    /**
     * Assigned on the WSCallTask background thread and read by the getters from other threads,
     * hence volatile.
     */
    private volatile Map<String, List<ShopCategory>> _shopsHierarchyMap;
    private volatile Map<Integer, Shop> _shopsByDealOid;

    /**
     * Selection holders with no use inside this class; callers set and read them.
     */
    private ShopCategory _curCategory;
    private Shop _curShop;

    private SharedPreferences _prefs;


    /**
     * Needs the Context only to resolve the terminal labels and open the private prefs file;
     * nothing is loaded until initShops is called.
     */
    public ShopDAO(Context ctx){
        KEY_T1 = ctx.getResources().getString(R.string.terminal1);
        KEY_T2 = ctx.getResources().getString(R.string.terminal2);
        // Use the shops shared prefs file
        _prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts the load on a WSCallTask tagged TASK_INIT; the background result is the Boolean from
     * initShopsHierarchy.
     */
    public AsyncTask<Void, Integer, Object> initShops (WSCallTaskListener taskListener) {

        AsyncTask<Void, Integer, Object> task = new WSCallTask(taskListener, TASK_INIT) {
            @Override
            protected Boolean doInBackground(final Void... voids) {
                return initShopsHierarchy();
            }
        };
        // AsyncTask.execute returns the task itself, so the caller gets a handle to the running
        // task.
        return task.execute();
    }

    /**
     * Returns true only when the in-memory maps were set. A valid cache is preferred, and
     * connectivity is tested and the network used only when the cache is not valid. If the cache
     * is valid but loading it yields null, the method returns false without trying the network. A
     * failed fetch or parse leaves the previous maps as they were.
     */
    private boolean initShopsHierarchy(){

        // Gson's GraphAdapterBuilder writes ShopCategory and Shop as an object graph with
        // references, so the same configuration is used for saving and for loading.
        GraphAdapterBuilder builder = new GraphAdapterBuilder()
                .addType(ShopCategory.class)
                .addType(Shop.class);

        // Cache is valid for 2 hours
        if(DataUtils.cacheIsValid(SHOPS_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs)) {
            Map<String, List<ShopCategory>> shops =
                    DataUtils.loadFromSharedPrefs(SHOPS_CACHE,
                            (new TypeToken<Map<String, List<ShopCategory>>>() {}).getType(), _prefs,
                            builder);
            if(shops != null) {
                Log.d(TAG, "Shops successfully loaded from cache");
                _shopsHierarchyMap = shops;

                // Create shops by deals map
                _shopsByDealOid = new HashMap<Integer, Shop>();
                for (List<ShopCategory> shopsCats : _shopsHierarchyMap.values()) {
                    Iterator<ShopCategory> itCat = shopsCats.iterator();
                    while (itCat.hasNext()) {
                        ShopCategory curCat = itCat.next();

                        Iterator<Shop> itShop = curCat.getShops().iterator();
                        while (itShop.hasNext()) {
                            Shop curShop = itShop.next();

                            if (curShop.getDealsOIDs() != null) {
                                for (int shopDeal : curShop.getDealsOIDs()) {
                                    _shopsByDealOid.put(shopDeal, curShop);
                                }
                            }
                        }
                    }
                }
                return true;
            }

        } else if (DataManagerSingleton.getInstance().connectivityTest()) {
            // Order matters: the parser pairs terminals[0] with the first terminal node id and
            // terminals[1] with the second.
            String terminals[] = { KEY_T1, KEY_T2 };


            // Fetch tree hierarchy from EZPublish
            JSONArray tree = fetchShopsHierarchy();

            // Parsed into local maps and copied to the fields only on success, so a failed parse
            // does not replace data already loaded.
            HashMap<Integer, Shop> shopsByDealOid = new HashMap<Integer, Shop>();

            Map<String, List<ShopCategory>> shopsHierarchyMap =
                    parseShopsHierarchyAndMapByDeals(tree, terminals, shopsByDealOid);

            if(shopsHierarchyMap != null) {
                _shopsHierarchyMap = shopsHierarchyMap;
                _shopsByDealOid = shopsByDealOid;
                // Save shops in cache
                DataUtils.saveInSharedPrefs(shopsHierarchyMap, SHOPS_CACHE, _prefs, builder);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the tree below one content node, sorted by ascending priority with the payload
     * fields included. Returns its childrenNodes array, or null when the call returned nothing or
     * that key is missing.
     */
    private JSONArray fetchShopsHierarchy() {
        final String url = "content/node/680122/tree/sort/priority/asc"
                + "?ResponseGroups=Fields";
        JSONArray tree = null;
        JSONObject jsonObject =
                callEZWS("https://app.example/api/ezp/v1/", url, true);

        Log.d(TAG, "WS RESULT : " + jsonObject);
        if (jsonObject != null){
            try{
                tree = jsonObject.getJSONArray(FIELD_CHILDREN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tree;
    }

    /**
     * Single pass over a flat node list. A node whose parent is one of the two terminal nodes is
     * parsed as a category, and any other node is tried as a shop and grouped under its parent
     * node id. After the pass, each category receives the shop list keyed by its own node id.
     * shopsByDealOid is cleared and refilled as a side effect. Returns null for a null tree or on
     * any JSONException, including a node without parentNodeID. terminals must hold at least two
     * entries.
     */
    private Map<String, List<ShopCategory>> parseShopsHierarchyAndMapByDeals(JSONArray tree,
                                                                             String terminals[], Map<Integer, Shop> shopsByDealOid) {

        if(tree == null) {
            return null;
        }

        Map<String, List<ShopCategory>> shopsHierarchy = new HashMap<String, List<ShopCategory>>();

        // Terminals nodes used as keys by terminal
        final int TERMINAL_1_NODE = 680124;
        // For example, a node with parentNodeID 680136 becomes a category under terminals[1], and
        // a node whose parentNodeID equals that category's node id becomes one of its shops.
        final int TERMINAL_2_NODE = 680136;
        int cur_shop_nid;

        // Keyed by parent node id; shops whose parent is not a parsed category stay here and are
        // never attached to the hierarchy.
        SparseArray<List<Shop>> shopsMappedByCategory = new SparseArray<List<Shop>>();

        JSONObject curObj;

        Shop curShop;
        ShopCategory curCat;
        String curTerm;

        // Clear deals map
        shopsByDealOid.clear();

        // Terminals are the main level in the hierarchy
        for(String term : terminals) {
            // Every terminal key exists even with no categories, so shopsHierarchy.get(curTerm)
            // below cannot return null.
            shopsHierarchy.put(term, new ArrayList<ShopCategory>());
        }

        try {
            for(int i = 0; i < tree.length(); i++) {
                // Get current node
                curObj = tree.getJSONObject(i);

                // If parent is a terminal, then the node is a shops category
                int parentId = curObj.getInt(FIELD_PARENT_NID);
                switch (parentId) {
                    case TERMINAL_1_NODE:
                    case TERMINAL_2_NODE:
                        // Categories case
                        curTerm = (parentId == TERMINAL_1_NODE) ?
                                terminals[0] : terminals[1];
                        // Children of a terminal that are not folders, or that have an empty
                        // payload, come back null and are dropped.
                        curCat = parseCategory(curObj, curTerm);

                        // Map to corresponding key
                        if(curCat != null) {
                            shopsHierarchy.get(curTerm).add(curCat);
                        }
                        break;

                    default:
                        // Shops case
                        curShop = parseShop(curObj);
                        if(curShop != null) {

                            // Retrieve node ID of the category to which current shop is attached
                            cur_shop_nid = curObj.getInt(FIELD_PARENT_NID);

                            // Get shops of this node
                            List<Shop> shops_list = shopsMappedByCategory.get(cur_shop_nid);
                            if(shops_list == null) {
                                // Create shops list and map it to category
                                shops_list = new ArrayList<Shop>();
                                shopsMappedByCategory.put(cur_shop_nid, shops_list);

                            }
                            // Map shop to category
                            shops_list.add(curShop);

                            // Map Shop by deal
                            if (curShop.getDealsOIDs() != null) {

                                for (int shopDeal : curShop.getDealsOIDs()) {
                                    // A deal listed by several shops maps to the last shop parsed.
                                    shopsByDealOid.put(shopDeal, curShop);
                                }
                            }

                        }
                }
            }

            // Map subsets of shops to each category
            for(List<ShopCategory> shops_cats : shopsHierarchy.values()) {

                // Map a subset of shops to every shop category
                for(ShopCategory shops_cat: shops_cats) {
                    // A category with no shops receives null from the SparseArray.
                    shops_cat.setShops(shopsMappedByCategory.get(shops_cat.getNodeID()));
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error while parseShopsHierarchy");
            e.printStackTrace();
            return null;
        }

        return shopsHierarchy;
    }

    /**
     * Builds a category only from a folder node with a non-empty fields object, storing the
     * terminal label as its term. Returns null otherwise, and also when a required key is missing,
     * including the icone entry, since getFieldVal throws instead of returning an empty value.
     */
    private ShopCategory parseCategory(JSONObject curObj, String title) {
        if(curObj == null) {
            return null;
        }
        JSONObject fields;
        ShopCategory ret = null;
        String tmpStr;

        try {
            // Only folder nodes are considered as categories
            if(!curObj.getString(FIELD_CLASS_ID).
                    equalsIgnoreCase("folder")){
                return null;
            }

            // Check whether there is a valid payload ("fields")
            fields = curObj.getJSONObject(FIELD_FIELDS);
            if(fields.length() == 0) {
                return null;
            };
            // Create category
            ret = new ShopCategory();
            ret.setNodeID(curObj.getInt(FIELD_NODE_ID));
            ret.setName(curObj.getString(FIELD_NAME));

            // Terminal as title
            ret.setTerm(title);

            // Icon url
            tmpStr = getFieldVal(fields, FIELD_CATEGORY_IMAGE);
            // The icon path is relative and gets the site root only when non-empty, so an empty
            // value leaves the icon URL unset.
            if (!tmpStr.equals("")) {
                ret.setIconURL("https://app.example/" + tmpStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Builds a Shop from a boutique node with a non-empty payload. The gate, body, hours, floor,
     * each contact entry, public, map_point, each of the three image entries and the bons_plans
     * object are all read without a fallback for a missing entry. So a shop lacking any of them is
     * rejected as a whole. Only the click-and-collect entry is optional.
     */
    private Shop parseShop(JSONObject obj) {

        if (obj == null) {
            return null;
        }
        JSONObject fields;
        Shop ret;
        String tmpStr;

        try {
            // Only "boutique" nodes are considered as shops
            if(!obj.getString(FIELD_CLASS_ID).
                    equalsIgnoreCase("boutique")) {
                return null;
            }

            // Check whether there is a valid payload ("fields")
            fields = obj.getJSONObject(FIELD_FIELDS);
            if(fields.length() == 0) {
                return null;
            };

            Log.d(TAG, "PARSING Shop");
            // Create shop
            ret = new Shop();
            ret.setObjectID(obj.getInt(FIELD_OBJECT_ID));
            ret.setNodeID(obj.getInt(FIELD_NODE_ID));
            ret.setName(obj.getString(FIELD_NAME));

            // Gate
            ret.setNearGate(getFieldVal(fields, FIELD_GATE));

            // Description
            ret.setDescription(getFieldVal(fields, FIELD_BODY));

            // Open hours
            ret.setOpeningHours(getFieldVal(fields, FIELD_OPEN_HOURS));

            // Floor
            try {
                // A non-numeric floor, including an empty string, falls back to 0; for example "2"
                // gives 2 and "" gives 0.
                ret.setFloor(Integer.valueOf(
                        getFieldVal(fields, FIELD_FLOOR)));
            }catch (NumberFormatException e) {
                ret.setFloor(0);
            }

            // Contacts
            Map<String, String> contacts = new HashMap<String, String>();
            for(int i = 0;i < contactsFields.length; i++) {
                tmpStr = getFieldVal(fields, contactsFields[i]);
                if (!tmpStr.equals("")){
                    contacts.put(contactsKeys[i], tmpStr);
                }
            }
            ret.setContacts(contacts);

            // Acces is restricted
            tmpStr = getFieldVal(fields, FIELD_PUBLIC);
            // Only the exact text "1" marks the shop public; "0", "" or "true" all make it
            // restricted.
            ret.setRestricted(!tmpStr.equals("1"));

            // Get map coordinates
            tmpStr = getFieldVal(fields, FIELD_COORDS);
            // Splits on the literal "|#" and needs exactly three parts, with latitude second and
            // longitude third. For example, "p|#43.6|#7.2" gives (43.6, 7.2). Any other count, or
            // a coordinate that is not a number, leaves the coordinates unset.
            String[] coords = tmpStr.split("\\|#");
            if (coords.length == 3) {
                try {
                    ret.setCoordinates(new LatLng(Double.valueOf(coords[1]), Double.valueOf(coords[2])));
                } catch (NumberFormatException e) {
                    // Coordinates stay unset
                }
            }

            // Pictures
            List<String> picturesURLs = new ArrayList<String>();
            // Each non-empty image path is prefixed with the site root; for example "a.jpg", ""
            // and "c.jpg" give two URLs in that order.
            for(int i = 0; i < picsFields.length; i++) {
                tmpStr = getFieldVal(fields, picsFields[i]);
                if (!tmpStr.equals("")){
                    picturesURLs.add("https://app.example/" + tmpStr);
                }
            }
            ret.setPicturesURLs(picturesURLs);
            // Deals
            Object extra;
            // bons_plans must exist or the shop is rejected; only its extra entry is optional, and
            // a missing or non-array extra is treated as no deals.
            if (fields.getJSONObject(FIELD_DEALS).has(FIELD_EXTRA)) {
                extra =  fields.getJSONObject(FIELD_DEALS).get(FIELD_EXTRA);
            }
            else {
                extra = null;
            }
            if(extra instanceof JSONArray) {
                // Hidden, invisible or incomplete deals come back as -1 and are skipped, so the
                // final array can be shorter than extra.
                List<Integer> dealsOIDsList = new ArrayList<Integer>(((JSONArray)extra).length());
                int tmpDealOid;

                for(int j = 0; j < ((JSONArray)extra).length(); j++) {
                    tmpDealOid = extractDealOidIfVisible(((JSONArray)extra).getJSONObject(j));

                    if(tmpDealOid != -1) {
                        dealsOIDsList.add(tmpDealOid);
                    }
                }
                // Unboxed into an int[] for setDealsOIDs.
                int[] dealsOIDs = new int[dealsOIDsList.size()];
                for (int j = 0; j < dealsOIDsList.size(); j++) {
                    dealsOIDs[j] = dealsOIDsList.get(j);
                }
                ret.setDealsOIDs(dealsOIDs);
            } else {
                // No associated deals
                ret.setDealsOIDs(new int[0]);
            }

            // Click and collect URL
            String collect = null;
            try {
                collect = getFieldVal(fields, FIELD_COLLECT);
            } catch (JSONException e) {
               // If the field is missing an exception will jump here
            }
            // The literal text "null" counts as no URL, as does an empty string.
            if((collect!=null) && !collect.equals("null") && !collect.isEmpty()) {
                ret.setClickAndCollectUrl(collect);
            }
            Log.d(TAG, "parsed shop :" + ret.getNodeID());

        } catch (JSONException e) {
            Log.e(TAG, "ERROR Parsing Shop");

            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Returns the ObjectID unless IsHidden or IsInvisible is "1", and returns -1 when a flag or
     * the id is missing. For example, IsHidden "0", IsInvisible "0" and ObjectID "57" give 57,
     * while IsHidden "1" gives -1.
     */
    private int extractDealOidIfVisible(JSONObject dealObj) {
        if(dealObj == null) {
            return -1;
        }
        try {
            boolean isHidden = dealObj.getString("IsHidden").equals("1");
            boolean isInvisible = dealObj.getString("IsInvisible").equals("1");

            if(isHidden || isInvisible) {
                return -1;
            }
            return Integer.valueOf(dealObj.getString("ObjectID"));

        } catch (JSONException e) {
           return -1;
        }
    }

    /**
     * Reads payload[fieldName].value as text and throws JSONException when the entry or its value
     * key is missing; this is how the parse methods reject incomplete nodes.
     */
    private String getFieldVal(JSONObject field, String fieldName) throws JSONException {
        return field.getJSONObject(fieldName).getString(FIELD_VALUE);
    }

    /**
     * Returns whatever is loaded, possibly null, without checking the cache's age.
     */
    public Map<String, List<ShopCategory>> getShopsHierarchyMap() {
        return _shopsHierarchyMap;
    }

    /**
     * Returns the map only while it exists and the cache is valid. Otherwise it starts a new
     * initShops with the listener and returns null, so the caller must wait for the listener. Each
     * call made while the cache is stale starts another task.
     */
    public  Map<String, List<ShopCategory>> getShopsHierarchyMap(WSCallTaskListener taskListener) {
        if(_shopsHierarchyMap == null ||  !DataUtils.cacheIsValid(SHOPS_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs)) {
            /**
             * If the cache is no more valid, we launch another task, for updating it
             */
            initShops(taskListener);
            return null;
        }
        return _shopsHierarchyMap;
    }

    public ShopCategory getCurCategory() {
        return _curCategory;
    }

    public void setCurCategory(ShopCategory _curCategory) {
        this._curCategory = _curCategory;
    }

    public Shop getCurShop() {
        return _curShop;
    }

    public void setCurShop(Shop _curShop) {
        this._curShop = _curShop;
    }

    /**
     * Filled together with the hierarchy; null before the first successful load.
     */
    public Map<Integer, Shop> getShopsByDealOid() {
        return _shopsByDealOid;
    }

    /**
     * Flattens every category of every terminal into one new list, in the map's iteration order;
     * returns null before any load.
     */
    public List<Shop> getAllShops() {
        if(_shopsHierarchyMap == null) {
            return null;
        }
        List<Shop> shops = new ArrayList<Shop>();

        for (List<ShopCategory> shopsCats : _shopsHierarchyMap.values()) {
            // Iterate over terminals
            Iterator<ShopCategory> itCat = shopsCats.iterator();
            while (itCat.hasNext()) {
                // Iterate over categories
                ShopCategory curCat = itCat.next();

                // Build a set of all shops
                shops.addAll(curCat.getShops());

            }
        }
        return shops;
    }
}
