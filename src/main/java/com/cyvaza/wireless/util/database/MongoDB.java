/*
 * Keeps one set of Mongo clients per thread, keyed by trimmed lower-case name, so repeated
 * getMongo calls on a thread reuse one client, and converts plain objects to and from DBObject by
 * reflection. getMongo first asks getFromCurrentThread; on a miss it reads the URL from
 * configuration under "mongodb.server." plus the name, opens a client and stores it through
 * putToCurrentThread. The first store on a thread creates the holder, registers
 * closeCurrentThreadAllMongo with ThreadCloser and, when RequestThreadWatchFilter has a cache,
 * publishes the holder there so another thread can close it. Both close methods close every cached
 * client and clear the thread-local, swallowing errors.
 */
package com.cyvaza.wireless.util.database;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.ThreadCloser;
import com.cyvaza.wireless.webcontainner.filter.RequestThreadWatchFilter;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoURI;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.core.NamedThreadLocal;

/**
 * MongoDB的连接管理
 * 可以是线程级别的MongoClient复用，方便在多个操作公用同一个mongod 该线程完成的时候根据线程回收器回收线程
 */
public class MongoDB {
    /** 读配置文件用的key的头 */
    private static final String MongoDbServerKeyHead = "mongodb.server.";

    /**
     * Serves as the ThreadLocal's name and as the key the holder is published under in
     * RequestThreadWatchFilter; closeCurrentThreadAllMongo(Thread) reads it back with the same
     * key.
     */
    private static final String BoundKey = MongoDB.class.getName() + "-bound-info";

    /**
     * get() returns null on a thread until putToCurrentThread creates that thread's holder.
     */
    private static final ThreadLocal<MongoDB> threadBound = new NamedThreadLocal(BoundKey);

    /**
     * Keys are normalized by trim and lower-case, so "Main " and "main" reach the same entry.
     */
    private Map<String, Mongo> m_dbPool = new HashMap<String, Mongo>();

    /**
     * Instances are only created lazily inside putToCurrentThread.
     */
    private MongoDB() {
    }

