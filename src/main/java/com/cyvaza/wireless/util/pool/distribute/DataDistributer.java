/*
 * Moves data items from a shared buffer to a fixed set of worker threads that process them in
 * batches. A demon thread starts the workers and refills the buffer from
 * dataOperator.prepareDataList whenever it is empty. It then hands each buffered item to the first
 * worker whose bounded buffer accepts it. Each worker drains its own buffer into a list and passes
 * it to dataOperator.doWithList. stop sets one shared stop command that ends the demon loop and
 * every worker loop.
 */
package com.cyvaza.wireless.util.pool.distribute;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.status.Status;
import com.cyvaza.wireless.util.thread.DataRunnable;
import com.cyvaza.wireless.util.thread.DataThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 数据分发器
 */
public class DataDistributer<V> {
    public final Log logger = Log.newInstance();
    private String distributerName;//标记
    private LinkedList<V> cache;//缓冲区
    private int maxDataListSizePerThread;//每个子线程处理的最大数据缓存条数
    private Lock m_cacheLock;//缓冲区读写锁
    private Status status;
    private int threadNumber;//大小
    private Set<SubThread> subThreadList;//子线程列表
    private DataDistributerInterface<V> dataOperator;//数据分配器
    /**
     * Sleep passed to Tools.sleep when a demon or worker round did no work; it is 100 unless
     * setPause changes it.
     */
    private long pause;

    /**
     * @param ddb                     支持队列模式
     * @param maxDataListSizePerThread 每个线程可以缓存的最大数据条数
     * @param threadNumber             线程池大小
     */
    public DataDistributer(String name, DataDistributerInterface<V> ddb, int maxDataListSizePerThread, int threadNumber) {
        cache = new LinkedList<V>();
        m_cacheLock = new ReentrantLock();
        status = new Status();
        status.setWaitting();
        subThreadList = Collections.synchronizedSet(new HashSet<SubThread>());
        this.distributerName = name;
        if (this.distributerName == null) {
            this.distributerName = "DataDistributer";
        }
        this.dataOperator = ddb;
        this.maxDataListSizePerThread = maxDataListSizePerThread;
        this.threadNumber = threadNumber;
        this.pause = 100;
    }

    public void setPause(long pause) {
        this.pause = pause;
    }

    public void start() {
        // Without a data operator nothing is started, and stop only records the command.
        if (this.dataOperator != null) {
            Thread t = new Thread(new DataThread(new DemonThread()));
            t.start();
        }
    }

