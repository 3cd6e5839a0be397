/*
 * Single-method listener whose onItemRemoved receives one item of type V.
 */
package com.cyvaza.wireless.util.cache.list;

public interface ListItemRemovedCallback<V> {
	void onItemRemoved(V item);
}
