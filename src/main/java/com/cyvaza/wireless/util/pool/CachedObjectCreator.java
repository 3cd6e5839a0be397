/*
 * Callback contract for creating T instances on demand through createCachedObject.
 */
package com.cyvaza.wireless.util.pool;

public interface CachedObjectCreator<T> {
    T createCachedObject();
}
