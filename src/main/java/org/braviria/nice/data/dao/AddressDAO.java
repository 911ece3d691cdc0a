/*
 * Loads airport addresses, each with a name, coordinates and description, from a REST content
 * endpoint and caches them in SharedPreferences. initAddresses runs a WSCallTask tagged TASK_INIT
 * that first tries the cache if it is still valid. Otherwise, when connectivity passes, it fetches
 * the children nodes, parses them and saves the result back to the cache. The boolean outcome goes
 * to the listener, and the loaded list is held in _addresses. getAddresses(listener) returns that
 * list only while the cache is valid; otherwise it starts a reload and returns null.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Address;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to execute requests for the address endpoint EZ WS
 */
public class AddressDAO {

    private static final String TAG = AddressDAO.class.getSimpleName();

    private static final String PREFS_NAME = "AddressPrefsFile";
    private static final String ADDRESSES_CACHE = "ADDRESS_CACHE";
    /**
     * The path asks for the node's children sorted by ascending priority, with their fields
     * included.
     */
    private static final String RESOURCE = "content/node/1529/list/sort/priority/asc?ResponseGroups=Fields";
    private static final String FIELD_TITLE = "nom";
    private static final String FIELD_DESC = "description";
    private static final String FIELD_ADDRESS = "adresse";
    private static final String FIELD_CLASS_ID = "classIdentifier";
    private static final String FIELD_NODE_ID = "nodeId";
    private static final String FIELD_NAME = "objectName";
    private static final String FIELD_CHILDREN = "childrenNodes";
    private static final String FIELD_FIELDS = "fields";
    private static final String FIELD_VALUE = "value";
    public static final String TASK_INIT = "initAddresses";
    /**
     * Volatile because doInBackground writes it on a worker thread and getAddresses reads it from
     * the caller's thread.
     */
    private volatile List<Address> _addresses;
    private String _language;
    private SharedPreferences _prefs;

    public AddressDAO(Context context) {
        this._prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this._language = context.getResources().getString(R.string.language);
    }

    public AsyncTask<Void, Integer, Object> initAddresses(WSCallTaskListener listener) {
        WSCallTask task = new WSCallTask(listener, TASK_INIT) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Because the network branch is an else-if, a valid cache that fails to load
                // returns false without trying the network.
                if (DataUtils.cacheIsValid(ADDRESSES_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs)) {
                    List<Address> cached = DataUtils.loadFromSharedPrefs(
                            ADDRESSES_CACHE, new TypeToken<List<Address>>() {
                            }.getType(), _prefs);

                    if (cached != null) {
                        Log.d(TAG, "Addresses successfully loaded from cache");

                        _addresses = cached;
                        return true;
                    }
                } else if (DataManagerSingleton.getInstance().connectivityTest()) {
                    List<Address> addresses = parseAddresses(fetchAddressREST());

                    // Null means the fetch or the children array failed; an empty parsed list
                    // still counts as success and is cached.
                    if (addresses != null) {
                        _addresses = addresses;
                        // Stored under ADDRESSES_CACHE, the same key that cacheIsValid and
                        // loadFromSharedPrefs read.
                        DataUtils.saveInSharedPrefs(addresses, ADDRESSES_CACHE, _prefs);
                        return true;
                    }
                }

                return false;
            }
        };
        task.execute();
        // The started task is returned so the caller can follow or cancel it.
        return task;
    }

    private JSONArray fetchAddressREST() {
        // Calls the REST WS to fetch data
        JSONObject restResult = RESTWSUtility.callEZWS("https://mobile.airport-app.example/api/ezp/v1/", RESOURCE, true);

        if (restResult == null) {
            Log.e(TAG, "fetchAddressREST restResult is null");
            return null;
        }

        Log.d(TAG, "rest WS RESULT : " + restResult);
        JSONArray children = null;
        try {
            // A missing childrenNodes array is logged and yields null, which parseAddresses
            // reports as failure.
            children = restResult.getJSONArray(FIELD_CHILDREN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return children;
    }

    private List<Address> parseAddresses(JSONArray addresses) {
        List<Address> parsedAddresses = new ArrayList<>();
        if (addresses == null) {
            Log.e(TAG, "parseAddresses receved null addresses");
            return null;
        } else {
            Log.d(TAG, "Nb parkings " + addresses.length());
        }
        for (int i = 0; i < addresses.length(); ++i) {
            try {
                JSONObject curAddress = addresses.getJSONObject(i);

                String classId = curAddress.getString(FIELD_CLASS_ID);
                // Only children of class gmap_address are used; all others are skipped silently.
                if (classId.equalsIgnoreCase("gmap_address")) {
                    JSONObject fields = curAddress.getJSONObject(FIELD_FIELDS);
                    if (fields.length() != 0) {
                        String adresse = getFieldVal(fields, FIELD_ADDRESS);
                        // The value is split on the literal "|#" (the pipe is escaped for the
                        // regex). For example, "Label|#48.85|#2.35" gives latitude 48.85 and
                        // longitude 2.35, and index 0 is ignored.
                        String[] coords = adresse.split("\\|#");
                        Log.d(TAG, "Coords : "+" :"+coords[1]+" , "+coords[2]);
                        LatLng point = new LatLng(Double.valueOf(coords[1]), Double.valueOf(coords[2]));

                        Address address = new Address(getFieldVal(fields, FIELD_TITLE), point, getFieldVal(fields, FIELD_DESC));
                        parsedAddresses.add(address);
                    }
                }
            } catch (JSONException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
                Log.e(TAG, "ERROR Parsing Parkings");
                e.printStackTrace();
            }
        }
        Log.d(TAG, "CurParking :" + addresses);

        return parsedAddresses;
    }

    private String getFieldVal(JSONObject fields, String fieldName) throws JSONException {
        // Each field is an object holding a value string, for example {"nom":{"value":"P1"}}.
        return fields.getJSONObject(fieldName).getString(FIELD_VALUE);
    }

    public List<Address> getAddresses() {
        return _addresses;
    }

    public List<Address> getAddresses(WSCallTaskListener listener) {
        // The in-memory list is returned only while the cache is still valid; otherwise a reload
        // starts, and its result arrives through the listener and a later getAddresses() call.
        if (_addresses != null && DataUtils.cacheIsValid(ADDRESSES_CACHE, DataManagerSingleton.REST_CACHE_DELAY, _prefs)) {
            return _addresses;
        } else {
            initAddresses(listener);
        }
        return null;
    }
}
