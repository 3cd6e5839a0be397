/*
 * Relays bytes between an accepted inner socket channel and an outbound remote channel. Each pipe
 * runs its own thread that polls one selector holding both channels. pickSocketPipe hands out a
 * pooled object (a reused waiting one or a new one), puts it on the running list and resets it;
 * startRun then registers the inner channel for reads and starts the thread. The first bytes read
 * from the inner side decide the remote address, and data read on either side is forwarded to the
 * other. When the pipe closes, run marks it stopped and recyle detaches it from its servers and
 * returns it to the waiting list; both static lists are guarded by locking on the list itself.
 */
package com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl;

import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.status.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class SocketPipe implements Runnable {
	// 缓冲的最大长度
	private static final int BUFFER_MAX_LENGTH = 1024 * 32;
	// 正要等待的线程
	private static LinkedList<SocketPipe> m_waittingList = new LinkedList<SocketPipe>();
	// 正在执行的线程
	private static LinkedList<SocketPipe> m_runningList = new LinkedList<SocketPipe>();
	// 创建过的原有对象次数
	private static long createSocketPipeTimes = 0;
	// 用于分配对象ID的计数
	private static long ALL_ID = 0;
	// 对象ID
	private long id;
	// 内部socket
	private SocketChannel inSocket;
	// 外部链接,通过inBuffer进行转发
	private SocketChannel outSocket;
	// 分配的缓冲
	private ByteBuffer inBuffer;
	/**
	 * Bytes read from the inner socket that are still held in inBuffer; reset to zero after each
	 * write attempt and by recyle.
	 */
	private int inBufferLength;
	// 输出的缓冲
	private ByteBuffer outBuffer;
	/**
	 * Bytes read from the outer socket that are still held in outBuffer; reset the same way as
	 * inBufferLength.
	 */
	private int outBufferLength;
	// 日志对象
	private LogString logstr;
	/**
	 * Last exception recorded by setup, connect or selector steps; cleared by setLogString and
	 * recyle, and read back by process through getException.
	 */
	private Exception ee;
	// 远程链接的ip
	private String remoteIp;
	// 远程链接的port
	private int remotePort;
	/**
	 * Selector polled by run for both channels; it is created in startRun and nulled by close, and
	 * a null value ends the run loop.
	 */
	private Selector socketSel = null;
	// 本地的服务端
	private ServerInf localServer = null;
	// 本次线程的状态：等待、运行中、已停止
	private Status m_status;
	/**
	 * Set only by startRun; recyle moves the pipe from the running list to the waiting list only
	 * while this is non-null.
	 */
	private Thread thread;
	// 子服务端
	private SubServerInf subServer = null;
	// 读次数
	private long readTimes;
	// 请求字节数累计
	private long requestByteNum;
	// 回复字节数累计
	private long responseByteNum;
	// 建立时间
	private long createTime;
	// 刷新时间
	private long lastFreshTime;

	/**
	 * The static counter is not locked here, but the only caller is pickSocketPipe, inside the
	 * waiting-list lock.
	 */
	private SocketPipe() {
		id = ++ALL_ID;
		inBuffer = ByteBuffer.allocate(BUFFER_MAX_LENGTH);
		outBuffer = ByteBuffer.allocate(BUFFER_MAX_LENGTH);
		m_status = new Status();
	}

	protected static SocketPipe pickSocketPipe(ServerInf localServer) {
		SocketPipe pipe = null;
		synchronized (m_waittingList) {
			if (m_waittingList.size() <= 0) {
				// 如果等待队列无对象，则新建对象,并标记创建过的线程总数
				pipe = new SocketPipe();
				createSocketPipeTimes++;
			} else {
				// 如果等待队列有对象，则取出对象，并从等待队列中删除
				pipe = m_waittingList.getLast();
				m_waittingList.removeLast();
			}
		}
		synchronized (m_runningList) {
			// 将选出的对象添加到运行队列中
			m_runningList.addLast(pipe);
		}
		// 初始化对象
		pipe.init(localServer);
		return pipe;
	}

	/**
	 * 回收已停止的线程
	 */
	public static void recyleStoppedRunningSocketPipeList() {
		// 复制一份需要停止的线程出来，提高容错性
		SocketPipe[] runpips = null;
		if (m_runningList.size() > 0) {
			synchronized (m_runningList) {
				runpips = new SocketPipe[m_runningList.size()];
				m_runningList.toArray(runpips);
			}
		}
		if (runpips == null)
			return;
		// 逐一回收线程,清理资源
		for (SocketPipe pipe : runpips)
			if (pipe.m_status.isStopped())
				pipe.recyle();
	}

	public static long getcreateSocketPipeTimes() {
		return createSocketPipeTimes;
	}

	public static long getWaittingSocketPipeNum() {
		return m_waittingList.size();
	}

	public static long getRunningSocketPipeNum() {
		return m_runningList.size();
	}

	// 初始化对象
	private synchronized void init(ServerInf localServer) {
		// recyle here only resets fields: thread is null for a new pipe and was cleared when a
		// reused one was returned, so the pipe stays on the running list.
		recyle();
		this.localServer = localServer;
		createTime = System.currentTimeMillis();
		// startRun accepts the pipe only in this waiting state.
		m_status.setWaitting();
	}

	// 主动启动线程
	protected synchronized void startRun(SocketChannel in) {
		// A call made after run has set the status to running is rejected and only logged.
		if (m_status.isWaitting()) {
			inSocket = in;
			try {
				// The setup steps are nested so that one failure skips the later ones; the thread
				// is still started, and run exits at once if the selector is null.
				inSocket.socket().setSoTimeout(5000);
				try {
					// 设置非阻塞
					inSocket.configureBlocking(false);
					if (createSelector()) {
						try {
							// 注册被监控事件
							inSocket.register(socketSel, SelectionKey.OP_READ);
						} catch (ClosedChannelException e) {
							addLogString("注册Selector错误");
							ee = e;
						}
					}
				} catch (IOException e) {
					addLogString("设置非阻塞错误");
					ee = e;
				}
			} catch (SocketException e) {
				addLogString("设置timeout错误");
				ee = e;
			}
			// 启动线程
			thread = new Thread(this);
			thread.start();
		} else {
			addLogString("线程状态不对，无法启动线程");
		}
	}

	/**
	 * Closes any earlier selector first; on failure it records the exception and returns false, so
	 * startRun registers nothing.
	 */
	private boolean createSelector() {
		closeSelector();
		try {
			socketSel = Selector.open();
			return true;
		} catch (Exception e) {
			closeSelector();
			addLogString("打开Selector错误");
			ee = e;
		}
		return false;
	}

	private void closeSelector() {
		if (socketSel != null) {
			if (socketSel.isOpen()) {
				try {
					socketSel.close();
				} catch (Exception e) {
				}
			}
			socketSel = null;
		}
	}

	public long getId() {
		return id;
	}

	// ////////////////////////错误与日志/////////////////////////////////////
	protected void setLogString(LogString logstr) {
		ee = null;
		this.logstr = logstr;
	}

	private void addLogString(Object msg) {
		if (logstr != null)
			logstr.append(msg.toString());
	}

	protected Exception getException() {
		return ee;
	}

	// /////////////////////////链接////////////////////////////////////////////
	// 创建链接
	private SocketChannel createRemoteConnection(String ip, int port) {
		// Any earlier outbound channel is closed before a new one is opened.
		close(outSocket);
		try {
			// 获取链接对象,设置超时
			outSocket = SocketChannel.open();
			outSocket.socket().setSoTimeout(5000);
			// 设置非阻塞
			outSocket.configureBlocking(false);
			// 链接
			outSocket.connect(new InetSocketAddress(ip, port));
			// 注册被监控事件
			outSocket.register(socketSel, SelectionKey.OP_CONNECT);
			remoteIp = ip;
			remotePort = port;
			addLogString("/" + ip + ":" + port + "|链接成功");
		} catch (Exception e) {
			// On any failure the method returns null and the error is kept in ee.
			close(outSocket);
			outSocket = null;
			addLogString("/" + ip + ":" + port + "|链接失败");
			ee = e;
		}
		return outSocket;
	}

	private void close(SocketChannel socket) {
		if (socket != null) {
			if (socket.isOpen()) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			socket = null;
		}
	}

	// 关闭链接
	protected void close() {
		m_status.isStopped();
		// Logs only when at least one channel was still open.
		if (inSocket != null || outSocket != null) {
			close(inSocket);
			inSocket = null;
			close(outSocket);
			outSocket = null;
			addLogString("pipe关闭");
		}
		// Nulling the selector also ends the run loop.
		closeSelector();
	}

	/**
	 * 回收线程，清理资源
	 */
	private synchronized void recyle() {
		// Order: close channels and selector, reset buffers, counters and log, detach from both
		// servers, then, if a thread was started, interrupt it unless stopped and move the pipe
		// back to the waiting list.
		close();
		inBuffer.clear();
		inBufferLength = 0;
		outBuffer.clear();
		outBufferLength = 0;
		logstr = null;
		ee = null;
		readTimes = 0;
		requestByteNum = 0;
		responseByteNum = 0;
		lastFreshTime = 0;
		remoteIp = null;
		remotePort = 0;
		// Passing null detaches from the local server and sub-server without a log.
		removePipe(null);

		if (thread != null) {
			// 停止线程
			if (!m_status.isStopped()) {
				debugLog("强制关闭线程(" + thread.getId() + ")");
				try {
					thread.interrupt();
				} catch (Exception e) {
				}
			}
			thread = null;
			// 从运行列表中移除
			synchronized (m_runningList) {
				m_runningList.remove(this);
			}
			// 将对象放入空闲列表
			synchronized (m_waittingList) {
				m_waittingList.addFirst(this);
			}
		}
	}

	// 是否已经关闭所有的内外链接
	private boolean isClose() {
		// outSocket is not checked, so the loop ends only when the inner socket is cleared or the
		// status is stopped.
		return inSocket == null || m_status.isStopped();
	}

	// 是否为内部链接
	private boolean isInSocket(SocketChannel socket) {
		return socket.equals(inSocket);
	}

	// 判断是否为外部链接
	private boolean isOutSocket(SocketChannel socket) {
		return socket.equals(outSocket);
	}

	// //////////////////////////////读数据////////////////////////////////////
	private synchronized int read(SocketChannel socket) {
		addLogString(socket.socket().getRemoteSocketAddress());
		// 记录最后刷新时间
		lastFreshTime = System.currentTimeMillis();
		// 要返回的读取数量
		int allcount = 0;
		// 读取缓冲的数据
		int count = 1;
		int times = 0;
		while (count > 0 && inSocket != null) {
			// 内部socket
			if (isInSocket(socket)) {
				try {
					// The read appends after earlier unsent bytes; once the 32768-byte buffer is
					// full it returns 0 and the loop ends.
					count = socket.read(inBuffer);
					if (count > 0) {
						// 增加缓存中字节的数量
						inBufferLength += count;
						// 记录累计请求字节量
						requestByteNum += count;
						if (localServer != null)
							localServer.addRequestByteNum(count);
					}
				} catch (IOException e) {
					// An IOException is handled like end of stream and closes the pipe.
					count = -1;
					close();
				}
			}
			// 外部的socket
			else if (isOutSocket(socket)) {
				try {
					count = socket.read(outBuffer);
					if (count > 0) {
						// 增加缓存中字节的数量
						outBufferLength += count;
						// 记录累计回复字节
						responseByteNum += count;
						if (localServer != null)
							localServer.addResponseByteNum(count);
					}
				} catch (IOException e) {
					count = -1;
					close();
				}
			}
			// A negative count on the first pass means the peer closed, so the whole pipe closes;
			// a later negative count only ends the loop.
			addLogString("读入" + count + "字节");
			// 内部链接关闭
			if (times == 0 && count < 0) {
				// 关闭内部链接会导致外部链接和pipe关闭
				close();
			}
			// 读到数据
			if (count > 0) {
				// 记录读取次数
				readTimes++;
				allcount += count;
				// 向外写数据
				if (isInSocket(socket)) {
					// 如果尚未建立外部链接
					if (outSocket == null) {
						// For the net-game type with fewer than 10 bytes buffered no connection is
						// made yet, and the bytes wait for later reads. If the buffer reaches
						// 32768 bytes and there is still no outbound channel, the pipe closes.
						if (localServer != null)
							if (!dowithOutConnection())
								// 处理失败，则关闭
								close();
						// 如果输入缓冲已满，且尚未建立输出链接
						if (inBufferLength >= BUFFER_MAX_LENGTH && outSocket == null)
							// 关闭链接
							close();
					}
					// Does nothing while the outbound channel is missing or still connecting;
					// process flushes the buffered bytes once the connect finishes.
					writeOut();
				}
				// 向内写数据
				else if (isOutSocket(socket)) {
					writeIn();
				}
			}
			times++;
		}
		// 返回读取长度
		return allcount;
	}

	/**
	 * 处理输入内容，并根据内容确定输出链接
	 */
	private boolean dowithOutConnection() {
		// 普通转发
		if (localServer.isServerTypeNormal())
			dowithNormalConnection();
		// 网游转发
		else if (localServer.isServerTypeNetGame())
			dowithNetGameConnection();
		else
			return false;
		// True is returned for both known types even if no remote connection resulted; only an
		// unknown type makes read close the pipe.
		return true;
	}

	// 普通转发的响应事件
	private void dowithNormalConnection() {
		// 建立远程链接
		createRemoteConnection(localServer.getRemoteIp(), localServer.getRemotePort());
	}

	// 网游转发的响应事件
	private void dowithNetGameConnection() {
		// 判断输入长度，当输入长度达到10，获取其第10位的值
		if (inBufferLength >= 10) {
			// Absolute get, so the buffer position is unchanged. The byte is signed, so a stored
			// 0x85 becomes -123 and is looked up as the key "-123".
			int b = inBuffer.get(9);
			// With no matching sub-server nothing happens, and the lookup repeats on the next
			// read.
			SubServerInf inf = localServer.getSubServerInf(String.valueOf(b));
			if (inf != null) {
				subServer = inf;
				subServer.addSocketPipe(this);
				subServer.addAcceptTimes();
				// 根据需要重定向到的地址，建立远程链接
				createRemoteConnection(inf.getRemoteIp(), inf.getRemotePort());
			}
		}
	}

	// 写出数据
	private int writeOut() {
		int count = 0;
		if (outSocket != null) {
			if (inBufferLength > 0) {
				// 尝试链接是否完毕
				if (!outSocket.isConnectionPending()) {
					// The whole buffered length is handed to write, which closes the pipe on a
					// short write; the counter is reset whether or not all bytes went out.
					count = write(outSocket, inBuffer, inBufferLength);
					if (count > 0 && subServer != null)
						subServer.addRequestByteNum(inBufferLength);
					inBufferLength = 0;
				}
			}
		}
		return count;
	}

	// 写入数据
	private int writeIn() {
		int count = 0;
		if (inSocket != null) {
			if (outBufferLength > 0) {
				// The whole buffered length from the outer side is sent; the counter is reset in
				// every case.
				count = write(inSocket, outBuffer, outBufferLength);
				if (count > 0 && subServer != null)
					subServer.addResponseByteNum(outBufferLength);
				outBufferLength = 0;
			}
		}
		return count;
	}

	// //////////////////////////////写数据////////////////////////////////////
	private int write(SocketChannel socket, ByteBuffer clientBuffer, int incount) {
		// Flips the buffer to send bytes 0..incount, retries until all are written, then clears it
		// for the next read. Zero-byte or failed writes are retried every 10 ms until 15 s pass
		// without progress. Example: 32768 bytes, 20000 sent at first and then zeros; after 15 s
		// the loop stops, 20000 != 32768 is logged and the pipe closes.
		int count = 0;
		addLogString(socket.socket().getRemoteSocketAddress());
		if (clientBuffer != null) {
			clientBuffer.flip();
			// 写入上次读进来的数据
			long t = System.currentTimeMillis();
			int n = 1;
			int times = 0;
			// 写大于0或者写间隔在15秒内
			while (count < incount && (n > 0 || (System.currentTimeMillis() - t < 15000))) {
				// 非首次循环，暂停一下
				if (times > 0)
					safeSleep(10);
				try {
					n = socket.write(clientBuffer);
				} catch (IOException e) {
					n = -1;
				}
				// 写入大于0，记录当前时间
				if (n > 0) {
					count += n;
					// Each write that makes progress restarts the 15-second limit.
					t = System.currentTimeMillis();
				}
				times++;
			}
			clientBuffer.clear();
		}
		addLogString("写出" + count + "字节");
		// 判断写入与读出字节数是否匹配
		if (count != incount) {
			addLogString("写出字节数与读入不等,读入:" + incount + ",写出:" + count);
			close();
		}
		return count;
	}

	// //////////////////////////////////
	/**
	 * 返回读取次数
	 */
	public long getReadTimes() {
		return readTimes;
	}

	/**
	 * 返回请求字节数
	 */
	public long getRequestByteNum() {
		return requestByteNum;
	}

	/**
	 * 返回回复字节数
	 */
	public long getResponseByteNum() {
		return responseByteNum;
	}

	/**
	 * 返回可阅读的请求字节数
	 */
	public String getRequestByteNumString() {
		return Tools.getByteHuman(requestByteNum);
	}

	/**
	 * 返回可阅读的回复字节数
	 */
	public String getResponseByteNumString() {
		return Tools.getByteHuman(responseByteNum);
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getCreateTimeSting() {
		return createTime > 0 ? Tools.getTimeString(createTime, "yy/MM/dd HH:mm:ss") : "无";
	}

	public long getLastFreshTime() {
		return lastFreshTime;
	}

	public String getLastFreshTimeString() {
		return lastFreshTime > 0 ? Tools.getTimeString(lastFreshTime, "yy/MM/dd HH:mm:ss") : "无";
	}

	/**
	 * Measured from the last read; before any read lastFreshTime is 0, so the current epoch time
	 * in milliseconds is returned.
	 */
	public long getPipeWaittingTime() {
		return System.currentTimeMillis() - lastFreshTime;
	}

	public String getPipeWaittingTimeString() {
		return Tools.getTimeLastString(getPipeWaittingTime());
	}

	/**
	 * Idle-based and unrelated to the Status object: true once no read has happened for more than
	 * 2000 ms.
	 */
	public boolean isWaitting() {
		if (getPipeWaittingTime() > 2000)
			return true;
		return false;
	}

	public String getStatus() {
		return isWaitting() ? "等待" : "活动";
	}

	/**
	 * 返回活动时间
	 */
	public long getRunTime() {
		return System.currentTimeMillis() - createTime;
	}

	/**
	 * 返回活动时间的字符串
	 */
	public String getRunTimeString() {
		return Tools.getTimeLastString(getRunTime());
	}

	@Override
	public void run() {
		m_status.setRunning();
		debugLog("线程(" + thread.getId() + ")开始运行");
		Iterator<SelectionKey> iter = null;
		SelectionKey key = null;
		// 保持循环以内外两个链接均在
		while (!isClose() && socketSel != null) {
			try {
				// 有链接进入
				if (socketSel.select(1) > 0) {
					iter = socketSel.selectedKeys().iterator();
					while (!isClose() && iter.hasNext()) {
						key = iter.next();
						iter.remove();
						process(key);
					}
				}
				// 暂停一下
				else {
					safeSleep(1);
				}
			} catch (Exception e) {
				debugLog("一次循环出现错误", e);
			}
		}
		debugLog("线程(" + thread.getId() + ")关闭");
		// Marking stopped before recyle means recyle does not interrupt this thread, and returns
		// the pipe to the pool.
		m_status.setStopped();
		recyle();
	}

	/**
	 * Sleeps in 1 ms steps so that it returns early once the pipe closes.
	 */
	private void safeSleep(long millis) {
		for (int i = 0; i < millis && !isClose(); i++)
			ServerInf.sleep(1);
		Thread.yield();
	}

	private void debugLog(String msg) {
		debugLog(msg, null);
	}

	private void debugLog(String msg, Throwable e) {
		ServerList.log.debug(LogString.newInstance().append("pipe(" + getId() + ")", msg));
	}

	/**
	 * Each key gets a fresh log, and setLogString also clears the stored exception. A readable key
	 * reads and forwards; a connectable key on the outbound channel finishes the connect, switches
	 * it to reads and flushes bytes buffered meanwhile. A closed pipe is then detached from its
	 * servers.
	 */
	private void process(SelectionKey key) {
		Exception ee = null;
		LogString logstr = LogString.newInstance();
		if (key.channel() instanceof SocketChannel) {
			SocketChannel socket = (SocketChannel) key.channel();
			try {
				// 保存日志内容
				setLogString(logstr);
				if (isInSocket(socket)) {
					logstr.append("内部socket");
				} else if (isOutSocket(socket)) {
					logstr.append("外部socket");
				}
				// 响应读消息
				if (key.isReadable()) {
					logstr.append("读请求");
					read(socket);
				}
				// 响应链接成功
				else if (key.isConnectable()) {
					logstr.append("链接准备好");
					// 外部链接
					if (isOutSocket(socket)) {
						// 链接
						if (socket.isConnectionPending()) {
							logstr.append("finishConnect");
							try {
								socket.finishConnect();
								logstr.append(socket.socket().getRemoteSocketAddress());
								try {
									// 注册被监控事件
									socket.register(socketSel, SelectionKey.OP_READ);
									writeOut();
								} catch (ClosedChannelException e) {
									close();
									logstr.append("regist Selector error");
									ee = e;
								}
							} catch (IOException e) {
								logstr.append("finishConnect错误");
								close();
								ee = e;
							}
						}
					}
				}
				// 在读写过程已经获得错误，直接获取
				ee = getException();
				if (isClose())
					removePipe(logstr);
			} catch (Exception e) {
				logstr.append("process读写外层截获到错误");
				ee = e;
			}
		}
		// 输出日志
		debugLog(logstr.toString(), ee);
	}

	/**
	 * Repeat calls do nothing, since both references are nulled after the first removal.
	 */
	public void removePipe(LogString logstr) {
		// 从server中移除
		if (localServer != null) {
			localServer.removePipe(this, logstr);
			localServer = null;
		}
		// 从subServer中移除
		if (subServer != null) {
			subServer.removeSocketPipe(this);
			subServer = null;
		}
	}

	/**
	 * 返回远程地址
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

	/**
	 * 返回线程ID
	 */
	public String getThreadId() {
		return thread != null ? thread.getId() + "" : "无";
	}
}
