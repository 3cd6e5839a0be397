/*
 * Sends serialized Java objects over TCP to one address, through a MINA NioSocketConnector and a
 * CachePool of DataPipe connections. The setters and then init() must run before any request: init
 * builds the pool, sets this object as its creator, and sets this object as the connector's
 * handler. Each DataPipe stores itself as an attribute of its IoSession, so the messageReceived
 * and messageSent callbacks can find it and record the reply and the send time, which
 * requestAndReceive then waits on. close disposes the connector and empties the pool.
 */
package com.cyvaza.wireless.util.net.tcp.mina.client.tcp;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.pool.CachePool;
import com.cyvaza.wireless.util.pool.CachedObjectCreator;
import com.cyvaza.wireless.util.recycle.CloseInterface;
import com.cyvaza.wireless.util.recycle.HaveClosedInterface;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TcpSender extends IoHandlerAdapter implements CachedObjectCreator<TcpSender.DataPipe>,CloseInterface{

	private InetSocketAddress address;
	
	private CachePool<TcpSender.DataPipe> pool;

	private IoConnector connector;

	private long connectTimeout;
	private long sendTimeout;
	private long receiveTimeout;
	
	public TcpSender(){
	}
	
	/**
	 * Keeps retrying for up to 2000 ms and succeeds once a write completes within sendTimeout. A
	 * failed pipe is removed, another is popped, and the thread sleeps 500 ms, so a server that
	 * never accepts gets about four attempts.
	 */
	public boolean request(Object o){
		DataPipe dp=pool.pop();
		long bt=System.currentTimeMillis();
		
		//两秒的尽可能执行
		while(System.currentTimeMillis()-bt<2000){
			if(dp!=null){
				WriteFuture writeF = dp.write(o);
				boolean waitWriteOver = dp.waitWriteOver(sendTimeout);
				if(writeF!=null && waitWriteOver){
					pool.push(dp);
					return true;
				}else{
					pool.remove(dp);
					dp=pool.pop();
					try{Thread.sleep(500);}catch(InterruptedException e){e.printStackTrace();}
				}
			}else{
				pool.remove(dp);
				dp=pool.pop();
			}
		}
		return false;
	}
	
	/**
	 * The parameter hides the field of the same name: a receiveTimeout of zero or less falls back
	 * to the configured field. Attempts repeat for up to 30 s, with a 300 ms pause after each
	 * failure.
	 */
	public <T> T requestAndReceive(Object o,Class<T>valueType,long receiveTimeout){
		DataPipe dp=pool.pop();
		long bt=System.currentTimeMillis();
		
		//三十秒的尽可能执行
		while(System.currentTimeMillis()-bt<30*1000){
			if(dp!=null){
				if(receiveTimeout<=0)
					receiveTimeout=this.receiveTimeout;
				if(dp.write(o)!=null && dp.waitWriteOver(sendTimeout) && dp.waitResponse(receiveTimeout)){
					//先取出返回值,连接放回池后可能被其他线程清空
					Object message=dp.message;
					// The pipe goes back to the pool only while its session is still connected;
					// otherwise it is discarded.
					if(dp.isConnecting())
						pool.push(dp);
					else
						pool.remove(dp);
					return Tools.translateObjectValueType(message,valueType);
				}else{
					pool.remove(dp);
					dp=pool.pop();
				}
			}else{
				pool.remove(dp);
				dp=pool.pop();
			}
			try{Thread.sleep(300);}catch(InterruptedException e){e.printStackTrace();}
		}
		return null;
	}
	
	
	
	/**
	 * Synchronized so that two closes cannot interleave. Clearing address makes getAddress return
	 * null afterwards.
	 */
	public  synchronized void close(){
		if(connector!=null) 
			connector.dispose(false);
		if(pool!=null) 
			pool.removeAll();
		connector=null;
		pool=null;
		address=null;
		connectTimeout=0;
		sendTimeout=0;
		receiveTimeout=0;
	}

	/**
	 * Gives the resolved IP and port as "ip:port". TcpApiClient compares this string with the
	 * configured address to decide whether to rebuild the sender.
	 */
	public String getAddress(){
		if(address!=null)
			return address.getAddress().getHostAddress()+":"+address.getPort();
		return null;
	}
	
	/**
	 * A null address is ignored and the previous value is kept.
	 */
	public void setAddress(InetSocketAddress address) {
		if(address!=null)
			this.address = address;
	}

	public void setAddress(String host,int port) {
		if(Tools.stringIsNotNull(host) && port>0)
			setAddress(new InetSocketAddress(host, port));
	}

	public void setAddress(String address) {
		setAddress(Tools.getOneInetSocketAddress(address));
	}
	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSendTimeout(long sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public void init(){
		pool = new CachePool<DataPipe>(1000, 1*60*60*1000);
		pool.setCreator(this);
        connector = new NioSocketConnector();
        // A connect timeout of zero or less is replaced by 1000 ms.
        connector.setConnectTimeoutMillis(connectTimeout>0?connectTimeout:1000);
        ObjectSerializationCodecFactory f = new ObjectSerializationCodecFactory();
        //只反序列化 JDK 常用值类型和本项目的类
        f.accept("java.lang.*");
        f.accept("java.util.*");
        f.accept("java.math.*");
        f.accept("com.cyvaza.wireless.*");
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(f));
        // This object is the handler, so session events arrive at messageReceived and messageSent.
        connector.setHandler(this);
        connector.setDefaultRemoteAddress(address);
	}
	
	/**
	 * connect() is asynchronous, so the pipe holds the pending future and completes the connection
	 * later in waitConnected. It returns null if connect throws.
	 */
	public DataPipe createCachedObject(){
		ConnectFuture cf = null;
		try{cf=connector.connect();}catch(Exception e){e.printStackTrace();};
		if(cf!=null)
			return new DataPipe(cf);
		return null;
	}
	
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
    	DataPipe dp = getDataPipe(session);
    	if(dp!=null){
    		dp.message=message;
    	}
    }
    
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
    	DataPipe dp = getDataPipe(session);
    	if(dp!=null){
    		dp.sentTime=System.currentTimeMillis();
    	}
    }
    
	public TcpSender.DataPipe getDataPipe(IoSession session){
		return session!=null?(TcpSender.DataPipe)session.getAttribute(TcpSender.DataPipe.class.getName()):null;
	}
	
	/**
	 * One pooled connection. It holds its ConnectFuture until the connection completes, then the
	 * IoSession. The message and sentTime fields are written by the handler callbacks.
	 */
	public class DataPipe implements RecycledInterface,CloseInterface,HaveClosedInterface{
		private IoSession session;
		private ConnectFuture cf;
		private WriteFuture wf;
		private Object message;
		private long sentTime;
		
		private DataPipe(ConnectFuture cf){
			this.cf=cf;
		}
		
		/**
		 * Clears the per-request state; write calls it first so an earlier reply is not read as
		 * the answer to the next request.
		 */
		public void recycle(){
			message=null;
			sentTime=0;
			wf=null;
		}
		
		public boolean isConnecting(){
			try{
				if(session!=null && session.isConnected() && !session.isClosing())
					return true;
			}catch(Exception e){}
			return false;
		}

		/**
		 * A timeout of zero or less waits without limit. On success it keeps the session, stores
		 * this pipe as a session attribute, and clears cf, so later calls return true at once. On
		 * failure cf is kept, so a later call waits again.
		 */
		public boolean waitConnected(long timeOut){
			if(cf!=null)
				synchronized (this) {
					if(cf==null) 
						return true;//如果在这种情况下 变更了
					try{
						if(timeOut>0)
							cf.awaitUninterruptibly(timeOut);
						else
							cf.awaitUninterruptibly();
						if(cf.isConnected()==false)
							return false;
						session=cf.getSession();
						session.setAttribute(TcpSender.DataPipe.class.getName(), this);
						cf=null;
						return true;
					}catch(Exception e){
						return false;
					}
				}
			return true;
		}
		
		/**
		 * Works like waitConnected, but on the WriteFuture: success means the data was written,
		 * and wf is then cleared.
		 */
		public boolean waitWriteOver(long timeOut){
			if(wf!=null)
				synchronized (this) {
					if(wf==null) 
						return true;//如果在这种情况下 变更了
					try{
						if(timeOut>0)
							wf.awaitUninterruptibly(timeOut);
						else
							wf.awaitUninterruptibly();
						if(wf.isWritten()==false)
							return false;
						wf=null;
						return true;
					}catch(Exception e){
						return false;
					}
				}
			return true;
		}
		
		/**
		 * Polls every 1 ms. The clock starts at sentTime if messageSent has already fired,
		 * otherwise now. For example, sentTime 1000 with timeOut 5000 gives up at 6000; a timeOut
		 * of zero or less waits until a reply comes.
		 */
		public boolean waitResponse(long timeOut){
			long st = sentTime>0 ? sentTime : System.currentTimeMillis();
			while(message==null && (timeOut<=0 || System.currentTimeMillis()-st<timeOut)) Tools.sleep(1);
			if(message!=null)return true;
			return false;
		}

		/**
		 * Reports closed when there is no session, which includes a pipe that has not yet
		 * connected.
		 */
		public boolean isClosed() {
			if(session!=null)
				synchronized (this) {
					if(session!=null){
						try{
							return session.isClosing();
						}catch(Exception e){
							return true;
						}
					}else{
						return true;
					}
				}
			return true;
		}
		
		/**
		 * Returns null when no session exists after waiting connectTimeout; callers count null as
		 * a failed attempt.
		 */
		public WriteFuture write(Object o){
			recycle();
			waitConnected(connectTimeout);
			if(session!=null){
				try{wf=session.write(o);}catch(Exception e){e.printStackTrace();}
				return wf;
			}
			return null;
		}

		@Override
		public void close() {
			if(session!=null)
				synchronized (this) {
					if(session!=null){
						try{session.close(true);}catch(Exception e){}
						session=null;
					}
				}
		}

	}
}
