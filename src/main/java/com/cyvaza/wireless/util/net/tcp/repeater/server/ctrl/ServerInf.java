/*
 * Runs one TCP listening service on a local port and hands each accepted connection to a
 * SocketPipe that it tracks in a shared, synchronized list. startRun launches a thread whose run
 * method opens a non-blocking ServerSocketChannel, registers it with a Selector and polls that
 * selector for accepts until the shared Status reports stopped. refresh loads the remote address,
 * type, maximum wait and sub-servers keyed by forward id from an XML element. The add*ByteNum
 * methods build up traffic totals and refresh the last-active time. stop and close tear things
 * down in order: selector, listener, thread, then pipes.
 */
package com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl;

import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.status.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class ServerInf implements Runnable{
	
	/**
	 * Compared against the lower-cased "type" attribute; a null or empty type also counts as
	 * default.
	 */
	private static final String SERVER_TYPE_DEFAULT = "default";//默认的
	private static final String SERVER_TYPE_NETGAME = "netgame";//网游服务器
	
	/*
	 * 状态控制
	 */
	//服务标识
	private String name;//服务标识，英文
	private String nameCn;//服务标识，中文
	//本地端口
	private int localPort;
	//远程主机配置
	private String remoteIp;
	private int remotePort;
	private boolean needCheckServerIsALive;//心跳检测的时候是否要判断后端服务器是否活动？
	/**
	 * Lower-cased by setServerType; stays null when the attribute is absent or empty.
	 */
	private String servertype;
	/*状态控制结束*/
	//远程主机上次更新时间
	private long lastFresh;
	//该服务的通讯最后活动时间.包括有接收pip请求、向pipe传输数据
	private long lastActive;
	//pip请求总数，统计标记
	private long acceptTimes;
	//耗费的流量
	//来自发送端的数据包大小
	private long requestByteNum;
	//从后台回去的数据包大小
	private long responseByteNum;
	//最大等待时间(超过该时间自动清除，默认30秒)
	private long maxWaittingTime;
	//监听
	private ServerSocketChannel linstener;
	//用于处理的通道
	private Selector socketSel=null;//SocketChannel的连接并发管理器。
	//连接消息队列
	private List<SocketPipe> socketPipe;//pipe连接队列
	//Server线程用状态
	private Status m_status;
	/**
	 * Set by startRun and cleared by closeThread; while it is non-null, startRun refuses another
	 * start.
	 */
	private Thread thread;
	//子服务器信息
	private HashMap<String,SubServerInf> subServerList;
	
	/**
	 * The pipe list is synchronized because the accept thread adds to it while other callers
	 * remove and count. The status starts as waiting so the first startRun is accepted.
	 * subServerList stays null until refresh runs, so the sub-server getters need refresh first.
	 */
	public ServerInf(String name,int port){
		this.name=name;
		this.localPort=port;
		this.socketPipe=Collections.synchronizedList(new LinkedList<SocketPipe>());
		//默认为等待状态
		this.m_status=new Status();
		this.m_status.setWaitting();
	}
	
	/**
	 * Builds a fresh map and assigns it only at the end, so readers see the whole old map or the
	 * whole new one. Sub elements without a forward id are dropped, and for duplicate ids the last
	 * one wins. An invalid serverIp or serverPort keeps the previous remote address, and a
	 * negative maxwait becomes 30000.
	 */
	protected void refresh(Element es){
		this.setNameCn(es.getAttributeValue("namecn"));
		this.setNeedCheckServerIsALive(Tools.toBoolean(es.getAttributeValue("needcheck")));
		this.setRemoteIpAndPort(es.getAttributeValue("serverIp"), Tools.toInt(es.getAttributeValue("serverPort")));
		this.setServerType(es.getAttributeValue("type"));
		this.setMaxWaittingTime(Tools.toLong(es.getAttributeValue("maxwait")));
		List<Element> sl=es.getChildren("sub");
		HashMap<String,SubServerInf> m=new HashMap<String,SubServerInf>();
		if(sl!=null&&sl.size()>0){
			SubServerInf inf;
			for(Element ss:sl){
				inf=new SubServerInf();
				inf.refresh(ss);
				if(inf.getForwardId()!=null){
					m.put(inf.getForwardId(), inf);
				}
			}
		}
		this.subServerList=m;
	}
	
	public SubServerInf getSubServerInf(String forwardId){
		return this.subServerList.get(forwardId);
	}
	
	public HashMap<String,SubServerInf> getSubServerInf(){
		// HashMap.clone is shallow: callers get their own map but share the SubServerInf objects.
		return (HashMap<String,SubServerInf>)this.subServerList.clone();
	}
	
	public int getSubServerInfNum(){
		return this.subServerList.size();
	}

	/**
	 * Creates the selector first so the channel has something to register with. Any failure calls
	 * close, which sets linstener to null, so the return value tells whether listening started.
	 */
	private boolean openLinstener(){
		createSelector();
		try{
			linstener=ServerSocketChannel.open();
			linstener.socket().bind(new InetSocketAddress(localPort));
			debugLog("开始监听 "+localPort+" 端口");
			
			linstener.configureBlocking(false);
			// Only accept events are registered here; data transfer on accepted sockets is left to
			// the pipes.
			linstener.register(this.socketSel, SelectionKey.OP_ACCEPT);
		}catch(IOException e){
			debugLog("打开监听 "+localPort+" 端口失败");
			close();
		}catch(Exception e){
			debugLog("打开监听 "+localPort+" 端口失败");
			close();
		}
		if(linstener!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Polls with a 1 ms select timeout and falls back to a 10 ms safeSleep when nothing is ready.
	 * The loop ends once the status is stopped or closeSelector has nulled the selector. An
	 * exception in one pass is logged and the loop re-checks its condition.
	 */
	private void accept(){
		debugLog("开始accept");
		Iterator<SelectionKey> iter=null;
		SelectionKey key=null;
		//生命控制
		while(!m_status.isStopped()&&socketSel!=null){
			try {
				//主循环
				if(socketSel.select(1)>0&&socketSel!=null){
					iter=socketSel.selectedKeys().iterator();
					while(!m_status.isStopped()&&iter.hasNext()){
						key=iter.next();
						// The selector never clears its selected-key set itself, so without this
						// remove the same key would be reported again on the next select.
						iter.remove();
						//调用处理事件的方法
						process(key);
					}
				}else
					safeSleep(10);
			} catch (Exception e) {
				debugLog("一次循环出现错误",e);
			}
		}
	}
	
	/**
	 * Handles only accept events on the listening channel; any other key just produces a log line.
	 * For each connection it counts the accept, refreshes last-active, starts a pipe and lists it.
	 * Any exception the pipe recorded while starting is logged together with the connection
	 * details.
	 */
	private void process(SelectionKey key){
		Exception ee=null;
		LogString logstr=LogString.newInstance();
		//接收
		if(key.channel() instanceof ServerSocketChannel && key.isAcceptable()){
			freshLastActive();
			logstr.append("收到链接请求");
			SocketChannel inSocket=null;//存放用于读取数据的SocketChannel
			try{
				acceptTimes++;
				if(linstener!=null)
					inSocket=linstener.accept();//将hello重的消息再封装成SocketChannel以备收发使用。
				logstr.append(inSocket.socket().getRemoteSocketAddress());//显示hello的远程链接信息。
				SocketPipe spipe=SocketPipe.pickSocketPipe(this);
				spipe.setLogString(logstr);
				logstr.append("pipe("+spipe.getId()+")");
				spipe.startRun(inSocket);
				if(this.socketPipe!=null)
					this.socketPipe.add(spipe);
				ee=spipe.getException();
			}catch(Exception e){
				logstr.append("Acceptable外层截获到错误");
				ee=e;
			}
		}
		debugLog(logstr.toString(),ee);
	}
	
	/**
	 * Closes the pipe and drops it from the shared list; when logstr is null nothing is appended.
	 */
	protected void removePipe(SocketPipe pipe,LogString logstr){
		if(logstr!=null)
			logstr.append("remove Pipe("+pipe.getId()+")");
		if(pipe!=null)
			pipe.close();
		this.socketPipe.remove(pipe);
		if(logstr!=null)
			logstr.append("剩余pipe列表长度:"+this.socketPipe.size());
	}
	
	/**
	 * Closing any earlier selector first means a restart does not leave the old one open. If
	 * opening fails, socketSel stays null, so registration fails and the accept loop never runs.
	 */
	private void createSelector(){
		//先关闭selector
		closeSelector();
		try{
			socketSel=Selector.open();
		}catch(Exception e){
			closeSelector();
		}
	}
	
	/**
	 * Closing the selector first makes the accept loop's socketSel check fail, so the thread can
	 * leave. The listener is closed next, then closeThread waits for the thread, and the pipes are
	 * drained last.
	 */
	public void close(){
		closeSelector();
		closeLinstener();
		closeThread();
		closeAllPipe();
	}
	
	private void closeLinstener(){
		if(this.linstener!=null){
			// The field is re-checked under the lock because run's cleanup and stop can both close
			// it at the same time.
			synchronized(this.linstener){
				if(this.linstener!=null){
					debugLog("关闭Linstener");
					if(linstener.isOpen()){
						try{
							linstener.close();
						}catch(Exception e){
						}
					}
					linstener=null;
				}
			}
		}
	}
	
	private void closeSelector(){
		if(this.socketSel!=null){
			synchronized(this.socketSel){
				if(socketSel!=null){
					debugLog("关闭Selector");
					if(socketSel.isOpen()){
						try{
							this.socketSel.close();
						}catch(Exception e){
						}
					}
					socketSel=null;
				}
			}
		}
	}
	
	private void closeThread(){
		if(this.thread!=null){
			synchronized(this.thread){
				if(this.thread!=null){
					debugLog("关闭Thread("+this.thread.getId()+")");
					// Waits up to 1000 × 10 ms, about ten seconds, for run to mark the status
					// stopped before interrupting the thread.
					for(int i=0;i<1000&&!this.m_status.isStopped();i++){
						sleep(10);
					}
					if(!this.m_status.isStopped()){
						debugLog("强制关闭线程("+this.thread.getId()+")");
						try{
							this.thread.interrupt();
						}catch(Exception e){
						}
					}
					thread=null;
				}
			}
		}
	}
	
	/**
	 * Keeps taking the head pipe until the list is empty. The loop can only finish if a pipe
	 * leaves the list when its removePipe is called.
	 */
	private void closeAllPipe(){
		if(this.socketPipe!=null&&this.socketPipe.size()>0){
			synchronized(this.socketPipe){
				debugLog("关闭所有pipe");
				SocketPipe pipe;
				while(this.socketPipe.size()>0){
					pipe=this.socketPipe.get(0);
					if(pipe!=null)pipe.removePipe(null);
				}
			}
		}
	}
	/*
	 * 用于线程启动与运行的函数
	 */
	
	public void run() {
		// Marks running before listening. Cleanup happens after accept returns, and the status is
		// set to stopped last so that closeThread's wait ends.
		this.m_status.setRunning();
		debugLog("线程("+this.thread.getId()+")开始运行");
		if(openLinstener()){
			//开始接受连接
			this.accept();
		}
		//关闭所有资源
		closeSelector();
		closeLinstener();
		closeAllPipe();
		// The thread field may already be null here if closeThread has cleared it.
		debugLog("线程("+(this.thread==null?"未知":this.thread.getId())+")"+"关闭");
		this.m_status.setStopped();
	}
	
	/**
	 * Starts only when no thread exists and the status is waiting or stopped. It resets to
	 * waiting, and run switches to running once the thread starts.
	 */
	public synchronized void startRun(){
		debugLog("收到启动服务请求");
		if(thread==null&&(this.m_status.isWaitting()||this.m_status.isStopped())){
			this.m_status.setWaitting();
			thread=new Thread(this);
			thread.start();
		}else{
			debugLog("因状态不对，未启动服务");
		}
	}
	
	public synchronized void stop(){
		// Stopped is set before close so the accept loop and safeSleep exit while closeThread is
		// waiting.
		this.m_status.setStopped();
		debugLog("收到关闭服务请求");
		close();
		debugLog("服务关闭");
	}
	
	public static void sleep(long millis){
		try{
			Thread.sleep(millis);
		}catch(InterruptedException e){
		}
	}
	
	private void safeSleep(long millis){
		// Sleeps in 1 ms steps so a stop takes effect within about a millisecond; safeSleep(10) is
		// at most ten such steps.
		for(int i=0;i<millis&&!this.m_status.isStopped();i++){
			sleep(1);
		}
		Thread.yield();
	}
	/*日志输出*/
	private void debugLog(String msg){
		debugLog(msg, null);
	}
	private void debugLog(String msg,Throwable e){
		ServerList.log.debug(LogString.newInstance().append(name,msg));
	}
	
	/*
	 * 状态控制
	 */
	
	public int getLocalPort() {
		return localPort;
	}
	
	public String getRemoteIp() {
		return remoteIp;
	}
	
	public int getRemotePort() {
		return remotePort;
	}
	
	public long getLastFresh() {
		return lastFresh;
	}
	
	public String getLastFreshTimeString() {
		// A zero value means the address was never refreshed and is shown as "无".
		return lastFresh>0?Tools.getTimeString(lastFresh,"yy/MM/dd HH:mm:ss"):"无";
	}
	
	public long getLastActive() {
		return lastActive;
	}
	
	public String getLastActiveTimeString() {
		return lastActive>0?Tools.getTimeString(lastActive,"yy/MM/dd HH:mm:ss"):"无";
	}
	
	private void freshLastActive(){
		this.lastActive=System.currentTimeMillis();
	}
	
	public long getAcceptTimes() {
		return acceptTimes;
	}
	
	public void addRequestByteNum(long num){
		this.requestByteNum+=num;
		this.freshLastActive();
	}
	
	public long getRequestByteNum() {
		return requestByteNum;
	}
	
	public void addResponseByteNum(long num){
		this.responseByteNum+=num;
		this.freshLastActive();
	}
	
	public long getResponseByteNum(){
		return this.responseByteNum;
	}
	
	public String getRequestByteNumString() {
		return Tools.getByteHuman(requestByteNum);
	}
	
	public String getResponseByteNumString(){
		return Tools.getByteHuman(responseByteNum);
	}
	
	public List<SocketPipe> getSocketPipe() {
		return socketPipe;
	}
	
	public Status getStatus() {
		return m_status;
	}
	
	public String getStatusString(){
		// Running and stopped can both hold between a stop request and the end of run.
		if(this.m_status.isRunning()){
			if(this.m_status.isStopped())
				return "运行中，但申请关闭";
			else
				return "运行中";
		}else if(this.m_status.isStopped())
			return "申请关闭";
		else if(this.m_status.isWaitting())
			return "准备";
		else if(this.m_status.isStopped())
			return "关闭";
		return "未知";
	}
	
	public String getThreadId(){
		return this.thread!=null?this.thread.getId()+"":"无";
	}
	
	public boolean remoteIpAndPortIsRight(){
		// The valid port range is 1 to 65535; for example, 0 or 70000 fails.
		if(Tools.isIpString(this.remoteIp)&&this.remotePort>0&&this.remotePort<=65535)
			return true;
		else
			return false;
	}
	
	public boolean setRemoteIpAndPort(String ip,int port){
		// Rejected input leaves the previous ip and port in place.
		if(Tools.isIpString(ip)&&port>0&&port<=65535){
			this.remoteIp=ip;
			this.remotePort=port;
			return true;
		}else
			return false;
	}

	public void refreshRemoteIpAndPort(String ip,int port) {
		//判断是否更新
		if(this.setRemoteIpAndPort(ip, port)&&this.remoteIpAndPortIsRight()){
			this.lastFresh=System.currentTimeMillis();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isTimeout(long timeoutTime){
		// A server that was never refreshed has lastFresh 0, so it times out for any positive
		// timeoutTime.
		if(lastFresh<timeoutTime)
			return true;
		else
			return false;
	}
	/*测试用的主函数*/
	public static void main(String[] args) {
		// Starts a test service on local port 8088; the started thread keeps running after main
		// returns.
		ServerInf inf=new ServerInf("test",8088);
		inf.localPort=8088;
		inf.remoteIp="192.168.21.232";
		inf.remotePort=1080;
		//开始启动线程
		inf.startRun();
	}

	public void setNeedCheckServerIsALive(boolean needCheckServerIsALive) {
		this.needCheckServerIsALive = needCheckServerIsALive;
	}

	public boolean isNeedCheckServerIsALive() {
		return needCheckServerIsALive;
	}

	public String getNameCn() {
		// Falls back to the English name when no Chinese name was configured.
		return nameCn==null?name:nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}
	
	public int getPipeNum(){
		return this.socketPipe.size();
	}
	
	public int getActivePipeNum(){
		// Null entries and pipes still in the waiting state are not counted.
		int num=0;
		for(SocketPipe pipe:this.socketPipe){
			if(pipe!=null&&!pipe.isWaitting())
				num++;
		}
		return num;
	}
	
	protected void cleanDeadPipe(){
		LogString logstr=new LogString();
		logstr.append("cleanDeadPipe");
		// A zero maxWaittingTime turns the check off.
		if(this.maxWaittingTime>0){
			SocketPipe pipe=null;
			//从后向前检索，防止出现remove后，根据序号在petch数据时出错
			for(int i=this.socketPipe.size()-1;i>=0;i--){
				pipe=this.socketPipe.get(i);
				//为null，则说明未初始化，或者初始化时候出现错误
				if(pipe!=null&&pipe.getPipeWaittingTime()>this.maxWaittingTime){
					logstr.append("pipe("+pipe.getId()+") waitting "+Tools.getTimeLastString(pipe.getPipeWaittingTime()));
					pipe.removePipe(logstr); 
				}
			}
			logstr.append("检查完毕");
		}else{
			logstr.append("无需检查");
		}
		debugLog(logstr.toString());
	}
	
	protected void setServerType(String type) {
		if(Tools.stringIsNotNull(type)){
			this.servertype=type.toLowerCase();
		}
	}
	
	public String getServerTypeString(){
		if(this.isServerTypeNormal()){
			return "普通";
		}else if(this.isServerTypeNetGame()){
			return "网游服务器";
		}else{
			return "未知("+this.servertype+")";
		}
	}
	
	protected boolean isServerTypeNormal(){
		// A null, empty or "default" type counts as normal; "netgame" does not.
		if(Tools.stringIsNotNull(this.servertype)&&!SERVER_TYPE_DEFAULT.equals(this.servertype)){
			return false;
		}
		return true;
	}
	
	protected boolean isServerTypeNetGame(){
		if(SERVER_TYPE_NETGAME.equals(this.servertype)){
			return true;
		}
		return false;
	}

	public long getMaxWaittingTime() {
		return maxWaittingTime;
	}

	public void setMaxWaittingTime(long maxWaittingTime) {
		//默认半分钟
		if(maxWaittingTime<0)maxWaittingTime=30000;
		this.maxWaittingTime = maxWaittingTime;
	}
	
}
