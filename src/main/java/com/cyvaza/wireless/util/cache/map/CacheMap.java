/*
 * A map whose entries expire by age, can be capped in size with least-recently-used eviction, and
 * can be made stale through dependency keys handled by a CacheTimeOutCtrl. Each value sits in a
 * CacheMapItem node stored in m_dataMap. When a capacity is set, the nodes are also kept in a
 * doubly linked list: put and get move a node to the head, and overflow evicts from the tail.
 * Every removal path first unlocks m_dataMapLock, then passes the removed nodes to the removal
 * callback and recycles them. A separate table, m_lockMap, backs simple per-key advisory locks.
 */
package com.cyvaza.wireless.util.cache.map;

import com.cyvaza.wireless.util.cache.CacheItem;
import com.cyvaza.wireless.util.cache.lock.LockCtrlInterface;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl.UpdateTime;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrlInterface;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一个带有过期时间的Map
 */
public class CacheMap<K, V> extends CacheItem implements Map<K, V> , CacheTimeOutCtrlInterface,LockCtrlInterface {
	/**
	 * Keys currently held through tryLock; the value is always 1. The table is created lazily.
	 */
	private Map<Object, Integer> m_lockMap;	
	private Map<K, CacheMapItem<K, V>> m_dataMap;	
	/**
	 * Guards m_dataMap and the linked list. Removal callbacks run only after this lock is
	 * released.
	 */
	private Lock m_dataMapLock = new ReentrantLock();
	/**
	 * Age limit in milliseconds, or -1 for no age expiry.
	 */
	private long m_cacheTimeout;
	
	/**
	 * 缓存的最大容量
	 */
	private int m_max;
	
	/**
	 * Head is the most recently put or read node and tail is the next to evict; both are
	 * maintained only when m_max > 0.
	 */
	private CacheMapItem<K, V> m_dataListHead;
	private CacheMapItem<K, V> m_dataListTail;
	/**
	 * 时效性等的控制
	 */
	private CacheTimeOutCtrl<K> m_timeOutCtrl;

	public void setCacheTimeOutCtrl(CacheTimeOutCtrl ctrl){
		m_timeOutCtrl = (CacheTimeOutCtrl<K>) ctrl;
	}
	
