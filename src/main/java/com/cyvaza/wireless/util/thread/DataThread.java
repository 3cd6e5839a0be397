/*
 * Runs either a plain Runnable or a DataRunnable with its arguments, on a given ThreadPoolExecutor
 * or on a new Thread. run records the start time and executing thread. Its finally block drops
 * arguments and runners, lets ThreadCloser release resources the current thread registered, and
 * resets the start time to 0, so isStopped is true before the task begins and after it ends.
 */
package com.cyvaza.wireless.util.thread;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 带数据的多功能线程
 */
public class DataThread implements Runnable {
	private Object[] args;
	private long startTime;
	private ThreadPoolExecutor threadPool;
	private Thread thread;
	private Runnable m_run;
	private DataRunnable m_dataRun;
	
	public DataThread(DataRunnable runner, Object... objs) {
		args = objs;
		m_dataRun = runner;
	}
	public DataThread(ThreadPoolExecutor threadPool, DataRunnable runner, Object... objs) {
		this.args = objs;
		this.threadPool = threadPool;
		this.m_dataRun = runner;
	}

	public DataThread(Runnable runner) {
		m_run = runner;
	}

	/**
	 * 获取线程的启动时间，单位：毫秒，返回0为线程已结束
	 * 
	 * @return long
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * 获取运行状态
	 * 
	 * @return boolean
	 */
	public boolean isStopped() {
		if (startTime <= 0)
			return true;
		else
			return false;
	}

	/**
	 * Releases resources registered for the worker thread before interrupting it, then marks the
	 * task stopped.
	 */
	public void interrupt() {
		Thread t = this.thread;
		if (t != null) {
			ThreadCloser.onThreadClose(t);
			try {
				t.interrupt();
			} catch (Exception err) {
			}
			startTime = 0;
			thread = null;
		}
	}

	public void stopIt() {
		if (this.m_dataRun != null && startTime > 0) {
			this.m_dataRun.stop();
		}
	}

	public boolean start() {
		try {
			if (threadPool != null) {
				// A pool that rejects the task throws, which makes start return false.
				threadPool.execute(this);
			} else {
				thread = new Thread(this);
				thread.start();
			}
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public void run() {
		// Set only when execution begins, so a task still waiting in the pool's queue reports as
		// stopped.
		startTime = System.currentTimeMillis();
		thread = Thread.currentThread();
		try {
			if (m_run != null)
				m_run.run();
			if (m_dataRun != null)
				m_dataRun.run(args);
		} finally {
			// Runners are cleared here, so starting the same instance again runs nothing.
			args = null;
			m_run = null;
			m_dataRun = null;
			ThreadCloser.onThreadClose();
			thread=null;
			startTime = 0;
		}
	}
}
