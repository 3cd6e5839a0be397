/*
 * Sends each buffered data item to its own task on a thread pool, paired with a handler taken from
 * a CachePool. A demon thread repeatedly takes a handler with pool.pop, submits an OpCtrl for the
 * head item and removes that item only after submission succeeds. A handler that reports success
 * goes back to the pool for reuse; one that reports failure is removed from the pool. When
 * maximumPoolSize is at least 1, the pool's limit caps how many items are handled at once.
 */
package com.cyvaza.wireless.util.pool.distribute;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.pool.CachePool;
import com.cyvaza.wireless.util.pool.CachedObjectCreator;
import com.cyvaza.wireless.util.status.Status;
import com.cyvaza.wireless.util.thread.DataRunnable;
import com.cyvaza.wireless.util.thread.DataThread;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ListDataDistributer<V> {
    public final Log logger = Log.newInstance();
    private String distributerName;//标记
    private LinkedList<V> cache;//缓冲区
    private Lock m_cacheLock;//缓冲区读写锁
    private Status status;

    private ThreadPoolExecutor thPool;
    private CachePool<ListDataDistributerInterface<V>> pool;

    public ListDataDistributer(String name, int maximumPoolSize, int maximumPoolItemUseTime, CachedObjectCreator<ListDataDistributerInterface<V>> creator) {
        cache = new LinkedList<V>();
        m_cacheLock = new ReentrantLock();
        status = new Status();
        status.setWaitting();
        this.distributerName = name;
        if (this.distributerName == null) {
            this.distributerName = "DataDistributer";
        }

        pool = new CachePool<ListDataDistributerInterface<V>>(maximumPoolSize, maximumPoolItemUseTime);
        pool.setCreator(creator);

        // The executor keeps a tenth of maximumPoolSize as core threads, at least 2, and raises
        // the maximum to match. A size of 50 gives 5 core threads, 5 gives 2, and 1 gives 2 with a
        // maximum of 2. The handler pool was already built with the unadjusted size.
        int corePoolSize = maximumPoolSize / 10;
        corePoolSize = corePoolSize > 1 ? corePoolSize : 2;
        if (maximumPoolSize < corePoolSize) maximumPoolSize = corePoolSize;

        // The task queue holds as many tasks as the adjusted maximum thread count.
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(maximumPoolSize);
        thPool = new ThreadPoolExecutor(corePoolSize > 0 ? corePoolSize : 1, maximumPoolSize, 60, TimeUnit.SECONDS, workQueue);
    }

    public long[] getThreadInfo() {
        // Returns active threads, tasks scheduled, tasks completed, handlers in use and all
        // handlers, in that order.
        return new long[]{thPool.getActiveCount(), thPool.getTaskCount(), thPool.getCompletedTaskCount(), pool.activeSize(), pool.size()};
    }

    public void addData(V value) {
        if (value != null) {
            m_cacheLock.lock();
            try {
                cache.addLast(value);
            } catch (Exception e) {
            } finally {
                m_cacheLock.unlock();
            }
        }
    }

    public int cacheSize() {
        return cache.size();
    }

    public void start() {
        Thread t = new Thread(new DataThread(new DemonThread()));
        t.start();
    }

    private class DemonThread implements DataRunnable {
        @Override
        public void run(Object... objs) {
            logger.debug1("demon", Tools.JVM, Thread.currentThread().getId(), distributerName + "_MainThread start");
            status.setRunning();
            long t = 0;
            boolean ok = false;
            while (!status.isCommandStop()) {
                try {
                    try {
                        ok = runDemon();
                    } catch (Exception e) {
                        ok = false;
                        logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "run1 error");
                    }
                    // Each failed round raises t, so safeSleep sleeps longer; a successful round
                    // resets it. Since runDemon returns false after draining the buffer, an idle
                    // demon keeps increasing t.
                    if (!ok) {
                        t++;
                        safeSleep(t);
                    } else {
                        t = 0;
                    }
                } catch (Exception e) {
                    logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "run2 error");
                }
            }
            logger.debug1("demon", Tools.JVM, Thread.currentThread().getId(), distributerName + "_MainThread stoped");
            status.setStopped();
        }

        @Override
        public void stop() {
            status.commandStop();
        }
    }

    private boolean runDemon() {
        V v = null;
        ListDataDistributerInterface<V> op = null;
        long t = 0;
        boolean ok = false;
        // Drains the buffer. A round fails when no handler is available (the pool is at its limit,
        // or there is no creator) or when execute throws, for example when the executor's queue is
        // full and all its threads are busy.
        while (cache.size() > 0) {
            ok = false;
            try {
                op = pool.pop();
            } catch (Exception e) {
                op = null;
                logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "pop error");
            }
            if (op != null) {
                v = cache.getFirst();
                try {
                    thPool.execute(new OpCtrl(v, op));
                    ok = true;
                    t = 0;
                } catch (Exception e) {
                    logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "run3 error");
                }
            }
            // The head item is removed only after it has been submitted, so a failed round leaves
            // it at the head to retry after a backoff sleep.
            if (ok) {
                try {
                    m_cacheLock.lock();
                    try {
                        cache.removeFirst();
                    } catch (Exception e) {
                    } finally {
                        m_cacheLock.unlock();
                    }
                } catch (Exception e) {
                    logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "remove error");
                }
            } else {
                t++;
                safeSleep(t);
            }
        }
        return false;
    }

    private void safeSleep(long t) {
        // Sleep length is t/1000 clamped to 1..100: any t up to 1999 sleeps 1, t of 5000 sleeps 5,
        // and anything from 100000 up sleeps 100.
        long n = t / 1000;
        Tools.sleep(n < 1 ? 1 : n > 100 ? 100 : n);
    }

    private class OpCtrl implements Runnable {
        private V v;
        private ListDataDistributerInterface<V> op;

        private OpCtrl(V v, ListDataDistributerInterface<V> op) {
            this.v = v;
            this.op = op;
        }

        @Override
        public void run() {
            // A handler reporting success is returned for reuse; one reporting failure is removed,
            // which runs its recycle, close and destroy hooks.
            if (op.dowithData(v)) {
                pool.push(op);
            } else {
                pool.remove(op);
            }
            v = null;
            op = null;
        }
    }
}
