/*
 * Callback receiving the key and value of an entry removed from a map.
 */
package com.cyvaza.wireless.util.cache.map;

public interface MapItemRemovedCallback<K , V> {
	public void onItemRemoved(K  key , V value);
}
