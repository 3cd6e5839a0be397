/*
 * Base for cache entries that reload themselves once a timeout has passed since their last
 * refresh. checkTimeout, which CacheList.getItem and isChanged call, runs the subclass refreshData
 * either on the caller's thread or on a new background thread. It stores the result as a change
 * flag, and lastIsChanged hands that flag out once. The refresh time is stamped by subclasses, as
 * CacheFileInf does. One lock serialises refreshes and another guards consuming the flag.
 */
package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.ThreadCloser;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 基础的缓存项，需要实现者在绝对时间超时的时候设置setLastFreshtime
 * 
 * 并提供isRight接口用来标志缓存项的有效性
 */
public abstract class CacheItem extends UtilLogger {
	/**
	 * Milliseconds. A value of -1 or 0 turns off both timing out and canDestory.
	 */
	private long m_timeout = -1;
	private String m_CacheItem_Key = null;
	private long m_lastfreshtime = 0;
	private boolean m_ischanged = false;
	private Lock m_ischangedLock = new ReentrantLock();
	private Lock m_checkingLock = new ReentrantLock();
	/**
	 * True from the start of a background refresh until that thread finishes, so checks in between
	 * start no other refresh.
	 */
	private boolean m_process = false;
	
	private boolean noUseThread;
	public boolean isNoUseThread() {
		return noUseThread;
	}
	public void setNoUseThread(boolean noUseThread) {
		this.noUseThread = noUseThread;
	}
	
	/**
	 * 创建默认条目
	 * @param name 标示
	 * @param key 键值
	 */
	protected CacheItem(String name, String key) {
		super(name);
		m_CacheItem_Key = key;
		m_ischanged = false;
	}

	/**
	 * 默认回收资源
	 */
	public void recycle() {
		m_timeout = 0;
		m_CacheItem_Key = null;
		m_lastfreshtime = 0;
		m_ischanged = false;
	}

	/**
	 * 比较
	 */
	public boolean equals(Object obj) {
		// Compares keys only, and an item with no key is never equal to another.
		if (m_CacheItem_Key != null
				&& m_CacheItem_Key.equals(((CacheItem) obj).m_CacheItem_Key)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取键值
	 * @return
	 */
	protected String getKey() {
		return m_CacheItem_Key;
	}

	/**
	 * 检查有效性
	 * @return
	 */
	protected boolean isRight() {
		return dataIsOK();
	}

	/**
	 * 设置超时
	 * @param timeout 超时时间
	 */
	protected void setTimeOut(long timeout) {
		m_timeout = timeout;
	}

	/**
	 * 获取超时时间
	 * @return
	 */
	protected long getTimeOut() {
		return m_timeout;
	}

	/**
	 * 检测超时
	 */
	protected void checkTimeout() {
		if (!timeOut())
			return;

		if (!m_process) {
			if (m_checkingLock.tryLock()) {
				try {
					// Refreshes inline when noUseThread or debug is set, or when the item is over
					// a minute past due. E.g. with a timeout of 30000 and 100000 ms since the last
					// refresh, 70000 > 60000, so it refreshes inline. Otherwise a thread reloads
					// while callers keep the old data.
					if (noUseThread || Tools.isDebug || (System.currentTimeMillis() - m_timeout - m_lastfreshtime) > 60*1000) {
						m_ischanged = refreshData();
						m_checkingLock.unlock();
					} else {
						Thread t = new Thread() {
							public void run() {
								// The thread waits for the lock, then clears m_process and unlocks
								// in finally even if refreshData throws.
								m_checkingLock.lock();
								try {
									m_ischanged = refreshData();
								} catch (Exception e) {
									m_ischanged = false;
									log(e, "refreshData Exception");
								} finally {
									m_process = false;
									m_checkingLock.unlock();
									ThreadCloser.onThreadClose();
								}
							}
						};
						// m_process is set before unlocking and starting the thread, so a
						// concurrent check sees the pending refresh.
						m_process = true;
						m_checkingLock.unlock();
						t.start();
					}
				} catch (Exception e) {
					m_checkingLock.unlock();
					log(e, "create refreshData Thread Exception");
				}
			}
		}
	}

	/**
	 * 判断有效性是否改变
	 * @return
	 */
	protected boolean lastIsChanged() {
		if (m_ischanged) {
			boolean isChanged = false;
			// If another thread holds the lock, this returns false even though the flag is set;
			// that thread is the one that consumes it.
			if (m_ischangedLock.tryLock()) {
				try {
					if (m_ischanged) {
						m_ischanged = false;
						isChanged = true;
					}
				} finally {
					m_ischangedLock.unlock();
				}
			}
			return isChanged;
		}
		return false;
	}

	/**
	 * 判断缓存元素的刷新状态
	 * @return
	 */
	protected boolean isChanged() {
		checkTimeout();
		return lastIsChanged();
	}

	/**
	 * 检查处理
	 */
	protected void cleanCheck() {
		m_lastfreshtime = 0;
	}

	/**
	 * 判断是否可以被删除
	 * @return
	 */
	protected boolean canDestory() {
		// True when more than five timeouts past due, using integer division; e.g. timeout 10000
		// and 70000 since refresh gives (70000-10000)/10000 = 6 > 5.
		if (m_timeout > 0
				&& ((System.currentTimeMillis() - m_timeout - m_lastfreshtime)
						/ m_timeout > 5)) {
			return true;
		}

		return false;
	}

	/**
	 * 设置最后更新时间
	 */
	protected void setLastFreshtime() {
		m_lastfreshtime = System.currentTimeMillis();
	}

	/**
	 * 判断是否超时
	 * @return
	 */
	private boolean timeOut() {
		// A last refresh of 0, as for a new item or after cleanCheck, counts as timed out at once.
		if (m_timeout > 0 && m_lastfreshtime < (System.currentTimeMillis()
				- m_timeout)) {
			return true;
		}
		return false;
	}

	/**
	 * 缓存元素的刷新接口
	 * @return
	 */
	protected abstract boolean refreshData();

	/**
	 * 获取缓存元素的有效性
	 * @return
	 */
	protected abstract boolean dataIsOK();
}
