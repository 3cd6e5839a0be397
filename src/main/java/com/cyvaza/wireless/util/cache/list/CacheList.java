/*
 * Keeps a newest-first list of values, each wrapped with the time it was added, and trims it by
 * count, age and closed state, exposing it as a List. add and its variants insert at the head, and
 * refreshData, the CacheItem refresh hook, runs cleanTimeoutItem, which cuts from the tail where
 * the oldest entries sit. Entries dropped by trimming or clear, taken by remove(int), or skipped
 * as closed by the getAndRemove methods go to the optional removal callback and are then recycled,
 * which clears their value and time. A ReentrantLock guards changes to the backing LinkedList. get
 * and toArray read newest first, while iterator and listIterator return oldest first.
 */
package com.cyvaza.wireless.util.cache.list;

import com.cyvaza.wireless.util.cache.CacheItem;
import com.cyvaza.wireless.util.recycle.HaveClosedInterface;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 带超时特性的缓存链表，该类继承了CacheItem 会根据链表的长度或者保留时长移除过期的数据
 * 
 * @param <V>
 *            数据类型
 */
public class CacheList<V> extends CacheItem implements List<V>{

	/**
	 * Index 0 holds the newest entry and the tail the oldest; cleanTimeoutItem relies on this
	 * order to stop early.
	 */
	private LinkedList<CacheListItem> list = new LinkedList<CacheListItem>();
	private Lock m_dataListLock ;
	/**
	 * A value of zero or less turns off the count limit; the same holds for maxTime and the age
	 * limit.
	 */
	private int max;
	private long maxTime;
	private ListItemRemovedCallback<V> removeReceiver;
	
	/**			是否存在可以关闭的对象,true表示有可以关闭的对象,false表示没有可以关闭的对象*/
	private boolean haveClosedInterface;

	/**
	 * 构造函数
	 * 
	 * @param max
	 *            最大长度
	 * @param maxTime
	 *            最大保留时长，单位毫秒
	 */
	public CacheList(int max, long maxTime) {
		super("CacheList", "CacheList");
		this.max = max;
		this.maxTime = maxTime;
		// With maxTime 0 the refresh timeout falls back to 30 * 1000 = 30000 ms, so closed and
		// count trimming still run without an age limit.
		setTimeOut(maxTime > 0 ? maxTime : 30 * 1000);
		m_dataListLock = new ReentrantLock();
	}

	public void setRemoveReceiver(ListItemRemovedCallback<V> receiver) {
		removeReceiver = receiver;
	}

	@Override
	protected boolean dataIsOK() {
		return true;
	}

	@Override
	protected boolean refreshData() {
		setLastFreshtime();
		cleanTimeoutItem();
		setLastFreshtime();
		return true;
	}

	private void cleanTimeoutItem() {
		if (list.size() > 0) {
			LinkedList<CacheListItem> removedItems = null;
			
			if(haveClosedInterface) {
				CacheListItem ci = null;
				m_dataListLock.lock();
				// Walks from the tail down so removing index i does not shift the indices still to
				// visit.
				for (int i = list.size() - 1; i >= 0; i--) {
					ci = list.get(i);
					if(ci.isClosed()) {
						list.remove(i);
						if (removedItems == null) {
							removedItems = new LinkedList<CacheListItem>();
						}
						removedItems.addLast(ci);
					}
				}
				m_dataListLock.unlock();
			}
			
			if (max > 0) {
				m_dataListLock.lock();
				// Example: size 12 and max 10 remove the two tail entries, the oldest ones.
				while (list.size() > max) {
					if (removedItems == null) {
						removedItems = new LinkedList<CacheListItem>();
					}
					removedItems.addLast(list.removeLast());
				}
				m_dataListLock.unlock();
			}

			if (maxTime > 0) {
				CacheListItem item = null;
				long t = System.currentTimeMillis();

				// Ages grow toward the tail, so the loop stops at the first unexpired entry.
				// Example: maxTime 5000 and now 10000 remove a tail with t 4000 (age 6000), then
				// stop at t 6000 (age 4000).
				while (list.size() > 0) {
					item = list.peekLast();
					if (item != null) {
						if (t - item.t > maxTime) {
							if (removedItems == null) {
								removedItems = new LinkedList<CacheListItem>();
							}
							m_dataListLock.lock();
							list.pollLast();
							m_dataListLock.unlock();
							removedItems.addLast(item);
						} else {
							break;
						}
					} else {
						if (removedItems == null) {
							removedItems = new LinkedList<CacheListItem>();
						}
						m_dataListLock.lock();
						list.pollLast();
						m_dataListLock.unlock();
						removedItems.addLast(item);
					}
				}
			}
			// Callbacks run only after every lock here is released, on entries already detached.
			afterItemRemoved(removedItems);
		}
	}