    /**
     * 把连接加入线程中
     *
     * @param name name
     * @param mgo mgo
     */
    public static void putToCurrentThread(String name, Mongo mgo) {
        // A name rejected by Tools.stringIsNotNull or a null client is ignored and nothing is
        // stored.
        if (Tools.stringIsNotNull(name) && mgo != null) {
            // Must match the normalization in getFromCurrentThread, or later lookups would miss
            // this entry.
            name = name.trim().toLowerCase();
            try {
                MongoDB mdb = threadBound.get();
                if (mdb == null) {
                    mdb = new MongoDB();
                    threadBound.set(mdb);
                    // Runs only when the holder is created, so the thread is registered with
                    // ThreadCloser once until the holder is removed.
                    ThreadCloser.add(MongoDB.class.getName(), "closeCurrentThreadAllMongo");
                    if (RequestThreadWatchFilter.haveCache()) {
                        // Lets closeCurrentThreadAllMongo(Thread) find this holder from a
                        // different thread.
                        RequestThreadWatchFilter.setToCurrentThread(BoundKey, mdb);
                    }
                }
                // Replacing a name closes its previous client first, so anyone still holding the
                // old Mongo now has a closed client.
                Mongo oldMgo = mdb.m_dbPool.get(name);
                if (oldMgo != null) {
                    oldMgo.close();
                }
                // 会覆盖原有的Mongo
                mdb.m_dbPool.put(name, mgo);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 关闭当前线程所有的MongoDb连接并清除回收器在当前线程的回收信息
     *
     * @see com.cyvaza.wireless.util.thread.ThreadCloser
     */
    public static void closeCurrentThreadAllMongo() {
        try {
            MongoDB mdb = threadBound.get();
            if (mdb != null) {
                // Clients are closed before the thread-local is removed; afterwards the next
                // getMongo builds a new holder and registers again.
                mdb.closeAllMongo();
                threadBound.remove();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 关闭指定线程所有的MongoDb连接 并清除回收器在当前线程的回收信息
     * @param t t
     * @see com.cyvaza.wireless.util.thread.ThreadCloser
     */
    public static void closeCurrentThreadAllMongo(Thread t) {
        try {
            MongoDB mdb = null;
            if (t != null) {
                // 关闭自己线程的MongoDB不去RequestThreadWatchFilter拿clone-mdb
                if (t.equals(Thread.currentThread())) {
                    // The calling thread's own holder is read straight from the ThreadLocal.
                    mdb = threadBound.get();
                } else if (RequestThreadWatchFilter.haveCache()) {
                    // Another thread's holder is only reachable through the copy published in
                    // RequestThreadWatchFilter; without that cache mdb stays null and nothing is
                    // closed.
                    mdb = (MongoDB) RequestThreadWatchFilter.getFromThread(t, BoundKey);
                }
            } else {
                // A null thread is treated as the current thread.
                mdb = threadBound.get();
            }
            if (mdb != null) {
                try {
                    mdb.closeAllMongo();
                } catch (Exception e) {
                }
            }

            // ThreadLocal.remove only clears the calling thread's slot, so another thread's entry
            // must be cleared through ThreadCloser.removeThreadLocal.
            if (t != null && !t.equals(Thread.currentThread())) {
                ThreadCloser.removeThreadLocal(threadBound, t);
            } else {
                threadBound.remove();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each client is closed in its own try so one failure does not stop the rest; the map is then
     * emptied but the holder stays usable.
     */
    private void closeAllMongo() {
        if (m_dbPool == null) {
            return;
        }
        for (Mongo mongo : m_dbPool.values()) {
            if (mongo != null) {
                try {
                    mongo.close();
                } catch (Exception e) {
                }
            }
        }
        m_dbPool.clear();
    }

    /**
     * 取得当前线程的连接
     *
     * @param dbkey dbkey
     * @return Mongo
     */
    public static Mongo getFromCurrentThread(String dbkey) {
        if (Tools.stringIsNotNull(dbkey)) {
            dbkey = dbkey.trim().toLowerCase();
            try {
                MongoDB mdb = threadBound.get();
                if (mdb == null) {
                    // No holder means this thread has not opened any client yet.
                    return null;
                }

                return mdb.m_dbPool.get(dbkey);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 获取连接
     * 首先判断是否有现有的连接,如果有则返回给调用者
     * 如果没有则打开新的连接，并将新的连接加入当前线程
     *
     * @param dbName dbName
     * @return 如果该MongoDB没有配置或者发生异常则返回null
     */
    public static Mongo getMongo(String dbName) {
        if (Tools.stringIsNotNull(dbName)) {
            Mongo mongo = getFromCurrentThread(dbName);
            if (mongo == null) {
                // The configuration key keeps the caller's case and is only trimmed, while the
                // cache key is lower-cased; getMongo("log") reads "mongodb.server.log".
                String url = WirelessProperties.getShareInstance().getString(MongoDbServerKeyHead + dbName.trim());
                if (url != null) {
                    try {
                        mongo = new Mongo(new MongoURI(url));
                        // Reads go to secondary members and writes wait for the SAFE
                        // acknowledgement.
                        mongo.setReadPreference(ReadPreference.secondary());
                        mongo.setWriteConcern(WriteConcern.SAFE);

                        // Caches the new client so later calls on this thread with the same name
                        // return it.
                        putToCurrentThread(dbName, mongo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns the cached or newly opened client, or null when no URL is configured or the
            // connection fails.
            return mongo;
        }
        return null;
    }

    /**
     * 关闭连接
     *
     * 1. 要注意一个线程中可能使用另外一个线程的连接，这样会把对方的连接指定关闭掉。
     *
     * @param mgo mgo
     */
    public void closeMongo(Mongo mgo) {
        if (mgo != null) {
            try {
                // 只是从当前线程把名字清掉
                MongoDB mdb = threadBound.get();
                // The same client may be stored under several names; every entry holding it is
                // removed from the calling thread's map.
                if (mdb != null && mdb.m_dbPool.containsValue(mgo)) {
                    for (Iterator<Map.Entry<String, Mongo>> it = mdb.m_dbPool.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, Mongo> en = it.next();
                        if (en.getValue().equals(mgo)) {
                            // Iterator.remove is used so the map can be changed while iterating
                            // without ConcurrentModificationException.
                            it.remove();
                        }
                    }
                }
                try {
                    // The client is closed whether or not it was found in this thread's map.
                    mgo.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 取得对应db
     *
     * @param mgoname mgoname
     * @param dbName dbName
     * @return null如果指定MongoDb有错误
     */
    public static DB getDb(String mgoname, String dbName) {
        if (Tools.stringIsNotNull(mgoname, dbName)) {
            Mongo mgo = getMongo(mgoname);
            if (mgo != null) {
                // Null is returned when the client cannot be obtained; otherwise the DB is looked
                // up by name on that client.
                return mgo.getDB(dbName);
            }
        }

        return null;
    }

    /**
     * 取得对应集合
     *
     * @param mgoname mgoname
     * @param dbName dbName
     * @param collectionName collectionName
     * @return DBCollection
     */
    public static DBCollection getCollection(String mgoname, String dbName, String collectionName) {
        if (Tools.stringIsNotNull(mgoname, dbName, collectionName)) {
            DB db = getDb(mgoname, dbName);
            if (db != null) {
                // Null is returned when any name is rejected or the database cannot be obtained.
                return db.getCollection(collectionName);
            }
        }

        return null;
    }

    /**
     * 将一个类型转换为DBObject @-_-@ 对obj要求比较严格
     *
     * 1. 只取本类声明的域，超类的域不会转换
     *
     * @param obj obj
     * @return DBObject
     */
    public static DBObject toDBObject(Object obj) {
        // A null input yields an empty DBObject rather than null.
        DBObject o = new BasicDBObject();
        if (obj == null) {
            return o;
        }

        // Only fields declared on the runtime class are read, static ones included; inherited
        // fields are skipped.
        Field[] fl = obj.getClass().getDeclaredFields();
        if (fl != null && fl.length > 0) {
            Object v = null;
            for (Field f : fl) {
                try {
                    // setAccessible lets private fields be read; a field that still fails is
                    // skipped.
                    f.setAccessible(true);
                    v = f.get(obj);
                    // Null values are left out, so an object with name "a" and age null becomes
                    // {name: "a"}.
                    if (v != null) {
                        o.put(f.getName(), v);
                    }
                } catch (Exception e) {
                }
            }
        }

        return o;
    }

    /**
     * 将一个DBObject转换为指定类
     *
     * @param destObj destObj
     * @param fromObj fromObj
     */
    public static void fromDBObject(Object destObj, DBObject fromObj) {
        if (fromObj == null || destObj == null) {
            return;
        }

        // Fields come from the destination's own class, as in toDBObject.
        Field[] fl = destObj.getClass().getDeclaredFields();
        if (fl != null && fl.length > 0) {
            for (Field f : fl) {
                f.setAccessible(true);
                try {
                    // A missing key yields null, which overwrites reference fields with null; a
                    // primitive field or a value of the wrong type makes set throw, and that field
                    // keeps its value.
                    f.set(destObj, fromObj.get(f.getName()));
                } catch (Exception e) {
                }
            }
        }
    }

    public static void main(String[] args) {
        test();
    }

    private static void test() {
        // Inserts one document with a timestamped name into collection testdbc of database testdb
        // on the server configured as "date", then prints the collection count.
        DBCollection dbc = getCollection("date", "testdb", "testdbc");
        if (dbc != null) {
            DBObject objU = new BasicDBObject();
            objU.put("name", "tester_" + System.currentTimeMillis());
            objU.put("age", 26);
            dbc.insert(objU);
            System.out.println(dbc.count());
        }
    }
}
