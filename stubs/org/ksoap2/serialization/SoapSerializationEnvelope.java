// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is
// served by no Maven registry). Writes a SOAP 1.1 request (StAX) and reads the response (DOM):
// an element with children, or an empty untyped element, becomes a SoapObject; a text leaf, or an
// empty typed leaf, a String; an xsi:nil element null.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Of ksoap2's settings only dotNet is kept here, and implicitTypes, addMapping and its other
 * options are absent.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET form: the method element declares its namespace as the default one, so its parameters are in it. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The single child of the response element; null when it has none, a Vector of the values
     * when it has several.
     */
    public Object getResponse() {
        // Faults never reach here, because parse throws them. ksoap2 instead keeps a SoapFault in
        // bodyIn and throws it from getResponse.
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response.getPropertyCount() == 0) {
            return null;
        } else if (response.getPropertyCount() == 1) {
            return response.getProperty(0);
        }
        return new Vector<Object>(response.propertyValues);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("v", "Envelope", ENV);
            w.writeNamespace("i", XSI);
            w.writeNamespace("d", XSD);
            w.writeNamespace("c", ENC);
            w.writeNamespace("v", ENV);
            w.writeEmptyElement("v", "Header", ENV);
            w.writeStartElement("v", "Body", ENV);
            SoapObject request = (SoapObject) bodyOut;
            if (dotNet) {
                w.writeStartElement(request.name);
                w.writeDefaultNamespace(request.namespace);
            } else {
                w.writeStartElement("n0", request.name, request.namespace);
                w.writeNamespace("n0", request.namespace);
                w.writeAttribute("id", "o0");
                w.writeAttribute("c", ENC, "root", "1");
            }
            writeProperties(w, request, dotNet ? request.namespace : "");
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private void writeProperties(XMLStreamWriter w, SoapObject object, String namespace) throws XMLStreamException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            Object value = object.getProperty(i);
            w.writeStartElement("", object.propertyNames.get(i), namespace);
            if (value == null) {
                w.writeAttribute("i", XSI, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(w, (SoapObject) value, namespace);
            } else {
                // Every text leaf gets an i:type here, while ksoap2 leaves the i:type out when
                // implicitTypes is set.
                w.writeAttribute("i", XSI, "type", "d:" + xsdType(value));
                w.writeCharacters(value.toString());
            }
            w.writeEndElement();
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstChild(envelope, "Body");
        } catch (Exception e) {
            throw new IOException("unreadable SOAP response: " + e, e);
        }
        Element response = body == null ? null : firstChild(body, null);
        if (response == null) {
            throw new IOException("SOAP response without body");
        }
        if ("Fault".equals(response.getLocalName()) && ENV.equals(response.getNamespaceURI())) {
            Element faultString = firstChild(response, "faultstring");
            throw new IOException("SOAP fault: " + (faultString == null ? "" : faultString.getTextContent()));
        }
        bodyIn = read(response);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Elements that refer to others by href are read as they stand, while ksoap2 resolves such
     * multi-references by id.
     */
    private static Object read(Element element) {
        if ("true".equals(xsiAttribute(element, "nil"))) {
            return null;
        }
        List<Element> children = new ArrayList<Element>();
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        String type = xsiAttribute(element, "type");
        if (children.isEmpty() && (text.length() > 0 || type != null)) {
            // A text leaf becomes a plain String here, where ksoap2 gives a SoapPrimitive whose
            // toString is the same text.
            return text.toString();
        }
        String typeName = type == null ? "anyType" : type.substring(type.indexOf(':') + 1);
        SoapObject object = new SoapObject(element.getNamespaceURI(), typeName);
        for (Element child : children) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    /** The attribute of that local name in an XMLSchema-instance namespace (1999 or 2001), or null. */
    private static String xsiAttribute(Element element, String localName) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node a = element.getAttributes().item(i);
            if (localName.equals(a.getLocalName()) && a.getNamespaceURI() != null
                    && a.getNamespaceURI().endsWith("XMLSchema-instance")) {
                return a.getNodeValue();
            }
        }
        return null;
    }
}
