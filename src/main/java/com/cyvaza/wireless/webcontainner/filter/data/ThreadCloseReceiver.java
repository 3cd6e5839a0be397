package com.cyvaza.wireless.webcontainner.filter.data;

import javax.servlet.http.HttpServletRequest;

/**
 * thread close send message
 */
public interface ThreadCloseReceiver {
	/**
	 * when thread is interrupted
	 * 
	 * @param thread
	 * @param request
	 * @param begintime
	 */
	void onThreadInterrupt(Thread thread, HttpServletRequest request, long begintime);
}