	private void afterItemRemoved(List<CacheListItem> items) {
		if (items != null && items.size() > 0) {
			for (CacheListItem ci : items) {
				if (ci != null) {
					// The callback must get the value before recycle clears it.
					afterItemRemoved(ci.e);
					ci.recycle();
				}
			}
		}
	}

	protected void afterItemRemoved(V v) {
		if (removeReceiver != null && v != null) {
			removeReceiver.onItemRemoved(v);
		}
	}

	@Override
	public boolean add(V e) {
		if (e != null) {
			checkTimeout();
			// Once any added value implements HaveClosedInterface this flag stays true, so every
			// later refresh scans for closed entries.
			haveClosedInterface = haveClosedInterface|(e instanceof HaveClosedInterface);
			m_dataListLock.lock();
			list.addFirst(new CacheListItem(e));
			m_dataListLock.unlock();
		}
		return e != null;
	}

	@Override
	public void add(int index, V element) {
		// The index is ignored and the element goes to the head, as with add.
		add(element);
	}

	@Override
	public boolean addAll(Collection<? extends V> c) {
		boolean ok = false;
		for (V e : c) {
			// ok becomes true if at least one non-null element was added.
			ok = ok | add(e);
		}
		return ok;
	}

	@Override
	public boolean addAll(int index, Collection<? extends V> c) {
		return addAll(c);
	}

