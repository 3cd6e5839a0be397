/*
 * Holds one remote backend's settings, loaded from an XML element, along with running traffic
 * counters and the socket pipes currently bound to it. refresh fills the address fields through
 * private setters that skip invalid values, so a bad attribute keeps whatever value was set
 * before. Each add-counter call also stamps lastFresh with the current time, which the display
 * getters then format. The pipe list is a synchronized list shared by the callers that add and
 * remove pipes.
 */
package com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl;

import com.cyvaza.wireless.util.Tools;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * 
 * 子服务器信息
 * 
 */
public class SubServerInf {
	// 网关ID
	private String forwardId;
	// 名称
	private String nameCn;
	// 是否需要检测远程服务器是否存活
	private boolean needCheckServerIsALive;
	// 远程服务IP
	private String remoteIp;
	// 远程服务端口
	private int remotePort;
	// 最后更新时间
	private long lastFresh;
	// 链接次数
	private long acceptTimes;
	// 请求字节数累计
	private long requestByteNum;
	// 回复字节数累计
	private long responseByteNum;
	// 使用本子服务器的SocketPipe
	private List<SocketPipe> socketPipe = Collections.synchronizedList(new LinkedList<SocketPipe>());

	protected SubServerInf() {
	}

	/**
	 * Can be called again on an existing instance. fid, ip and port are only overwritten when
	 * valid, while namecn and needcheck are always replaced.
	 */
	protected void refresh(Element es) {
		setForwardId(es.getAttributeValue("fid"));
		nameCn = es.getAttributeValue("namecn");
		needCheckServerIsALive = Tools.toBoolean(es.getAttributeValue("needcheck"), false);
		setRemoteIp(es.getAttributeValue("ip"));
		setRemotePort(Tools.toInt(es.getAttributeValue("port")));
	}

	/**
	 * 返回网关ID
	 */
	public String getForwardId() {
		return forwardId;
	}

	/**
	 * 返回显示名称
	 */
	public String getNameCn() {
		// Falls back to the gateway ID, so a missing name with fid "A1" shows as "fid:A1".
		return Tools.stringIsNotNull(nameCn) ? nameCn : "fid:" + getForwardId();
	}

	/**
	 * 是否检查远程服务器存活
	 */
	public boolean isNeedCheckServerIsALive() {
		return needCheckServerIsALive;
	}

	/**
	 * 返回远程IP地址
	 */
	public String getRemoteIp() {
		return remoteIp;
	}

	/**
	 * 返回远程端口
	 */
	public int getRemotePort() {
		return remotePort;
	}

	public long getLastFresh() {
		return lastFresh;
	}

	public String getLastFreshString() {
		// Zero means no accept or byte count has been recorded since construction, and it is shown
		// as "无".
		return lastFresh > 0 ? Tools.getTimeString(lastFresh, "yy/MM/dd HH:mm:ss") : "无";
	}

	/**
	 * 添加链接次数
	 */
	public void addAcceptTimes() {
		// Like the byte counters, this update is not synchronized, unlike the pipe list.
		acceptTimes++;
		lastFresh = System.currentTimeMillis();
	}

	/**
	 * 添加请求字节
	 * 
	 * @param num
	 */
	public void addRequestByteNum(int num) {
		requestByteNum += num;
		lastFresh = System.currentTimeMillis();
	}

	/**
	 * 添加回复字节
	 * 
	 * @param num
	 */
	public void addResponseByteNum(int num) {
		responseByteNum += num;
		lastFresh = System.currentTimeMillis();
	}

	/**
	 * @return the acceptTimes
	 */
	public long getAcceptTimes() {
		return acceptTimes;
	}

	/**
	 * @return the requestByteNum
	 */
	public long getRequestByteNum() {
		return requestByteNum;
	}

	/**
	 * @return the responseByteNum
	 */
	public long getResponseByteNum() {
		return responseByteNum;
	}

	/**
	 * @return the readable requestByteNum
	 */
	public String getRequestByteNumString() {
		return Tools.getByteHuman(requestByteNum);
	}

	/**
	 * @return the readable responseByteNum
	 */
	public String getResponseByteNumString() {
		return Tools.getByteHuman(responseByteNum);
	}

	/**
	 * 设置网关ID
	 * 
	 * @param forwardId
	 */
	private void setForwardId(String forwardId) {
		if (Tools.stringIsNotNull(forwardId))
			this.forwardId = forwardId;
	}

	/**
	 * 设置远程地址
	 * 
	 * @param remoteIp
	 */
	private void setRemoteIp(String remoteIp) {
		if (Tools.isIpString(remoteIp))
			this.remoteIp = remoteIp;
	}

	/**
	 * 设置远程端口
	 * 
	 * @param remotePort
	 */
	private void setRemotePort(int remotePort) {
		// Out-of-range values such as 0 or 70000 are ignored, leaving the earlier port, which is 0
		// on a fresh instance.
		if (remotePort > 0 && remotePort <= 65535)
			this.remotePort = remotePort;
	}

	/**
	 * 获取所有的SocketPipe
	 */
	public List<SocketPipe> getSocketPipe() {
		// Returns the live synchronized list, not a copy. Iterating over it needs a synchronized
		// block on the list itself.
		return socketPipe;
	}

	/**
	 * 获取SocketPipe个数
	 */
	public int getSocketPipeNum() {
		return socketPipe.size();
	}

	/**
	 * 移除SocketPipe
	 * 
	 * @param pipe
	 */
	public void removeSocketPipe(SocketPipe pipe) {
		socketPipe.remove(pipe);
	}

	/**
	 * 添加SocketPipe
	 * 
	 * @param pipe
	 */
	public void addSocketPipe(SocketPipe pipe) {
		socketPipe.add(pipe);
	}

}
