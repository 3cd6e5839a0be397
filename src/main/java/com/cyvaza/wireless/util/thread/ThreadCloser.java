/*
 * Keeps, per thread, a set of cleanup methods stored as "className,methodName" strings in a
 * ThreadCloser bound through a Spring NamedThreadLocal. add binds the instance on first use and,
 * when RequestThreadWatchFilter has its cache, also stores it there under BoundKey. onThreadClose
 * for the current thread calls each registered static no-argument method by reflection and
 * unbinds. For another thread it finds the instance through RequestThreadWatchFilter, calls the
 * static overloads taking that Thread, and removes the ThreadLocal entry from that thread's map.
 * The method is synchronized on the class.
 */
package com.cyvaza.wireless.util.thread;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.webcontainner.filter.RequestThreadWatchFilter;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.NamedThreadLocal;

/**
 * Thread关联对象<br>
 * <br>
 * <li>1.在类下定义如下类型的函数
 * 
 * <pre>
 * 		// 释放当前线程的所有资源
 * public static void clearResource() {
 * 		// 此处实现释放资源代码
 * }
 * 
 * 		// 释放指定线程的资源
 * public static void clearResource(Thread t) {
 * 		// 此处实现释放资源代码
 * }
 * </pre>
 * <li>2.当这个类在线程运行是需要调用线程资源时:
 * 
 * <pre>
 * public static void addResource(){
 * 		ThreadCloser.add(Test.class.getName(),&quot;clearResource&quot;);
 * }
 * </pre>
 * <li>3.当需要移除时调用:
 * 
 * <pre>
 * public static void removeResource(){
 * 		ThreadCloser.remove(Test.class.getName(),&quot;clearResource&quot;);
 * }
 * </pre>
 */
public class ThreadCloser {
	/**
	 * Serves both as the ThreadLocal's name and as the key under which RequestThreadWatchFilter
	 * stores the instance.
	 */
	private static final String BoundKey = new StringBuilder(ThreadCloser.class.getName()).append("-bound-info").toString();
	private static final ThreadLocal<ThreadCloser> threadBound = new NamedThreadLocal<ThreadCloser>(BoundKey);
	private Set<String> classAndMethod;

	public static void add(String className, String methodName) {
		if (className != null && methodName != null){
			try{
				ThreadCloser tm = threadBound.get();
				if (tm == null) {
					tm = new ThreadCloser();
					threadBound.set(tm);
				}
				// The copy kept by RequestThreadWatchFilter is what lets onThreadClose find this
				// thread's entries from another thread.
				if (RequestThreadWatchFilter.haveCache()) {
					RequestThreadWatchFilter.setToCurrentThread(ThreadCloser.BoundKey, tm);
				}
				tm.addClassAndMethod(className, methodName);
			}catch(Exception err){}
		} 
	}

	public static void remove(String className, String methodName) {
		if (className != null && methodName != null){
			try{
				ThreadCloser tm = threadBound.get();
				if (tm != null && tm.classAndMethod!=null){
					tm.classAndMethod.remove(new StringBuilder(className).append(",").append(methodName).toString());
					// When the last entry is removed, the thread's binding is dropped in both
					// places.
					if (tm.classAndMethod.size()<=0) {
						threadBound.set(null);
						threadBound.remove();
						if (RequestThreadWatchFilter.haveCache()) {
							RequestThreadWatchFilter.setToCurrentThread(ThreadCloser.BoundKey, null);
						}
					}
				}
			}catch(Exception err){}
		} 
	}

	/**
	 * 当前线程结束时调用
	 */
	public static void onThreadClose() {
		onThreadClose(null);
	}


