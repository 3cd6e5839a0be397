/*
 * Task contract with a variable argument list for run, plus a stop request.
 */
package com.cyvaza.wireless.util.thread;

/**
 * 带数据的线程接口
 */
public interface DataRunnable{
	void run(Object... args);
	void stop();
}
