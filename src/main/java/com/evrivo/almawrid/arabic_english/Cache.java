package com.evrivo.almawrid.arabic_english;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps one instance of each distinct (equals) value. A value's id is its position in
 * insertion order.
 */
public class Cache<T> {
	private final HashMap<T, Integer> ids = new HashMap<T, Integer>();
	private final ArrayList<T> values = new ArrayList<T>();

	/**
	 * Returns the stored value equal to o, or stores o under the next id and returns it.
	 */
	public synchronized T intern(T o) {
		Integer id = ids.get(o);
		if (id != null)
			return values.get(id);
		ids.put(o, values.size());
		values.add(o);
		return o;
	}

	/**
	 * -1 when no equal value is stored.
	 */
	public synchronized int getId(T o) {
		Integer id = ids.get(o);
		return id == null ? -1 : id;
	}

	public synchronized List<T> values() {
		return values;
	}

	public synchronized void clean() {
		ids.clear();
		values.clear();
	}
}
