// Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android: named properties kept in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return names.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	// 没有该属性时返回 null
	public Object getProperty(String name) {
		// A missing name gives null in this stub, unlike ksoap2's SoapObject, which throws a
		// RuntimeException for an unknown property.
		int index = names.indexOf(name);
		return index < 0 ? null : values.get(index);
	}

	// 属性不存在(或为 nil)时抛出 NullPointerException
	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
