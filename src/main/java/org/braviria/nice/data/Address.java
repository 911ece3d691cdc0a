/*
 * Mutable holder for a named location: a display name, LatLng coordinates and a description.
 */
package org.braviria.nice.data;

import com.google.android.gms.maps.model.LatLng;

public class Address {
	private String _name;
	private LatLng _address;
	private String _desc;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public Address() {

	}

	public Address(String name, LatLng address, String desc) {
		_name = name;
		_address = address;
		_desc = desc;
	}

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public LatLng getAddress() {
		return _address;
	}
	public void setAddress(LatLng address) {
		_address = address;
	}
	public String getDesc() {
		return _desc;
	}
	public void setDesc(String desc) {
		_desc = desc;
	}
}
