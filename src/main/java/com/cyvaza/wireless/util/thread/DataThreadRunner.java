/*
 * Base class for tasks that process an argument array: a subclass implements dataRun, and run
 * wraps it by recording start time and thread, then in finally clearing the arguments, calling
 * ThreadCloser.onThreadClose() for the current thread and resetting that state. Arguments come
 * from the constructor or setObjects, which also resets state and returns the instance for
 * chaining. runWithThread starts a runner on a new thread; execute hands it to a named ThreadPool,
 * creating that pool on first use.
 */
package com.cyvaza.wireless.util.thread;

import com.cyvaza.wireless.util.Tools;

/**
 * 数据线程处理类,子类实现dataRun处理传入的数据
 */
public abstract class DataThreadRunner implements Runnable {
	private Object[] args;
	private long startTime;
	private Thread thread;

	public DataThreadRunner() {
	}

	public DataThreadRunner(Object... objs) {
		setObjects(objs);
	}

	public DataThreadRunner setObjects(Object... objs) {
		this.args = objs;
		this.startTime=0;
		this.thread=null;
		return this;
	}
	/**
	 * 线程运行时间(已运算了的时间)
	 * @return	long毫秒时间 或 -1
	 */
	public long getRunTime() {
		// Example: started at 1,000 ms and read at 1,500 ms gives 500; -1 when not running.
		return startTime > 0 ? System.currentTimeMillis() - startTime : -1;
	}

	/**
	 * 是否正在运行中
	 * 
	 * @return	boolean是或否
	 */
	public boolean isRunning() {
		// The thread field is set only while run executes, and interrupt or setObjects clear it.
		if (thread != null) return true;
		return false;
	}

	public void interrupt() {
		Thread t = this.thread;
		if (t != null) {
			try {
				t.interrupt();
			} catch (Exception err) {
			}
			ThreadCloser.onThreadClose(t);
			startTime = 0;
			thread=null;
			args = null;
		}
	}
	/**
	 * 将线程转换到Thread中运行
	 * @param runner	数据线程处理类
	 * @return	线程
	 */
	public static Thread runWithThread(DataThreadRunner runner){
		if(runner!=null){
			Thread worker= new Thread(runner);
			worker.start();
			return worker;
		}
		return null;
	}
	/**
	 * 将线程转换到线程池中运行
	 * @param threadPoolName		线程池名称
	 * @param maximumPoolSize	最大线程数量
	 * @param runner	数据线程处理类
	 * @return	boolean是或否
	 */
	public static boolean execute(String threadPoolName,int maximumPoolSize,DataThreadRunner runner){
		// A blank pool name, a size of 0 or less, or a null runner returns false without creating
		// a pool.
		if(Tools.stringIsNotNull(threadPoolName) && maximumPoolSize>0 && runner!=null){
			return ThreadPool.execute(threadPoolName, maximumPoolSize, runner);
		}
		return false;
	}
	
	public void run() {
		startTime = System.currentTimeMillis();
		this.thread = Thread.currentThread();
		try {
			dataRun(args);
		} finally {
			args = null;
			ThreadCloser.onThreadClose();
			thread=null;
			startTime = 0;
		}
	}
	/**
	 * 实现自己的处理代码（去掉初始化和回收数据代码）
	 * @param objs	需要处理的数据
	 */
	protected abstract void dataRun(Object... objs);

	
	/**
	 * Shows both launch paths: a runner on its own thread, and one in a pool named "test" with at
	 * most 10 threads.
	 */
	public static void main() {
		runWithThread(new DataThreadRunner("a", "b") {
			protected void dataRun(Object... objs) {

			}
		});

		execute("test", 10, new DataThreadRunner("a", "b") {
			protected void dataRun(Object... objs) {

			}
		});
	}
}
