/*
 * Builds a SOAP 1.1 request from a method name and a parameter map and sends it with
 * HttpTransportSE to url under the given SOAP action. It returns the response object of the body.
 * Every exception becomes a logged null, including a response that is not a SoapObject.
 */
package org.braviria.nice.data.dao;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * SOAP 1.1 client (ksoap2) shared by the SOAP DAOs.
 */
public class SOAPWSUtility {

    private static final String TAG = "SOAPWSUtility";

    /**
     * Calls methodName with each entry of params as a parameter and returns the response's only
     * child (envelope.getResponse()), or null on any failure.
     */
    public static SoapObject callWS(String url, String namespace, String soapAction, String methodName, HashMap<String, Object> params) {
        try {
            SoapObject request = new SoapObject(namespace, methodName);
            // Parameters go out in the map's iteration order, which a HashMap leaves unspecified;
            // a null map throws and yields null.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                request.addProperty(param.getKey(), param.getValue());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The .asmx service binds parameters only in the .NET form; NuSOAP reads it too.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // Blocking network call, so it must run off the Android UI thread.
            new HttpTransportSE(url).call(soapAction, envelope);

            return (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            Log.e(TAG, "callWS " + methodName + " failed: " + e);
            return null;
        }
    }
}