	@Override
	public void clear() {
		if (list.size() > 0) {
			CacheListItem ci = null;
			m_dataListLock.lock();
			while (!list.isEmpty()) {
				ci = list.removeFirst();
				afterItemRemoved(ci.e);
				ci.recycle();
			}
			m_dataListLock.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {
		// LinkedList.contains calls equals on this wrapper, which compares wrapped values, so an
		// equal value matches its entry.
		return list.contains(new CacheListItem((V) o));
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return getRealList(0).containsAll(c);
	}

	@Override
	public V get(int index) {
		checkTimeout();
		// An index outside the list returns null instead of throwing; index 0 is the newest value.
		if(index >= list.size()) {
			return null;
		}
		if (index< 0) {
			return null;
		}
		V v = list.get(index).e;
		return v;
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(new CacheListItem((V) o));
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<V> iterator() {
		return getRealList(0).iterator();
	}

	private List<V> getRealList(int index) {
		List<V> l = new LinkedList<V>();
		if (list.size() > 0) {
			m_dataListLock.lock();
			if (index < 0) {
				index = 0;
			}
			// Copies in reverse, oldest first, down to position index. Example: list [c, b, a]
			// with c newest and index 1 gives [a, b]. Iterators therefore work on a snapshot.
			for (int i = list.size() - 1; i >= index; i--) {
				l.add(list.get(i).e);
			}
			m_dataListLock.unlock();
		}
		return l;
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(new CacheListItem((V) o));
	}

	@Override
	public ListIterator<V> listIterator() {
		return getRealList(0).listIterator();
	}

	@Override
	public ListIterator<V> listIterator(int index) {
		return getRealList(index).listIterator();
	}

	@Override
	public boolean remove(Object o) {
		return false;
	}

	@Override
	public V remove(int index) {
		m_dataListLock.lock();
		CacheListItem item;
		try {
			// A bad index makes LinkedList throw, and the finally still releases the lock.
			item = list.remove(index);
		} finally {
			m_dataListLock.unlock();
		}
		if (item != null) {
			// The value is kept before recycle clears it.
			V v = item.e;
			afterItemRemoved(item.e);
			item.recycle();
			return v;
		}
		return null;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		m_dataListLock.lock();
		// Entries dropped here are neither passed to the callback nor recycled.
		boolean ok = list.removeIf(item -> c.contains(item.e));
		m_dataListLock.unlock();
		return ok;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		m_dataListLock.lock();
		boolean ok = list.removeIf(item -> !c.contains(item.e));
		m_dataListLock.unlock();
		return ok;
	}

	@Override
	public V set(int index, V element) {
		// Nothing is replaced; the element is added at the head and returned.
		add(element);
		return element;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<V> subList(int fromIndex, int toIndex) {
		m_dataListLock.lock();
		List<CacheListItem> sub;
		try {
			sub = list.subList(fromIndex, toIndex);
		} finally {
			m_dataListLock.unlock();
		}
		
		// Returns a copy of the values, or null for an empty range.
		if (sub != null && sub.size() > 0) {
			List<V> values = new ArrayList<V>();
			for (CacheListItem item : sub) {
				values.add(item.e);
			}
			return values;
		}

		return null;
	}

	@Override
	public Object[] toArray() {
		m_dataListLock.lock();
		Object[] array = new Object[list.size()];
		// Same newest-first order as get.
		for (int i = list.size() - 1; i >= 0; i--) {
			array[i] = list.get(i).e;
		}
		m_dataListLock.unlock();
		return array;
	}

	public V getAndRemoveFirst() {
		if (list.size() > 0) {
			CacheListItem item = null;
			// Keeps polling from the head while the last polled entry is closed, passing each
			// closed one to the callback and recycling it.
			while (list.size() > 0 && (item == null || item.isClosed())) {//去掉已经断开的连接
				if (item != null) {
					afterItemRemoved(item.e);
					item.recycle();
				}
				
				m_dataListLock.lock();
				item = list.pollFirst();
				m_dataListLock.unlock();
			}
			// Handles the list running out while the final polled entry is still closed.
			if (item != null && item.isClosed()) { afterItemRemoved(item.e); item.recycle(); item = null; }
			if(item != null) {
				V v = item.e;
				// The returned value is not passed to the callback; only its wrapper is recycled.
				item.recycle();
				return v;
			}
		}
		return null;
	}

	public V getAndRemoveLast() {
		if (list.size() > 0) {
			CacheListItem item = null;
			while (list.size() > 0 && (item == null || item.isClosed())) {//去掉已经断开的连接
				if (item != null) {
					afterItemRemoved(item.e);
					item.recycle();
				}
				m_dataListLock.lock();
				// Same as getAndRemoveFirst but takes from the tail, the oldest end.
				item = list.pollLast();
				m_dataListLock.unlock();
			}
			
			if (item != null && item.isClosed()) { afterItemRemoved(item.e); item.recycle(); item = null; }
			if(item != null) {
				V v = item.e;
				item.recycle();
				return v;
			}
		}
		return null;
	}
	
	@Override
	public <T> T[] toArray(T[] a) {
		if(a!=null) {
			m_dataListLock.lock();
			if (a.length < list.size()) {
				// Arrays.copyOf grows the array to the list size, keeping its component type; a
				// longer array keeps its extra slots as they were.
				a = Arrays.copyOf(a, list.size());
			}
			for (int i = Math.min(list.size(), a.length) - 1; i >= 0; i--) {
				a[i] = (T) (list.get(i).e);
			}
			m_dataListLock.unlock();
		} 
		return a;
	}


	private class CacheListItem implements RecycledInterface {
		private V e;
		/**
		 * Time the entry was added, in milliseconds, compared with maxTime.
		 */
		private long t;

		private CacheListItem(V e) {
			this.e = e;
			t = System.currentTimeMillis();
		}
		
		/**
		 * Only values implementing HaveClosedInterface can count as closed.
		 */
		private boolean isClosed(){
			if(e!=null) {
				if(e instanceof HaveClosedInterface) {
					return ((HaveClosedInterface)e).isClosed();
				}
			} 
			return false ;
		}

		@Override
		public boolean equals(Object o) {
			if (o != null) {
				if (!(o instanceof CacheList.CacheListItem)) {
					// Comparing the wrapper with a raw value uses the value's own equals.
					return e.equals(o);
				} else {
					if (((CacheListItem) o).e != null && e != null) {
						return e.equals(((CacheListItem) o).e);
					}
				}
			}
			return false;
		}

		@Override
		public void recycle() {
			// After removal the entry keeps no reference to the value.
			e = null;
			t = 0;
		}
	}
}
