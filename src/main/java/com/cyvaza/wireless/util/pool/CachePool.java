/*
 * Keeps reusable objects in two groups: a set of objects handed out and a CacheList of idle ones,
 * built with a size and a time limit. pop takes an idle object, or asks the creator for a new one,
 * and marks it in use. push recycles an object and moves it back to the idle list. remove and
 * onItemRemoved take an object out for good and run its recycle, close and destroy hooks.
 */
package com.cyvaza.wireless.util.pool;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.list.CacheList;
import com.cyvaza.wireless.util.cache.list.ListItemRemovedCallback;
import com.cyvaza.wireless.util.recycle.CloseInterface;
import com.cyvaza.wireless.util.recycle.DestoriedInterface;
import com.cyvaza.wireless.util.recycle.HaveClosedInterface;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CachePool<T> implements ListItemRemovedCallback<T> {
    private Set<T> inUsePool;
    private CacheList<T> waitPool;
    private CachedObjectCreator<T> creator;
    private boolean autoBurnOnRemoved;
    private int maxNum;

    public CachePool(int max, long maxTime) {
        waitPool = new CacheList<T>(max, maxTime);
        maxNum = max;
        // Registers the pool as the list's removal receiver, so whatever the list reports as
        // removed goes through onItemRemoved and gets its close and destroy hooks.
        waitPool.setRemoveReceiver(this);
        inUsePool = new HashSet<T>();
    }

    public void push(T value) {
        if (value != null) {
            if (value instanceof RecycledInterface) {
                ((RecycledInterface) value).recycle();
            }
            // An object that is already closed is not kept for reuse; it is discarded as if it had
            // been evicted.
            if (value instanceof HaveClosedInterface && ((HaveClosedInterface) value).isClosed()) {
                onItemRemoved(value);
            } else {
                synchronized (this) {
                    waitPool.add(value);
                    inUsePool.remove(value);
                }
            }
        }
    }

    public int size() {
        // Counts objects in use plus idle ones.
        return inUsePool.size() + waitPool.size();
    }

    public int activeSize() {
        return inUsePool.size();
    }

    public int waittingSize() {
        return waitPool.size();
    }

    public void remove(T value) {
        if (value != null) {
            synchronized (this) {
                inUsePool.remove(value);
            }
            onItemRemoved(value);
        }
    }

    public T pop() {
        T t = null;
        // A max below 1 means no limit on objects in use. Otherwise pop returns null once maxNum
        // objects are out; for example, with maxNum 3 and 3 in use it returns null.
        if (maxNum < 1) {//1、池无限制大小
            synchronized (this) {
                t = waitPool.getAndRemoveFirst();
                // With no idle object and no creator, the result stays null and nothing is marked
                // in use.
                if (t == null && creator != null) {
                    t = creator.createCachedObject();
                }
                if (t != null) {
                    inUsePool.add(t);
                }
            }
        } else if (inUsePool.size() < maxNum) {//2、池有限制大小，并且没达到限制大小
            synchronized (this) {
                // Checked again under the lock because another thread may have taken the last slot
                // between the unlocked check and here.
                if (inUsePool.size() >= maxNum) return null;
                t = waitPool.getAndRemoveFirst();
                if (t == null && creator != null) {
                    t = creator.createCachedObject();
                }
                if (t != null) {
                    inUsePool.add(t);
                }
            }
        }
        return t;
    }

    @Override
    public void onItemRemoved(T value) {
        synchronized (this) {
            inUsePool.remove(value);
        }
        if (value instanceof RecycledInterface) {
            ((RecycledInterface) value).recycle();
        }
        if (value instanceof CloseInterface) {
            ((CloseInterface) value).close();
        }
        if (value instanceof DestoriedInterface) {
            ((DestoriedInterface) value).destory();
        }
        if (autoBurnOnRemoved) {
            Tools.burnObject(value);
        }
    }

    public void removeAll() {
        synchronized (this) {
            // Iterates over a copy because onItemRemoved removes from inUsePool. Idle objects are
            // dropped by the list's clear call rather than passed through onItemRemoved here.
            for (T t : new ArrayList<T>(inUsePool)) {
                onItemRemoved(t);
            }
            inUsePool.clear();
            waitPool.clear();
        }
    }

    public void setAutoBurnOnRemoved(boolean autoBurnOnRemoved) {
        this.autoBurnOnRemoved = autoBurnOnRemoved;
    }


    public void setCreator(CachedObjectCreator<T> creator) {
        this.creator = creator;
    }
}
