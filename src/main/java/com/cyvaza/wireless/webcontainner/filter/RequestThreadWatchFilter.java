/*
 * Watches the threads that serve requests. Each request that passes through the filter puts its
 * thread and start time into a shared map. One background watcher, started from init or from a
 * later request, scans that map about every three seconds. It drops threads whose request set a
 * negative limit, and it interrupts those running past their limit after logging and notifying
 * receivers stored on the request. The filter also gives each request thread a key/value cache
 * that other threads can read by thread id while the request is registered; most static helpers do
 * nothing until init creates the thread-local.
 */
package com.cyvaza.wireless.webcontainner.filter;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.ThreadCloser;
import com.cyvaza.wireless.webcontainner.filter.data.ThreadCloseReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.NamedThreadLocal;

public class RequestThreadWatchFilter implements Filter,Runnable{
	/**
	 * Default limit in milliseconds, used when a request sets none; init overwrites it.
	 */
	private static long ThreadMaxLiveDefaultTime = 60000;
	private static final String ThreadMaxLiveTimeKey = new StringBuilder("requestKey_").append(RequestThreadWatchFilter.class.getName()).append("_maxThreadLiveTime").toString();
	private static final String ThreadReceiverKey = new StringBuilder("requestKey_").append(RequestThreadWatchFilter.class.getName()).append("_ThreadReceiver").toString();
	private static final Log log = Log.newInstance().init(null, null, "requestthreaderror");
	private static ThreadLocal<Map<Object,Object>> threadLocalBound = null;
	/**
	 * The watcher stamps this on each pass and then pushes it three seconds ahead while it sleeps,
	 * so checkWatchThread treats the watcher as alive.
	 */
	private static long threadRunLastTime  = 0;
	/**
	 * Keyed by thread id; holds only threads whose request is still inside doFilter.
	 */
	private static Map<Long,ThreadData> threadList = new ConcurrentHashMap<Long,ThreadData>();
	
	private boolean stop;
	/**
	 * A null bdata removes the key and never creates the map. The first non-null value creates the
	 * map and links it to the thread's ThreadData so that getFromThread can see it.
	 */
	public static void setToCurrentThread(Object key,Object bdata){
		if(key!=null && threadLocalBound!=null){
			Map<Object,Object> m = threadLocalBound.get();
			if(m==null){
				if(bdata==null){
					return;
				}else{
					m = new HashMap<Object,Object>();
					threadLocalBound.set(m);
					if(threadList!=null){
						ThreadData td = threadList.get(Thread.currentThread().getId());
						if(td!=null){
							td.cache=m;
						}
					}
				}
			}
			if(bdata==null){
				m.remove(key);
			}else{
				m.put(key, bdata);
			}
		}
	}
	
	public static Object getFromCurrentThread(Object key){
		if(key!=null && threadLocalBound!=null){
			Map<Object,Object> m = threadLocalBound.get();
			if(m!=null){
				return m.get(key);
			}
		}
		return null;
	}
	
