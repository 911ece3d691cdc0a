/*
 * Keeps the deals in memory as a two-element array, one map per terminal, each from zone key to
 * deals by object ID, and links every deal to the shop that lists it. initDeals loads the deals on
 * a background task, from the shared-prefs cache or else from the content service through
 * fetchDeals and parseDeals. It then publishes the array in the volatile field and runs linkShops
 * with the shop map last given to setShopsForDeals. Deals and shops can arrive in either order, so
 * both initDeals and setShopsForDeals link, and the transient shop link is rebuilt after every
 * cache load.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braviria.nice.Urls;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Deal;
import org.braviria.nice.data.Shop;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the deals from the eZ deals tree and groups them by terminal and zone: the parent node of
 * a deal tells its terminal and zone (Urls.DEALS_*_NID). Deals are cached in shared prefs for two
 * hours, and linked to their shops through the shops' deal object IDs.
 */
public class DealDAO {

    private static final String TAG = DealDAO.class.getSimpleName();

    public static final String TASK_INIT = "initDeals";

    /**
     * Keys of the zone maps; they are also written into the cached JSON.
     */
    public static final String KEY_AELIA = "Aelia";
    public static final String KEY_SCHENGEN = "Schengen";
    public static final String KEY_NON_SCHENGEN = "NSchengen";

    private static final String PREFS_NAME = "DealsPrefsFile";
    private static final String DEALS_CACHE = "DEALS_CACHE";
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private static final long CACHE_DURATION = 2 * 60 * 60 * 1000;

    private static final String FIELD_CLASS_ID = "classIdentifier";
    private static final String FIELD_NODE_ID = "nodeId";
    private static final String FIELD_OBJECT_ID = "objectId";
    private static final String FIELD_PARENT_NID = "parentNodeID";
    private static final String FIELD_NAME = "objectName";
    private static final String FIELD_CHILDREN = "childrenNodes";
    private static final String FIELD_FIELDS = "fields";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_BODY = "body";
    private static final String FIELD_IMAGE = "image";

    /**
     * Parent node IDs of the deals, per terminal, in the order of the zone keys below.
     */
    private static final int[][] ZONE_NIDS = {
            {Urls.DEALS_AELIA_T1_NID, Urls.DEALS_SCHEN_T1_NID, Urls.DEALS_N_SCHEN_T1_NID},
            {Urls.DEALS_AELIA_T2_NID, Urls.DEALS_SCHEN_T2_NID, Urls.DEALS_N_SCHEN_T2_NID}
    };
    /**
     * Index-aligned with the columns of ZONE_NIDS: deals whose parent is ZONE_NIDS[t][z] go to
     * terminal t under ZONE_KEYS[z].
     */
    private static final String[] ZONE_KEYS = {KEY_AELIA, KEY_SCHENGEN, KEY_NON_SCHENGEN};

    /**
     * [0] terminal 1, [1] terminal 2; zone key to deals by object ID. Replaced whole.
     */
    private volatile Map<String, Map<Integer, Deal>>[] _deals;
    /**
     * The shop for each deal object ID, as last passed to setShopsForDeals, and null before that.
     * It is volatile because the background task reads it.
     */
    private volatile Map<Integer, Shop> _shopsByDealOid;
    private SharedPreferences _prefs;

    public DealDAO(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the deals from the cache while it is valid, else from the server, and links them to
     * the shops known so far. The listener gets TASK_INIT with true when the deals are loaded.
     */
    public AsyncTask<Void, Integer, Object> initDeals(WSCallTaskListener listener) {
        WSCallTask task = new WSCallTask(listener, TASK_INIT) {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, Map<Integer, Deal>>[] deals = null;
                boolean fromCache = false;

                // A valid cache that fails to load leaves deals null and falls through to the
                // network.
                if (DataUtils.cacheIsValid(DEALS_CACHE, CACHE_DURATION, _prefs)) {
                    deals = DataUtils.loadFromSharedPrefs(DEALS_CACHE,
                            new TypeToken<Map<String, Map<Integer, Deal>>[]>() {
                            }.getType(), _prefs);
                    // fromCache decides below whether to save, so loading from the cache never
                    // rewrites the entry.
                    fromCache = deals != null;
                }

                // The network is used only when the cache gave nothing and the connectivity test
                // passes. Offline with an expired cache ends in false.
                if (deals == null && DataManagerSingleton.getInstance().connectivityTest())
                    deals = parseDeals(fetchDeals());

                if (deals == null)
                    return false;

                // Published before linking, so a setShopsForDeals call meanwhile links them too.
                _deals = deals;
                linkShops(deals, _shopsByDealOid);

                if (fromCache)
                    Log.d(TAG, "Deals successfully loaded from cache");
                else
                    DataUtils.saveInSharedPrefs(deals, DEALS_CACHE, _prefs);
                return true;
            }
        };
        task.execute();
        return task;
    }