	public boolean haveTimeOutCtrl(){
		if(m_timeOutCtrl != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Records newestTime for a dependency key, so items listing that key and created before it are
	 * dropped on their next get. The controller is created lazily under a double check on this.
	 */
	public void setTimeOutKey(K key , long newestTime){
		if(key != null){
			if(m_timeOutCtrl == null){
				// 懒加载
				synchronized(this){
					if(m_timeOutCtrl == null){
						// 初始化
						m_timeOutCtrl = new CacheTimeOutCtrl();
						m_timeOutCtrl.setLocal(m_max, m_cacheTimeout);
					}
				}
			}
			m_timeOutCtrl.setTimeOutKey(key, newestTime);
		}
	}
	
	/**
	 * Collects the UpdateTime of each dependency key, skipping keys that have none. It returns
	 * null when there is no controller or no keys, which isTimeout(List) treats as not expired.
	 */
	private List<UpdateTime> getKeyTimeOut(Set<K> key){
		if(m_timeOutCtrl != null && key != null){
			List<UpdateTime> l = new ArrayList<UpdateTime>(key.size());
			UpdateTime t = null;
			for(K kk : key){
				t = m_timeOutCtrl.getKeyTimeOut(kk);
				if(t != null){
					l.add(t);
				}
			}
			return l;
		}
		return null;
	}
	
	/**
	 * 删除的时候的回调处理
	 */
	private MapItemRemovedCallback<K, V> removeReceiver;
	
	public CacheMap() {
		// Unbounded size and no age expiry.
		this(-1 , -1);
	}
	
	public void setRemoveReceiver(MapItemRemovedCallback<K, V> receiver){
		removeReceiver = receiver;
	}
	
	/**
	 * @param size
	 *            缓存的最大容量/小于等于0是不限制容量
	 * @param timeout
	 *            缓存的超时
	 */
	public CacheMap(int size, long timeout) {	
		super("CacheMap" , "CacheMap");
		m_dataMap = new HashMap<K, CacheMapItem<K, V>>();		
		setMaxSize(size);
		setItemTimeOut(timeout); 	
	}
	private void setMaxSize(int size){
		m_max = (size <= 0) ? -1 : size;
	}
	/**
	 * For example, a timeout of 120000 passes 60000 to CacheItem.setTimeOut, while 60000, 10000 or
	 * -1 pass 30000.
	 */
	private void setItemTimeOut(long timeout){
		m_cacheTimeout = (timeout <= 0) ? -1 : timeout;
		if(m_cacheTimeout > (60 * 1000) ){
			super.setTimeOut(m_cacheTimeout / 2);
		}
		else{
			super.setTimeOut(30 * 1000);
		}
	}

	/**
	 * Unlinks a node and moves head or tail past it, matching by key. Callers unlink before
	 * removing from m_dataMap, so the map still counts the node here.
	 */
	private void removeItem(CacheMapItem<K, V> item) {
		if (m_max > 0 && item != null) {
			if(m_dataMap.size() > 0){
				if (m_dataListHead.equals(item)) {
					m_dataListHead = item.getTail();
				}
				if (m_dataListTail.equals(item)) {
					m_dataListTail = item.getHead();
				}
			}
			else{
				m_dataListHead = null;
				m_dataListTail = null;
			}			 
			item.connectHeadAndTail();
		}
	}
	/**
	 * Pushes the node onto the head; if the list was empty, it also becomes the tail.
	 */
	private void addItemAtFirst(CacheMapItem<K, V> item) {
		if (m_max > 0 && item != null) {
			item.setTail(m_dataListHead);
			m_dataListHead = item;
			if (item.getTail() == null) {
				m_dataListTail = item;
			}
		}
	}
	/**
	 * Pops the tail; when it was the only node, head is cleared as well.
	 */
	private CacheMapItem<K, V> removeLastItem() {
		if (m_max > 0 && m_dataListTail != null) {
			CacheMapItem<K, V> itembuf = m_dataListTail;
			if (itembuf.getHead() == null) {
				m_dataListHead = null;
			}
			m_dataListTail = itembuf.getHead();
			itembuf.connectHeadAndTail();
			return itembuf;
		} 
		return null;
	}	
	/*
	 * 直接按照默认时效加入数据
	 */	
	public V put(K key, V value) {
		return put(key, value, null);
	}
	
	@Override
	public void set(Object key, Object value, List<Object> timeOutKey) {
		// The casts are unchecked, and any exception from put is discarded.
		try{
			put((K)key, (V)value , (List<K>)timeOutKey);
		}catch(Exception e){}
	}
	
	/**
	 * 加入到缓存中，可以指定关联的超时key
	 * 
	 * @param timeOutKey
	 *            关联的超时key，可以为空
	 */
	public V put(K key, V value, List<K> timeOutKey) {
		// A null key or null value stores nothing and returns null.
		if (key != null && value != null) {
			CacheMapItem<K, V> item = null;
			checkTimeout();//检查整个Map的过期数据
			Map<K, CacheMapItem<K, V>> removedItems = null;
			m_dataMapLock.lock();
			try {
				item = m_dataMap.get(key);
				// An existing node is unlinked and reused, so it moves to the head and its age
				// restarts from now.
				if (item != null) {
					removeItem(item);// 正常的移出队列
				} else {
					item = new CacheMapItem<K, V>(key);
					m_dataMap.put(key, item);				
				}				
				item.freshCreateTime();
				item.setValue(value);
				// A null or empty list leaves an existing node's earlier dependency keys in place.
				if(timeOutKey != null && timeOutKey.size() > 0){
					Set<K> sl = new HashSet<K>(timeOutKey.size());
					sl.addAll(timeOutKey);
					item.setTimeOutKey(sl);
				}
				addItemAtFirst(item);
				// checkSize
				if (m_max > 0) {
					// 删除多余的缓存
					// 超过的可以只有一个因为一次溢出了一个
					CacheMapItem<K, V> itembuf = null;
					// For example, with m_max 2 holding a (tail) and b, putting c makes the size
					// 3, and a is evicted.
					while (m_dataMap.size() > m_max) {
						itembuf = removeLastItem();
						if (itembuf != null) {
							m_dataMap.remove(itembuf.getKey());
							
							// 触发一个删除事件
							if(removedItems == null){
								removedItems = new HashMap<K, CacheMapItem<K, V>>();
							}
							removedItems.put(itembuf.getKey() , itembuf);
						}
					}
				}
			} finally {
				m_dataMapLock.unlock();
				// Runs even if the body throws, and outside the lock.
				afterItemRemoved(removedItems);//置空和触发删除的回调
			}
			if (item != null) {
				// Returns the value just stored, not the previous one.
				return item.getValue();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public V get(Object key){
		V v = null;
		if(key != null ){
			long timeout = 0;
			// Cutoff time: a node is fresh if its creation time compares above now minus the age
			// limit. With a limit of 5000 and now 100000, a node created at 96000 is kept.
			if (m_cacheTimeout > 0) {
				timeout = System.currentTimeMillis() - m_cacheTimeout;
			}			
			// 检查超时
			CacheMapItem<K, V> item = null;
			m_dataMapLock.lock();
			try {
				item = m_dataMap.get(key);
				if (item != null) {					 
					// Unlinked first, then relinked at the head only if it passes both the age
					// check and the dependency-key check; otherwise it is dropped from the map.
					removeItem(item);
					if ((m_cacheTimeout < 0 || !item.isTimeout(timeout)) && !item.isTimeout(getKeyTimeOut(item.getTimeOutKey()))) {
						addItemAtFirst(item);
						v = item.getValue();
					} else {
						m_dataMap.remove(key);
					}
				}
			} finally {
				m_dataMapLock.unlock();
				// A null v covers both an absent key (item is null, so nothing happens) and an
				// expired node, which is reported and recycled.
				if(v == null){
					afterItemRemoved(item);
				}
			}
		}
		return v;
	}

	@Override
	public void clear() {
		m_dataMapLock.lock();
		try {
			if (m_max > 0) {
				m_dataListHead = null;
				m_dataListTail = null;
			} 
			m_dataMap.clear();
		} finally {
			m_dataMapLock.unlock();
		}		
	}
	
	public V remove(Object key){
		if(key != null ){
			CacheMapItem<K, V> item = null;
			m_dataMapLock.lock();
			try{
				item = m_dataMap.get(key);
				if (item != null) {
					removeItem(item);
					m_dataMap.remove(key);
					// The value is read before the finally block recycles the node and nulls its
					// fields.
					return item.getValue();
				}
			}finally{
				m_dataMapLock.unlock();
				afterItemRemoved(item);
			}
		}
		return null;
	}
 
	/**
	 * 清理超时的项
	 */
	public void cleanTimeoutItem() {		
		// Only age expiry is checked here; dependency-key staleness is detected only by get.
		if (m_cacheTimeout > 0) {
			long timeout = System.currentTimeMillis() - m_cacheTimeout;
			Map<K, CacheMapItem<K, V>> removedItems = null;
			m_dataMapLock.lock();
			try {
				Map.Entry<K, CacheMapItem<K, V>> item = null;
				Iterator<Map.Entry<K, CacheMapItem<K, V>>> it = m_dataMap.entrySet().iterator();
				while (it.hasNext()) {
					item = it.next();
					if (item.getValue().isTimeout(timeout)) {
						removeItem(item.getValue());
						if(removedItems == null){
							removedItems = new HashMap<K, CacheMapItem<K, V>>();
						}
						removedItems.put(item.getKey() , item.getValue());
						// Removed through the iterator after unlinking, so removeItem still sees a
						// non-empty map.
						it.remove();
					}
				}			
			} 
			finally {
				m_dataMapLock.unlock();			
				afterItemRemoved(removedItems);	
			}
 
		}		
	}
	
	private void afterItemRemoved(Map<K, CacheMapItem<K, V>>  items ){
		if(items != null && items.size() > 0){
			for(Map.Entry<K, CacheMapItem<K, V>> en : items.entrySet()){
				afterItemRemoved(en.getValue());
			}
			items.clear();
		}
	}
	
	/**
	 * The callback receives the key and value before recycle nulls them.
	 */
	private void afterItemRemoved(CacheMapItem<K, V>  item ){
		if(item != null){
			afterItemRemoved(item.getKey() , item.getValue());
			item.recycle();
		}
	}

	private void afterItemRemoved(K key , V value){
		if(removeReceiver != null && value != null){
			removeReceiver.onItemRemoved(key, value);
		}		
	}
	
	//----------------------------定时清理---------------------------
	@Override
	protected boolean dataIsOK() {	
		return true;
	}	
	@Override
	protected boolean refreshData() {
		setLastFreshtime();
		cleanTimeoutItem();
		setLastFreshtime();
		return false;
	}
	
	@Override
	public boolean containsKey(Object key) {
		// Reads without the lock and also counts expired nodes that have not been cleaned yet.
		return m_dataMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Goes through values(), so only values that pass the age check match.
		return values().contains(value);
	}

	@Override
	public boolean isEmpty() {
		return m_dataMap.isEmpty();
	}

	@Override
	public int size() {
		return m_dataMap.size();
	}
	
	@Override
	public Set<K> keySet() {
		// Returns the backing map's live key view, read without the lock.
		return m_dataMap.keySet();
	}
	@Override
	public void putAll(Map<? extends K, ? extends V> t) {
		if (t != null) {
			for (K k : t.keySet()) {
				put(k, t.get(k));
			}
		}
	}
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// A snapshot of the nodes themselves, including expired ones; setValue on an entry writes
		// into the node.
		Set<java.util.Map.Entry<K, CacheMapItem<K, V>>> s = m_dataMap.entrySet();
		if (s != null) {
			Set<java.util.Map.Entry<K, V>> ss = new HashSet<java.util.Map.Entry<K, V>>();
			m_dataMapLock.lock();
			try {
				for (Map.Entry<K, CacheMapItem<K, V>> en : s) {
					ss.add(en.getValue());
				}
			} finally {
				m_dataMapLock.unlock();
			}
			return ss;
		}
		return null;
	}
	@Override
	public Collection<V> values() {
		// A snapshot filtered by age only, not by dependency keys.
		Collection<CacheMapItem<K, V>> co = m_dataMap.values();
		if (co != null) {
			List<V> l = new LinkedList<V>();
			m_dataMapLock.lock();
			try {
				for (CacheMapItem<K, V> item : co) {
					if (m_cacheTimeout < 0 || !item.isTimeout(System.currentTimeMillis() - m_cacheTimeout)) {
						l.add(item.getValue());
					}
				}
			} finally {
				m_dataMapLock.unlock();
			}
			return l;
		}
		return null;
	}
	//-------------------------------------------------------------
	private class CacheMapItem<K, V> implements Map.Entry<K, V>, RecycledInterface{
		private UpdateTime m_createTime;
		private K m_key;
		/**
		 * 该条属于哪些key
		 */
		private Set<K> m_timeOutKey;
		private V m_obj;
		private CacheMapItem<K, V> m_head;
		private CacheMapItem<K, V> m_tail;
		
		@Override
		public void recycle() {
			m_createTime = null;
			m_key = null;
			m_timeOutKey = null;
			// A value that is itself recyclable is recycled along with the node.
			if(m_obj != null && m_obj instanceof RecycledInterface){
				((RecycledInterface) m_obj).recycle();
			}
			m_obj = null;
			m_head = null;
			m_tail = null;		
		}
		
		protected CacheMapItem<K, V> getHead() {
			return m_head;
		}

		protected CacheMapItem<K, V> getTail() {
			return m_tail;
		}

		/**
		 * setHead and setTail also set the neighbour's back link, keeping both directions
		 * consistent.
		 */
		protected void setHead(CacheMapItem<K, V> head) {
			m_head = head;
			if (m_head != null) {
				m_head.m_tail = this;
			}
		}

		protected void setTail(CacheMapItem<K, V> tail) {
			m_tail = tail;
			if (m_tail != null) {
				m_tail.m_head = this;
			}
		}

		protected CacheMapItem(K key) {
			m_key = key;
			freshCreateTime();
		}

		/**
		 * Reuses the existing UpdateTime by refreshing it, stamping the current controller.
		 */
		protected void freshCreateTime() {
			if (m_createTime == null) {
				m_createTime = new UpdateTime(System.currentTimeMillis() , m_timeOutCtrl);
			} else {
				m_createTime.fresh(System.currentTimeMillis() , m_timeOutCtrl);
			}
		}

		/**
		 * Expired unless the creation time compares above the cutoff; a node with no creation time
		 * counts as expired.
		 */
		protected boolean isTimeout(long timeoutTime) {
			if (m_createTime != null) {
				if (m_createTime.compareTo(timeoutTime) > 0) {
					return false;
				}
			} 
			return true;
		}
		
		/**
		 * Expired if created before any dependency key's time; with no dependency times, it is
		 * never expired.
		 */
		protected boolean isTimeout(List<UpdateTime> timeoutTime) {
			if (m_createTime != null) {
				if(timeoutTime != null && timeoutTime.size() > 0){
					for(UpdateTime ut : timeoutTime){
						if(m_createTime.compareTo(ut) < 0){
							return true;
						}
					}
					return false;
				}
				else {
					return false;
				}
			} 
			return true;
		}
 

		public V getValue() {
			return m_obj;
		}

		public V setValue(V value) {
			V o = m_obj;
			m_obj = value;
			return o;
		}

		public Set<K> getTimeOutKey() {
			return m_timeOutKey;
		}

		public void setTimeOutKey(Set<K> timeOutKey) {
			m_timeOutKey = timeOutKey;
		}

		/**
		 * Splices the neighbours together. For a head-less node, only the next node's back link is
		 * cleared. The node's own links are then dropped.
		 */
		protected void connectHeadAndTail() {
			if (m_head != null) {
				m_head.setTail(m_tail);
			} else {
				if (m_tail != null) {
					m_tail.setHead(null);
				}
			}
			m_head = null;
			m_tail = null;
		}

		@Override
		public K getKey() {
			return m_key;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			// Equality is by key alone; removeItem relies on this for its head and tail checks.
			if (obj != null && obj instanceof CacheMapItem) {
				return getKey().equals(((CacheMapItem<K, V>) obj).getKey());
			}
			return false;
		}
 
	}

	@Override
	public  boolean tryLock(Object key , long waitMilliseconds ){
		if(key != null){
			if(m_lockMap == null){
				synchronized(this){
					if(m_lockMap == null){
						m_lockMap = new HashMap<Object, Integer>();
					}
				}
			}
			
			if(waitMilliseconds <= 0){
				return tryLockex(key);
			}
			else{
				// 阻塞
				long t = System.currentTimeMillis();
				while(System.currentTimeMillis() - t <= waitMilliseconds){
					if(tryLockex(key)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean tryLockex(Object key){
		Integer n = null;
		// Same monitor as the lazy creation of m_lockMap.
		synchronized(this){
			n = m_lockMap.get(key);
			if(n == null){
				m_lockMap.put(key, 1);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void unLock(Object key) {
		if(m_lockMap != null && key != null){
			synchronized(this){
				m_lockMap.remove(key);
			}
		}
	}
}
