/*
 * Copies the loaded fields of a ParseObject into a HashMap so the snapshot can go through Java
 * serialization. Typed getters read the values back, with defaults for missing keys.
 */
package com.sybevex.android.extra.model;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.HashMap;

public class ParseProxyObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private HashMap<String, Object> values;

	public ParseProxyObject(
			ParseObject org) {
		values = new HashMap<String, Object>();

		// Keeps only byte[], String, Integer and Boolean values, plus nested ParseUser values,
		// which become ParseProxyObject snapshots themselves. Any other type, such as dates, lists
		// or non-user pointers, is dropped. The class match is exact, so subclasses of ParseUser
		// are not proxied.
		for (String key : org.keySet()) {
			Class<? extends Object> c = org.get(key).getClass();

			if (c == byte[].class || c == String.class || c == Integer.class || c == Boolean.class) {
				values.put(key, org.get(key));
			} else if (c == ParseUser.class) {
				// Nested users are stored as proxies themselves
				ParseProxyObject proxyParseUser = new ParseProxyObject((ParseObject) org.get(key));
				values.put(key, proxyParseUser);
			}
		}
	}

	public HashMap<String, Object> getValues() {
		return values;
	}

	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}

	/**
	 * Missing keys give "", 0, false, an empty array or null in the getters below. A present key
	 * holding a different type throws ClassCastException.
	 */
	public String getString(String key) {
		if (has(key)) {
			return (String) values.get(key);
		} else {
			return "";
		}
	}

	public int getInt(String key) {
		if (has(key)) {
			return (Integer) values.get(key);
		} else {
			return 0;
		}
	}

	public Boolean getBoolean(String key) {
		if (has(key)) {
			return (Boolean) values.get(key);
		} else {
			return false;
		}
	}

	public byte[] getBytes(String key) {
		if (has(key)) {
			return (byte[]) values.get(key);
		} else {
			return new byte[0];
		}
	}

	public ParseProxyObject getParseUser(String key) {
		if (has(key)) {
			return (ParseProxyObject) values.get(key);
		} else {
			return null;
		}
	}

	public Boolean has(String key) {
		return values.containsKey(key);
	}
}