    public void stop() {
        status.commandStop();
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

    private class DemonThread implements DataRunnable {
        @Override
        public void run(Object... objs) {
            // Invalid settings end the demon before it marks itself running or starts any worker.
            if (dataOperator == null || maxDataListSizePerThread <= 0 || threadNumber <= 0) {
                return;
            }
            logger.debug1("demon", Tools.JVM, Thread.currentThread().getId(), distributerName + "_MainThread start");
            status.setRunning();
            for (int i = 0; i < threadNumber; i++) {
                Thread t = new Thread(new DataThread(new SubThread()));
                t.start();
            }
            // Workers add themselves to subThreadList only once their own run begins, so this
            // pause gives them time to register; runDemon hands out nothing while the list is
            // empty.
            Tools.sleep(1000l);

            while (!status.isCommandStop()) {
                try {
                    // runDemon returns true only when at least one item was handed to a worker;
                    // otherwise the demon sleeps for pause before polling again.
                    if (!runDemon()) {
                        Tools.sleep(pause);
                    }
                } catch (Exception e) {
                    logger.error2(e, "demon", Tools.JVM, Thread.currentThread().getId(), "run error");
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
        // The buffer is refilled from the operator only when it is empty, so items added with
        // addData are handed out before more are prepared.
        if (cache.size() == 0) {
            List<V> l = dataOperator.prepareDataList();
            if (l != null && l.size() > 0) {
                m_cacheLock.lock();
                try {
                    cache.addAll(l);
                } finally {
                    m_cacheLock.unlock();
                }
            }
        }
        if (!status.isCommandStop() && cache.size() > 0 && subThreadList.size() > 0) {
            V value = null;
            boolean haveOpt = false;
            boolean addOk = false;
            // keeps retrying until every cached value has been handed to a sub thread
            while (!status.isCommandStop() && cache.size() > 0) {
                // tryLock keeps the demon from blocking on addData; if the lock is busy, the loop
                // simply tries again.
                if (m_cacheLock.tryLock()) {
                    try {
                        value = cache.getFirst();
                        if (value != null) {
                            addOk = false;
                            // Workers are offered the head item in set order until one accepts. If
                            // every worker is full or its lock is busy, the item stays at the head
                            // and the next pass retries.
                            for (SubThread st : subThreadList) {
                                if (st.addValue(value)) {
                                    addOk = true;
                                    haveOpt = true;
                                    break;
                                }
                            }
                            if (addOk) {
                                cache.removeFirst();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        m_cacheLock.unlock();
                    }
                }
            }
            return haveOpt;
        } else {
            return false;
        }
    }

    private class SubThread implements DataRunnable {
        private LinkedList<V> subCache;
        private Lock m_subCacheLock;
        private Status subStatus;

        @Override
        public void run(Object... objs) {
            logger.debug1("sub", Tools.JVM, Thread.currentThread().getId(), distributerName + "_SubThread start");
            // The worker's buffer, lock and status are created here, before the worker registers
            // itself at the line below, so the demon only calls addValue once they exist.
            subCache = new LinkedList<V>();
            m_subCacheLock = new ReentrantLock();
            subStatus = new Status();
            subStatus.setRunning();
            subThreadList.add(this);
            // The worker stops on its own command or on the distributer's shared stop command,
            // then unregisters so the demon no longer offers it items.
            while (!subStatus.isCommandStop() && !status.isCommandStop()) {
                try {
                    if (!runSubThread()) {
                        Tools.sleep(pause);
                    }
                } catch (Exception e) {
                    logger.error2(e, "sub", Tools.JVM, Thread.currentThread().getId(), "run error");
                }
            }
            subThreadList.remove(this);
            logger.debug1("sub", Tools.JVM, Thread.currentThread().getId(), distributerName + "_SubThread stoped");
            subStatus.setStopped();
        }

        private boolean runSubThread() {
            if (subCache.size() > 0) {
                List<V> l = null;
                // Items are copied out and the buffer is cleared under the lock. The copy is
                // processed after unlocking, so addValue can keep filling the buffer while
                // doWithList runs.
                if (m_subCacheLock.tryLock()) {
                    l = new ArrayList<V>(subCache.size());
                    try {
                        l.addAll(subCache);
                        subCache.clear();
                    } catch (Exception e) {
                        logger.error2(e, "sub", Tools.JVM, Thread.currentThread().getId(), "runSubThread");
                    } finally {
                        m_subCacheLock.unlock();
                    }
                }
                if (l != null && l.size() > 0) {
                    try {
                        dataOperator.doWithList(l);
                    } catch (Exception e) {
                        logger.error2(e, "sub", Tools.JVM, Thread.currentThread().getId(), "runSubThreadPush");
                    }
                }
                // Returns true whenever the buffer held items, even if the lock was busy this
                // round, so the worker retries without sleeping.
                return true;
            } else {
                return false;
            }
        }

        public boolean addValue(V pd) {
            boolean ok = false;
            // Accepts an item only if it is non-null, the lock is free right now and the buffer
            // holds fewer than maxDataListSizePerThread items; with a limit of 10 and 10 buffered,
            // it returns false. The size is read again after locking because the first read was
            // unlocked.
            if (pd != null && subCache.size() < maxDataListSizePerThread) {
                if (m_subCacheLock.tryLock()) {
                    if (subCache.size() < maxDataListSizePerThread) {
                        try {
                            subCache.addLast(pd);
                            ok = true;
                        } catch (Exception e) {
                        } finally {
                            m_subCacheLock.unlock();
                        }
                    }
                }
            }
            return ok;
        }

        @Override
        public void stop() {
            subStatus.commandStop();
        }
    }
}
