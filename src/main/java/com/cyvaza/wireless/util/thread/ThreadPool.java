/*
 * Keeps ThreadPoolExecutor wrappers in a static map by name. createPool builds a pool only when
 * the name has none and the maximum is above 0, checking again under the class lock; getPool
 * passes a maximum of 0 and so only looks up. The first creation fixes the sizes, so later execute
 * calls with another maximum, including executeDefault's 10, reuse the existing pool. canRun lets
 * a caller wait up to a time limit for a free thread.
 */
package com.cyvaza.wireless.util.thread;

import com.cyvaza.wireless.util.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 按名称管理的线程池<br>
 * 注意:只有最大线程大于0才可创建线程池功能
 */
public class ThreadPool {
	private static final Map<String,ThreadPool> poolList=new HashMap<String,ThreadPool>();
	private ThreadPoolExecutor pool;
	/**
	 * Example: createPool(name, 25) gives core 25/10 = 2, queue 2 and maximum 25; a maximum of 5
	 * gives 5/10 = 0, raised to 2; a maximum of 1 is raised to the core size 2.
	 */
	public ThreadPool(int corePoolSize,int blockingQueueSize,int maximumPoolSize){
		if(corePoolSize<=0){
			corePoolSize=maximumPoolSize/10;
			corePoolSize = corePoolSize>1?corePoolSize:2;
		}
		if(blockingQueueSize<=0)blockingQueueSize=corePoolSize;
		if(maximumPoolSize<corePoolSize)maximumPoolSize=corePoolSize;
		// ThreadPoolExecutor adds threads beyond the core size only once this bounded queue is
		// full, and rejects tasks when the queue is full and the maximum is reached.
		BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(blockingQueueSize);
		this.pool=new ThreadPoolExecutor(corePoolSize,maximumPoolSize,60L, TimeUnit.SECONDS,workQueue);
		// Idle core threads also end after 60 seconds, so an unused pool holds no threads.
		this.pool.allowCoreThreadTimeOut(true);
	}
	/**
	 * 线程池是否可以运行<br>
	 * canRun(10000)说明可以等待最长可达10秒钟
	 * @param maxWait 可等待的最大毫秒时间
	 * @return	boolean是或否
	 */
	public boolean canRun(long maxWait){
		if(maxWait<1)maxWait=1;
		// Polls in steps of a hundredth of the wait, kept between 1 and 100 ms: 10,000 gives 100,
		// 500 gives 5, 50 gives 1.
		long pause=maxWait/100;
		if(pause>100)pause=100;
		if(pause<1)pause=1;
		long time=System.currentTimeMillis()+maxWait;
		while(pool.getActiveCount()>=pool.getMaximumPoolSize() && time>System.currentTimeMillis()){
			Tools.sleep(pause);
		}
		// Checked again after the loop, so a thread freed at the deadline still counts.
		if(pool.getActiveCount() < pool.getMaximumPoolSize()){
			return true;
		}
		return false;
	}
	/**
	 * 运行线程
	 * @param command	命令行
	 * @return	boolean是或否
	 */
	public boolean execute(Runnable command){
		try{
			pool.execute(command);
			return true;
		}catch(Exception err){
			// A RejectedExecutionException from a full pool ends here as false.
			return false;
		}
	}
	
	
	public ThreadPoolExecutor getPool() {
		return pool;
	}
	public static ThreadPool createPool(String poolName,int maximumPoolSize){
		return createPool(poolName,0,0,maximumPoolSize);
	}
	public static ThreadPool createPool(String poolName, int corePoolSize, int blockingQueueSize, int maximumPoolSize) {
		if(Tools.stringIsNotNull(poolName)){
			ThreadPool te=poolList.get(poolName);
			if(te==null && maximumPoolSize>0){
				synchronized(ThreadPool.class){
					te=poolList.get(poolName);
					if(te==null){
						te=new ThreadPool(corePoolSize,blockingQueueSize,maximumPoolSize);
						poolList.put(poolName, te);
					}
				}
			}
			return te;
		}
		return null;
	}
	/**
	 * 线程池是否可以运行<br>
	 * canRun(poolName,10000)说明可以等待最长可达10秒钟
	 * @param poolName	线程池名称
	 * @param maxWait 可等待的最大毫秒时间
	 * @return	boolean是或否
	 */
	public static boolean canRun(String poolName,long maxWait) {
		ThreadPool te=getPool(poolName);
		if(te!=null){
			return te.canRun(maxWait);
		}
		// A name with no pool returns true.
		return true;
	}
	/**
	 * 获取已存在的命名线程池
	 * @param poolName	线程池名称
	 * @return	线程池
	 */
	public static ThreadPool getPool(String poolName) {
		return createPool(poolName,0,0,0);
	}
	/**
	 * 当不存在时创建线程池,并在线程池中运行
	 * @param poolName	线程池名称
	 * @param maximumPoolSize	最大线程数
	 * @param command	处理线程对象
	 * @return	boolean是或否
	 */
	public static boolean execute(String poolName,int maximumPoolSize,Runnable command) {
		if(Tools.stringIsNotNull(poolName) && maximumPoolSize>0){
			ThreadPool te=createPool(poolName, 0,0,maximumPoolSize);
			if(te!=null){
				return te.execute(command);
			}
		}
		return false;
	}
	/**
	 * 当线程池存在时,在线程池中运行
	 * @param poolName	线程池名称
	 * @param command	处理线程对象
	 * @return	boolean是或否
	 */
	public static boolean execute(String poolName,Runnable command) {
		ThreadPool te=getPool(poolName);
		if(te!=null){
			return te.execute(command);
		}
		return false;
	}
	/**
	 * 当不存在时创建线程池,并在线程池中运行,默认最大10个数<br>
	 * <p>
	 * 注意:
	 * <li>1.也可以在启动之前设置最大值<br>
	 * <li>2.最大设置值以第一个为准</p>
	 * @param poolName	线程池名称
	 * @param command	处理线程对象
	 * @return	boolean是或否
	 */
	public static boolean executeDefault(String poolName,Runnable command) {
		return execute(poolName,10,command);
	}
}
