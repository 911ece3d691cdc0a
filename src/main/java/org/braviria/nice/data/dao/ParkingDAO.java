/*
 * Loads car park data from a SOAP service and keeps it in memory. initParkings starts a background
 * task that calls the list method with the app's language, parses the reply into Parking objects
 * and records the fetch time. fetchParkingDetails fills a single Parking in place from a detail
 * call and puts it back into the list. Both methods return null instead of a task when offline.
 * The list is a volatile field, replaced on the background thread and read through the getters.
 */
package org.braviria.nice.data.dao;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.WSCallTask;
import org.ksoap2.serialization.SoapObject;

public class ParkingDAO
{
    private static final String TAG = "ParkingDAO";

    public static final String TASK_INIT = "initParkings";
    public static final String TASK_FETCH_PARK = "fetchParking";

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/";

    private static final String FIELD_RESULT = "result";
    private static final String FIELD_PARKS = "parks";
    private static final String FIELD_PARK = "park";

    private volatile List<Parking> _parkings;
    private Parking _curParking;
    /**
     * Wall-clock milliseconds of the last successful list fetch; stays 0 until one succeeds.
     */
    private long _parkingsFetchStamp;
    /**
     * Only stored and returned; nothing in this class reads it otherwise.
     */
    private String _term;
    private String _language;


    /**
     * Constructor
     */
    public ParkingDAO(Context ctx)
    {
        _term = "";
        // Read once from resources and sent as the language argument of both service calls.
        _language = ctx.getResources().getString(R.string.language);
    }

    // FETCH PARKINGS
    public AsyncTask<Void, Integer, Object> initParkings(WSCallTaskListener listener)
    {
        DataManagerSingleton dataMgr = DataManagerSingleton.getInstance();
        if (!dataMgr.connectivityTest())
        {
            return null;
        }

        return new WSCallTask(listener, TASK_INIT)
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                return initParkings();
            }
        }.execute();
    }

    /**
     * Identical to initParkings, since there is no cache to bypass.
     */
    public AsyncTask<Void, Integer, Object> updateParkings(WSCallTaskListener listener)
    {
        return initParkings(listener);
    }

    /**
     * Runs on the background thread. A null reply returns false and keeps the previous list and
     * stamp.
     */
    private boolean initParkings()
    {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("language", _language);
        SoapObject parkingsSoap = callParkingsSoapWS("getcarparksonlinex", arguments);

        if (parkingsSoap == null)
        {
            return false;
        }

        // For a non-null reply parseParkingsSoap never returns null, so a successful call always
        // replaces the list, possibly with an empty one.
        _parkings = parseParkingsSoap(parkingsSoap);

        Time now = new Time();
        now.setToNow();
        _parkingsFetchStamp = now.toMillis(false);

        return true;
    }

    public AsyncTask<Void, Integer, Object> fetchParkingDetails(final Parking parking, WSCallTaskListener listener)
    {
        DataManagerSingleton dataMgr = DataManagerSingleton.getInstance();
        if (!dataMgr.connectivityTest())
        {
            return null;
        }

        return new WSCallTask(listener, TASK_FETCH_PARK)
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("language", _language);
                arguments.put("id", parking.getID());
                SoapObject list = callParkingsSoapWS("getcarparkx", arguments);

                if (list == null)
                {
                    return false;
                }

                SoapObject parkingSoap = (SoapObject) list.getProperty(FIELD_PARK);

                try
                {
                    // fillWithData updates this same object, so any holder of the Parking sees the
                    // new details. A rejected reply returns false and leaves the list unchanged.
                    parking.fillWithData(parkingSoap);
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }

                // indexOf relies on Parking.equals. If the list holds an equal but different
                // instance, that instance is replaced by the filled one, so the list and the
                // caller share one object.
                int pos = _parkings.indexOf(parking);

                if (pos != -1 && _parkings.get(pos) != parking)
                {
                    _parkings.set(pos, parking);
                }

                return true;
            }
        }.execute();
    }

    /**
     * Recursively looks for the node carrying "result", descending into the first SoapObject child
     * of any node that lacks it. A result of -1 yields an empty list. Otherwise each child of
     * "parks" becomes a Parking, and children whose constructor throws IllegalArgumentException
     * are skipped. Null is returned only for null input.
     */
    private List<Parking> parseParkingsSoap(final SoapObject parkingsSoap)
    {
        List<Parking> parkings = new ArrayList<Parking>();

        if (parkingsSoap == null)
        {
            return null;
        }

        // if parking enter here
        if (parkingsSoap.hasProperty(FIELD_RESULT))
        {
            Log.d(TAG, "Entering the methodnameResult property");
            String resultSt = parkingsSoap.getPropertyAsString(FIELD_RESULT);

            if (Integer.valueOf(resultSt).intValue() == -1)
            {
                return parkings;
            }

            if (parkingsSoap.hasProperty(FIELD_PARKS))
            {
                SoapObject parksSoap = (SoapObject) parkingsSoap.getProperty(FIELD_PARKS);

                for (int i = 0; i < parksSoap.getPropertyCount(); i++)
                {
                    Parking parking;
                    try
                    {
                        SoapObject parkSoap = (SoapObject) parksSoap.getProperty(i);
                        parking = new Parking(parkSoap);
                    }
                    catch (IllegalArgumentException e)
                    {
                        continue;
                    }
                    parkings.add(parking);
                }
            }
        }
        else
        {
            // Only the first SoapObject child is searched, and its siblings are never tried. With
            // no object children the empty list is returned.
            for (int i = 0; i < parkingsSoap.getPropertyCount(); i++)
            {
                if (parkingsSoap.getProperty(i) instanceof SoapObject)
                {
                    return parseParkingsSoap((SoapObject) parkingsSoap.getProperty(i));
                }
            }
        }

        return parkings;
    }

    private SoapObject callParkingsSoapWS(String methodName, HashMap<String, Object> arguments)
    {
        return SOAPWSUtility.callWS("https://parking.example/parkingservices.asmx", NAMESPACE, SOAP_ACTION + methodName, methodName, arguments);
    }

    public List<Parking> getParkings()
    {
        return _parkings;
    }

    /**
     * A null list starts a load and returns null. An empty list, for example after a -1 result, is
     * returned as it is and triggers no reload.
     */
    public List<Parking> getParkings(WSCallTaskListener listener)
    {
        if (_parkings == null)
        {
            initParkings(listener);
            return null;
        }

        return _parkings;
    }

    public Parking getCurParking()
    {
        return _curParking;
    }

    public void setCurParking(Parking curParking)
    {
        _curParking = curParking;
    }

    public long getParkingsFetchStamp()
    {
        return _parkingsFetchStamp;
    }

    public void setCurTerm(String term)
    {
        _term = term;
    }

    public String getCurTerm()
    {
        return _term;
    }
}
