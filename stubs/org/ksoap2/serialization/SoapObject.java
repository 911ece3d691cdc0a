// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (ksoap2 is served by no Maven
// registry). Written from the app's callers: a SOAP element with ordered, named properties.
// Property values are Strings (text leaves), nested SoapObjects, or null (xsi:nil).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * ksoap2's SoapObject holds PropertyInfo entries and has getName and getNamespace, but here name
 * and namespace are read only within this package.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /**
     * The first property of that name. A missing property throws a RuntimeException.
     */
    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyNames.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
