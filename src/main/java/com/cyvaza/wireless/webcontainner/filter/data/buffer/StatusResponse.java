/*
 * Passes every status and error call through to the wrapped response while remembering the last
 * code, so a filter can read it back later with getStatus.
 */
package com.cyvaza.wireless.webcontainner.filter.data.buffer;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StatusResponse extends HttpServletResponseWrapper {
	/**
	 * Stays 0 until one of the four methods runs, and getStatus returns that 0 instead of mapping
	 * it to 200.
	 */
	private int m_status = 0;

	/**
	 * Constructor
	 */
	public StatusResponse(HttpServletResponse response) throws IOException {
		super(response);
	}

	/**
	 * reflected status
	 */
	public void setStatus(int status) {
		super.setStatus(status);
		this.m_status = status;
	}

	/**
	 * reflected status
	 */
	public void setStatus(int status, String msg) {
		super.setStatus(status, msg);
		this.m_status = status;
	}

	/**
	 * reflected status
	 */
	public void sendError(int sc) throws IOException {
		// The wrapped call runs first, so if sendError throws, m_status keeps the earlier code.
		super.sendError(sc);
		this.m_status = sc;
	}

	/**
	 * reflected status
	 */
	public void sendError(int sc, String msg) throws IOException {
		super.sendError(sc, msg);
		this.m_status = sc;
	}

	/**
	 * 获取返回状态码
	 * 
	 * @return
	 */
	public int getStatus() {
		return this.m_status;
	}
}
