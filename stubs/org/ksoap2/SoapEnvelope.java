// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (ksoap2 is served by no Maven registry):
// the SOAP version constant and the outgoing/incoming bodies, as SOAPWSUtility uses them.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ksoap2's envelope is concrete and works on XmlSerializer and XmlPullParser, but here write and
 * parse are abstract stream methods.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole envelope holding bodyOut. */
    public abstract void write(OutputStream out) throws IOException;

    /** Reads a response envelope into bodyIn; a SOAP fault is thrown as an IOException. */
    public abstract void parse(InputStream in) throws IOException;
}
