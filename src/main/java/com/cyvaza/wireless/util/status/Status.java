package com.cyvaza.wireless.util.status;

/**
 * 线程运行状态, 另加一个不可撤销的停止请求
 */
public class Status {
	private static final int Waitting = 0;
	private static final int Running = 1;
	private static final int Stopped = 2;

	private volatile int state = Waitting;
	private volatile boolean commandStop = false;

	public void setWaitting() {
		state = Waitting;
	}

	public void setRunning() {
		state = Running;
	}

	public void setStopped() {
		state = Stopped;
	}

	public boolean isWaitting() {
		return state == Waitting;
	}

	public boolean isRunning() {
		return state == Running;
	}

	public boolean isStopped() {
		return state == Stopped;
	}

	public void commandStop() {
		commandStop = true;
	}

	public boolean isCommandStop() {
		return commandStop;
	}
}