	/**
	 * 用于线程结束时调用,执行已登记的释放函数并移除线程绑定
	 * 
	 * @param t
	 *            指定的线程,为null时表示当前线程
	 */
	public synchronized static void onThreadClose(Thread t) {
		// For another thread ThreadLocal.get would read the caller's value, so the instance is
		// looked up through RequestThreadWatchFilter; without its cache only the ThreadLocal entry
		// is removed.
		if (t != null && !t.equals(Thread.currentThread())){
			try{
				ThreadCloser tm =null;
				if (RequestThreadWatchFilter.haveCache()) {
					tm = (ThreadCloser)RequestThreadWatchFilter.getFromThread(t, ThreadCloser.BoundKey);
					if (tm == null && t.equals(Thread.currentThread())) tm = threadBound.get();
				}
				if (tm != null) {
					// Errors during cleanup are swallowed so the binding is still removed.
					try{tm.closeAll(t);}catch(Exception err){}
				}
				removeThreadLocal(threadBound, t);
			}catch(Exception err){}
		}else{
			try{
				ThreadCloser tm = threadBound.get();
				if (tm != null) {
					try{tm.closeAll(null);}catch(Exception err){}
					threadBound.remove();
				}
			}catch(Exception err){}
		}
	}

	private void addClassAndMethod(String className, String methodName) {
		if (this.classAndMethod == null) {
			this.classAndMethod = new HashSet<String>();
		}
		this.classAndMethod.add(new StringBuilder(className).append(",").append(methodName).toString());
	}

	private void closeAll(Thread t) {
		if (this.classAndMethod != null) {
			if (this.classAndMethod.size() > 0) {
				// Iterates a copy of the set, then clears and drops it, so a second call on the
				// same instance does nothing.
				String[] strs = new String[this.classAndMethod.size()];
				this.classAndMethod.toArray(strs);
				String[] sparts = null;
				for (String s : strs) {
					// Java class and method names can't contain a comma, so the split yields the
					// two stored parts.
					sparts = s.split("\\,");
					if (sparts.length >= 2) {
						this.close(sparts[0], sparts[1], t);
					}
				}
				classAndMethod.clear();
			}
			classAndMethod = null;
		}
	}

	private void close(String className, String methodName, Thread t) {
		if (className != null && methodName != null) {
			try {
				Class cls = Class.forName(className);
				if(cls!=null){
					// With no thread, the registered method is a static one without parameters;
					// otherwise the static overload taking a Thread is called with t.
					// getDeclaredMethod throws when the method is missing; that error is printed
					// and skipped, so the other entries still run.
					if (t == null) {
						Method method = cls.getDeclaredMethod(methodName);
						if (method != null) {
							method.invoke(null);
						}
					}else{
						Class[] paramTypes ={Thread.class};
						Method method = cls.getDeclaredMethod(methodName, paramTypes);
						if (method != null) {
							Object[] objs = {t};
							method.invoke(null, objs);
						}
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	public static void clearAllThreadLocal(Thread t) {
		try {
			// Clears every ThreadLocal of t at once by reaching its threadLocals map through Tools
			// reflection helpers: when the map holds entries, it is detached from the thread and
			// its table and size are reset.
			Object map = Tools.getObjectByKey(t, "threadLocals");
			if (map != null && Tools.toInt(Tools.getObjectByKey(map, "size"),-1) > 0) {
				Tools.setObjectDataByKey(t, null, "threadLocals");
				Tools.setObjectDataByKey(map, null, "table");
				Tools.setObjectDataByKey(map, 0, "size");
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static void removeThreadLocal(ThreadLocal tl, Thread t) {
		if (tl != null) {
			// The current thread's value is removed directly; for another thread, ThreadLocal's
			// internal getMap(t) is called and the entry removed from that map through
			// Tools.runClassMethod3. Failures are printed and leave the entry in place.
			if (t == null || t.equals(Thread.currentThread())){
				tl.remove();
				return;
			}
			Object map = null;
			try {
				map = Tools.runClassMethod3(tl, "getMap",new Object[]{ t });
			} catch (Exception err) {
				err.printStackTrace();
			}
			if (map != null) {
				try {
					Tools.runClassMethod3(map, "remove", new Object[]{ tl});
				} catch (Exception err2) {
					err2.printStackTrace();
				}
			}
		}
	}

}
