package com.cyvaza.wireless.util.notify;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

/** Test helper: an embedded, non-persistent ActiveMQ broker on tcp://127.0.0.1:(free port). */
public class TestBroker
{
	private final BrokerService broker = new BrokerService();
	public final String url;

	public TestBroker() throws Exception
	{
		this(0);
	}

	public TestBroker(int port) throws Exception
	{
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector c = broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		url = c.getPublishableConnectString();
	}

	public void stop() throws Exception
	{
		broker.stop();
		broker.waitUntilStopped();
	}
}
