/*
 * Per-key locking contract: try a lock with a bounded wait, then release.
 */
package com.cyvaza.wireless.util.cache.lock;

public interface LockCtrlInterface {
	public boolean tryLock(Object key , long waitMilliseconds );
	public void unLock(Object key);
}
