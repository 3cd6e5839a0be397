/*
 * Per-item callback that handles one V value and reports a boolean result.
 */
package com.cyvaza.wireless.util.pool.distribute;

public interface ListDataDistributerInterface<V> {
    boolean dowithData(V value);
}