    /**
     * Returns the "childrenNodes" array, or null when the call failed or the key is absent.
     */
    private JSONArray fetchDeals() {
        JSONObject restResult = RESTWSUtility.callEZWS(Urls.CONTENT_URL, Urls.DEALS_RESOURCE, true);

        if (restResult == null) {
            Log.e(TAG, "fetchDeals restResult is null");
            return null;
        }

        try {
            return restResult.getJSONArray(FIELD_CHILDREN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every zone key exists in both maps, even when empty. Nodes under other parents (the zone
     * folders themselves) are left out, and so is a deal missing a field. Null only for a null
     * array.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<Integer, Deal>>[] parseDeals(JSONArray nodes) {
        if (nodes == null)
            return null;

        // Java does not allow generic array creation, hence the raw Map array and the unchecked
        // warning suppressed above.
        Map<String, Map<Integer, Deal>>[] deals = new Map[ZONE_NIDS.length];

        // Every zone map exists before parsing, so the put below never meets a missing key, and
        // empty zones still appear.
        for (int term = 0; term < ZONE_NIDS.length; term++) {
            deals[term] = new LinkedHashMap<String, Map<Integer, Deal>>();
            for (String key : ZONE_KEYS) {
                deals[term].put(key, new LinkedHashMap<Integer, Deal>());
            }
        }

        for (int i = 0; i < nodes.length(); i++) {
            try {
                JSONObject node = nodes.getJSONObject(i);
                // A missing parent ID throws, which skips the node.
                int parentId = node.getInt(FIELD_PARENT_NID);

                for (int term = 0; term < ZONE_NIDS.length; term++) {
                    for (int zone = 0; zone < ZONE_KEYS.length; zone++) {
                        // A node whose parent is Urls.DEALS_N_SCHEN_T1_NID goes to deals[0] under
                        // "NSchengen". Each matching slot gets its own Deal from a fresh
                        // parseDeal.
                        if (ZONE_NIDS[term][zone] == parentId) {
                            Deal deal = parseDeal(node);
                            // Keyed by object ID, so a later node with the same object ID in the
                            // same zone replaces the earlier deal. The LinkedHashMap keeps the
                            // first deal's position.
                            deals[term].get(ZONE_KEYS[zone]).put(deal.getObjectID(), deal);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "ERROR Parsing Deal");
                e.printStackTrace();
            }
        }
        return deals;
    }

    private Deal parseDeal(JSONObject node) throws JSONException {
        // The body, image, node ID, object ID and name are all required. Only an empty image value
        // is tolerated, and it gives a null picture.
        JSONObject fields = node.getJSONObject(FIELD_FIELDS);
        String image = getFieldVal(fields, FIELD_IMAGE);

        return new Deal(node.getInt(FIELD_NODE_ID), node.getInt(FIELD_OBJECT_ID),
                node.getString(FIELD_NAME), getFieldVal(fields, FIELD_BODY),
                image.equals("") ? null : Urls.EZ_SERVER_URL + image);
    }

    private String getFieldVal(JSONObject fields, String fieldName) throws JSONException {
        // Each field is an object whose "value" holds the content. A missing field or value throws
        // JSONException to the caller.
        return fields.getJSONObject(fieldName).getString(FIELD_VALUE);
    }

    /**
     * Gives each deal the shop that lists its object ID, or none.
     */
    private static void linkShops(Map<String, Map<Integer, Deal>>[] deals, Map<Integer, Shop> shopsByDealOid) {
        // Overwrites every deal's shop, so a null map unlinks all deals and a newer map drops old
        // links.
        for (Map<String, Map<Integer, Deal>> terminal : deals) {
            for (Map<Integer, Deal> zone : terminal.values()) {
                for (Deal deal : zone.values()) {
                    deal.setShop(shopsByDealOid != null ? shopsByDealOid.get(deal.getObjectID()) : null);
                }
            }
        }
    }

    /**
     * [0] terminal 1, [1] terminal 2, each with the keys "Aelia", "Schengen" and "NSchengen". Null
     * until the deals are loaded.
     */
    public Map<String, Map<Integer, Deal>>[] getDeals() {
        return _deals;
    }

    /**
     * The loaded deals with these object IDs, in the order of the IDs; unknown IDs are left out.
     * Null until the deals are loaded.
     */
    public List<Deal> getDealsWithOID(int[] oids) {
        // The field is read once, so the whole lookup uses one array even if a load replaces it
        // meanwhile.
        Map<String, Map<Integer, Deal>>[] deals = _deals;

        if (deals == null)
            return null;

        List<Deal> result = new ArrayList<Deal>();
        // Every terminal and zone is searched for each ID. Deal has no equals, so contains
        // compares identity: with oids {5, 9, 5} and only 5 loaded, the deal for 5 is added once.
        // The same object ID loaded in two zones gives two Deal objects, and both are added.
        for (int oid : oids) {
            for (Map<String, Map<Integer, Deal>> terminal : deals) {
                for (Map<Integer, Deal> zone : terminal.values()) {
                    Deal deal = zone.get(oid);
                    if (deal != null && !result.contains(deal))
                        result.add(deal);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the shops by deal object ID (null when the shops are not loaded) for the deals loaded
     * later, and links the deals already loaded.
     */
    public void setShopsForDeals(Map<Integer, Shop> shopsByDealOid) {
        // Stored first, so a load that publishes after this point links with this map.
        _shopsByDealOid = shopsByDealOid;

        // When the deals are not loaded yet, initDeals links them later from _shopsByDealOid.
        Map<String, Map<Integer, Deal>>[] deals = _deals;
        if (deals != null)
            linkShops(deals, shopsByDealOid);
    }
}