	public static Object getFromThread(Thread t,Object key){
		if(t!=null){
			return getFromThread(t.getId(),key);
		}
		return null;
	}
	/**
	 * Works only while the target thread is registered and has stored at least one value, because
	 * the cache is reached through its ThreadData.
	 */
	public static Object getFromThread(long id,Object key){
		if(key!=null && threadLocalBound!=null){
			ThreadData td = threadList.get(id);
			if(td!=null){
				if(td.cache!=null){
					return td.cache.get(key);
				}
			}
		}
		return null;
	}
	
	
	public static boolean haveCache(){
		if(threadLocalBound!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Stored as a Long request attribute; a negative value makes the watcher stop watching this
	 * thread instead of interrupting it.
	 */
	public static void setThreadMaxLiveTime(HttpServletRequest request,long timeLong){
		if(request!=null && threadLocalBound!=null){
			request.setAttribute(ThreadMaxLiveTimeKey, timeLong);
		}
	}
	
	public static long getThreadMaxLiveTime(HttpServletRequest request){
		if(request!=null){
			Long maxLiveTime = (Long)request.getAttribute(ThreadMaxLiveTimeKey);
			if(maxLiveTime!=null){
				return maxLiveTime;
			}
		}
		return ThreadMaxLiveDefaultTime;
	}
	
	/**
	 * The list is created on the first add and kept on the request, so receivers last only as long
	 * as that request.
	 */
	public static void addThreadCloseReceiver(HttpServletRequest request,ThreadCloseReceiver rec){
		if(request!=null && rec!=null && threadLocalBound!=null){
			List<ThreadCloseReceiver> l = getThreadCloseReceiver(request);
			if(l==null){
				l = new LinkedList<ThreadCloseReceiver>();
				request.setAttribute(ThreadReceiverKey, l);
			}
			l.add(rec);
		}
	}
	
	public static List<ThreadCloseReceiver> getThreadCloseReceiver(HttpServletRequest request){
		if(request!=null){
			return (List<ThreadCloseReceiver>)request.getAttribute(ThreadReceiverKey);
		}
		return null;
	}
	@Override
	public void init(FilterConfig config) throws ServletException {
		stop = false;
		// A missing or unparsable value gives 0, and any value under 10000 falls back to 60000;
		// for example "5000" becomes 60000 and "120000" is kept.
		ThreadMaxLiveDefaultTime = Tools.toLong(config.getInitParameter("ThreadMaxLiveDefaultTime"),0);
		if(ThreadMaxLiveDefaultTime<10000){
			ThreadMaxLiveDefaultTime = 60000;
		}
		// Only the first init builds the shared map and thread-local and starts the watcher.
		if(threadLocalBound==null){
			threadList = new ConcurrentHashMap<Long,ThreadData>();
			threadLocalBound = new NamedThreadLocal<Map<Object,Object>>(RequestThreadWatchFilter.class.getName()+"-bound-info");
			checkWatchThread();
		}
	}
	
	private void checkWatchThread(){
		// A new watcher starts only when the last stamp is older than the default limit; with
		// 60000 and a stamp 61000 ms old, another thread is launched.
		if(System.currentTimeMillis()-threadRunLastTime>ThreadMaxLiveDefaultTime && threadLocalBound!=null){
			if(!stop){
				synchronized (threadLocalBound) {
					try{
						Thread thread = new Thread(this);
						thread.start();
					}catch (Exception e) {}
				}
			}
		}
	}

	@Override
	public void destroy() {
		stop = true;
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		addThread((HttpServletRequest)request);
		try{
			chain.doFilter(request, response);
		}finally{
			// Unregisters before clearing the thread-local, so the watcher cannot interrupt this
			// thread after the request has finished.
			noWatchThread();
			threadLocalBound.remove();
		}
	}
	
	private void addThread(HttpServletRequest request) {
		Thread t = Thread.currentThread();
		// A thread id that is used again replaces any earlier entry for that id.
		threadList.put(t.getId(),new ThreadData(t,request));
		checkWatchThread();
	}
	
	private void noWatchThread() {
		noWatchThread(Thread.currentThread().getId());
	}
	
	private void noWatchThread(long id) {
		ThreadData td = threadList.remove(id);
		if(td!=null){
			td.recyle();
		}
	}
	
	private void interruptThread(long id) {
		ThreadData td = threadList.get(id);
		if(td!=null){
			try{
				try{
					if(td.request!=null){
						// Logs the thread id, elapsed milliseconds, URL, query string and session
						// id; each receiver's exceptions are swallowed so that the remaining
						// receivers still run.
						log.error(Tools.logString("ThreadRunTimeout",Tools.JVM,td.t.getId(),td.timeLast(System.currentTimeMillis()),td.request.getRequestURL(),td.request.getQueryString(),td.request.getSession().getId()));
						List<ThreadCloseReceiver> l = getThreadCloseReceiver(td.request);
						if(l!=null){
							for(ThreadCloseReceiver rec : l){
								try{rec.onThreadInterrupt(td.t, td.request, td.startTime);}catch (Exception e) {}
							}
						}
					}else{
						log.error(Tools.logString("ThreadRunTimeout",Tools.JVM,td.t.getId(),td.timeLast(System.currentTimeMillis())));
					}
				}catch (Exception e) {}
				// Hands the thread to ThreadCloser before interrupting it.
				ThreadCloser.onThreadClose(td.t);
				td.t.interrupt();
			}catch (Exception e) {}
			// Removes the entry only if it still maps to this ThreadData, so a newer entry for the
			// same id survives.
			threadList.remove(id, td);
			td.recyle();
		}
	}
	
	@Override
	public void run() {
		// Reused lists of ids to drop (lr) and ids to interrupt (l); ids are gathered during the
		// scan and acted on after it.
		List<Long> l = new LinkedList<Long>();
		List<Long> lr = new LinkedList<Long>();
		long maxtime = 0;
		while(!stop){
			try{
				threadRunLastTime = System.currentTimeMillis();
				if(threadList.size()>0){
					// negative max live time: stop watching; over max live time: interrupt
					for(ThreadData td : threadList.values()){
						maxtime = getThreadMaxLiveTime(td.request);
						if(maxtime<0){
							lr.add(td.t.getId());
						}else if(td.timeLast(threadRunLastTime)>maxtime){
							l.add(td.t.getId());
						}
					}
					if(lr.size()>0){
						for(Long id : lr){
							noWatchThread(id);
						}
						lr.clear();
					}
					if(l.size()>0){
						for(Long id : l){
							interruptThread(id);
						}
						l.clear();
					}
				}
				// Sleeps in 10 ms steps for about three seconds so that destroy's stop flag is
				// noticed quickly.
				threadRunLastTime = System.currentTimeMillis()+3000;
				while(!stop && System.currentTimeMillis()<threadRunLastTime){
					Tools.sleep(10);
				}
			}catch (Exception e) {}
		}
		// Once stopped, the watcher forgets every registered thread.
		threadList.clear();
	}

	private class ThreadData{
		private HttpServletRequest request;
		private Thread t;
		private long startTime;
		private Map<Object,Object> cache;
		private ThreadData(Thread t,HttpServletRequest request){
			this.t = t;
			this.request = request;
			startTime = System.currentTimeMillis();
		}
		
		/**
		 * Clears references after removal so that a stale ThreadData holds no request, thread or
		 * cache.
		 */
		private void recyle(){
			t = null;
			request = null;
			cache=null;
			startTime = 0;
		}
		
		/**
		 * Elapsed milliseconds since registration; for example, started at 1000 and checked at
		 * 62000 gives 61000, which is over the 60000 default.
		 */
		private long timeLast(long curTime){
			return curTime-startTime;
		}
	}
}
