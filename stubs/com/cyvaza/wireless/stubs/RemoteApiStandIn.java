// Stand-in for the remote-API server (not in this tree) that RemoteApiSocketClient/TcpSender talk to:
// a MINA object-codec acceptor that runs the {c,m,p} static call through JavaTools.runClassMethod and answers.
package com.cyvaza.wireless.stubs;

import com.cyvaza.wireless.util.JavaTools;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class RemoteApiStandIn extends IoHandlerAdapter {

	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final AtomicInteger calls = new AtomicInteger();

	public static RemoteApiStandIn start(int port) throws Exception {
		RemoteApiStandIn s = new RemoteApiStandIn();
		ObjectSerializationCodecFactory f = new ObjectSerializationCodecFactory();
		f.accept("*");
		s.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(f));
		s.acceptor.setHandler(s);
		s.acceptor.setReuseAddress(true);
		s.acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		return s;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		Map<?, ?> m = (Map<?, ?>) message;
		calls.incrementAndGet();
		Object res = JavaTools.runClassMethod((String) m.get("c"), (String) m.get("m"), (Object[]) m.get("p"));
		if (res != null)
			session.write(res);
	}

	public int getPort() { return acceptor.getLocalAddress().getPort(); }

	public int getCalls() { return calls.get(); }

	public void stop() { acceptor.dispose(); }

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}
}
