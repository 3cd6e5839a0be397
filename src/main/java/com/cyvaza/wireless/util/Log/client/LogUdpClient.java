/*
 * Sends log records as UDP datagrams to one address, with one shared client per "ip:port". sendLog
 * stamps a LogData and sends it at once; on failure the record is queued, up to m_cacheMaxLength,
 * and a single background thread retries the queue in order once a second until the queue is
 * empty. logDataToPackage and packageToLogData write and read the packet format: head bytes, an
 * int length, the level, two times, then a short-length-prefixed GBK name and message.
 */
package com.cyvaza.wireless.util.Log.client;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogUdpClient
{
	public static class LogData
	{
		public int logLevel;
		public String logName;
		public String msg;
		public long logTime;
		public long sendTime;
	};
	/**
	 * Shared per "ip:port" key; getInstance reads it freely and creates entries only under
	 * m_clientListLock.
	 */
	private final static Map<String, LogUdpClient> m_clientList = new CacheMap<String, LogUdpClient>(100, 3600 * 1000);
	private final static Lock m_clientListLock = new ReentrantLock();
	private InetSocketAddress m_address;

	private LinkedList<LogData> m_list;
	private Lock m_listLock = new ReentrantLock();

	public static byte[] udpPackageHead = "UdpLogger".getBytes();
	/**
	 * 24 = 4 (level int) + 8 (logTime) + 8 (sendTime) + 2 + 2 (the name and message length
	 * shorts); the packet's length int adds the name and message bytes to this.
	 */
	public static final int udpDegitalDataLength = 24;
	/**
	 * Zero or negative means unbounded; when the queue is full, a record that failed to send is
	 * dropped.
	 */
	private int m_cacheMaxLength;

	private long m_logTimes;
	private long m_sendLogTimes;
	private long m_sendLogErrorTimes;
	private long stateTime;

	public LogUdpClient()
	{
		m_list = new LinkedList<LogData>();
	}

	/**
	 * Returns null for a null ip or a port of zero or less. The second lookup under the lock makes
	 * concurrent first callers share one instance.
	 */
	public static LogUdpClient getInstance(String ip, int port)
	{
		if (ip == null || port <= 0)
		{
			return null;
		}
		String key = ip + ":" + port;
		LogUdpClient client = m_clientList.get(key);
		if (client == null)
		{
			m_clientListLock.lock();
			try
			{
				client = m_clientList.get(key);
				if (client == null)
				{
					client = new LogUdpClient(ip, port);
					m_clientList.put(key, client);
				}
			}
			finally
			{
				m_clientListLock.unlock();
			}
		}
		return client;
	}

	public LogUdpClient(String ip, int port)
	{
		this();
		setAddress(ip, port);
	}

	public void setAddress(String ip, int port)
	{
		// If Tools.isIpString rejects ip, m_address stays null, so every send fails and records
		// are queued.
		if (Tools.isIpString(ip) && port > 0)
		{
			m_address = new InetSocketAddress(ip, port);
		}
	}

	public static final Log logger = Log.newInstance();

	public void sendLog(int logLevel, String logName, Object msg, Throwable e)
	{
		// Requires a positive level, a name accepted by Tools.stringIsNotNull, and a message or a
		// throwable; a throwable is folded into the message text by Log.errorString.
		if (logLevel > 0 && Tools.stringIsNotNull(logName) && (msg != null || e != null))
		{
			try
			{

				if (e != null)
				{
					msg = Log.errorString(msg == null ? "" : msg.toString(), e);
				}
				LogData d = new LogData();
				d.logTime = System.currentTimeMillis();
				d.logLevel = logLevel;
				d.logName = logName;
				d.msg = msg.toString();
				m_logTimes++;
				if (!sendLog(d))
				{
					if (m_cacheMaxLength <= 0 || m_list.size() < m_cacheMaxLength)
					{
						m_listLock.lock();
						try
						{
							m_list.addLast(d);
							// At most one retry thread exists, since it is created under
							// m_listLock; it clears m_cacheThread when it finds the queue empty.
							if (m_cacheThread == null)
							{
								m_cacheThread = new Thread()
								{
									@Override
									public void run()
									{
										try
										{
											while (m_list.size() > 0)
											{
												try
												{
													Thread.sleep(1000);
												}
												catch (Exception e)
												{
												}

												try
												{
													sendList();
												}
												catch (Exception e)
												{

												}
											}
										}
										catch (Exception e)
										{
										}
										m_cacheThread = null;
									}
								};
								m_cacheThread.start();
							}
						}
						finally
						{
							m_listLock.unlock();
						}
					}
				}
			}
			catch (Exception el)
			{
				logger.error("sendLog failed", el);
			}
			writeState();
		}
	}

	/**
	 * Sends in order and removes the head only after it was sent, so a failing head stays first
	 * and the pass stops there until the next second.
	 */
	private void sendList()
	{
		if (m_list.size() > 0)
		{
			LogData d = null;
			while (m_list.size() > 0)
			{
				d = m_list.getFirst();
				if (sendLog(d))
				{
					m_listLock.lock();
					try
					{
						m_list.removeFirst();
					}
					finally
					{
						m_listLock.unlock();
					}
				}
				else
				{
					return;
				}
			}
		}
	}

	/**
	 * Opens a new socket for each datagram. sendTime is restamped on every attempt, so a retried
	 * record carries its latest send time; a null address counts as an error.
	 */
	private boolean sendLog(LogData d)
	{
		if (d != null && m_address != null)
		{
			d.sendTime = System.currentTimeMillis();
			byte[] data = logDataToPackage(d);
			if (data != null)
			{
				m_sendLogTimes++;
				try
				{
					DatagramSocket so = new DatagramSocket();
					DatagramPacket theOutput = new DatagramPacket(data, 0, data.length, m_address);
					so.send(theOutput);
					so.disconnect();
					so.close();
					return true;
				}
				catch (Exception e)
				{
					logger.error("send failed", e);
				}
			}
		}
		m_sendLogErrorTimes++;
		return false;
	}

	public static byte[] logDataToPackage(LogData d)
	{
		if (d != null)
		{
			byte[] logNameByte = null;
			if (d.logName != null)
			{
				logNameByte = d.logName.getBytes(Charset.forName("GBK"));
			}

			byte[] msgByte = null;
			if (d.msg != null)
			{
				// Caps the text at 40960 chars plus "..."; the GBK bytes can still exceed the
				// short limit, for example 40960 two-byte chars give 81920 bytes, which are then
				// cut to 32767.
				if (d.msg.length() > 40960)
				{
					d.msg = d.msg.substring(0, 40960) + "...";
				}
				msgByte = d.msg.getBytes(Charset.forName("GBK"));
				if (msgByte.length > Short.MAX_VALUE)
				{
					// 长度字段是 short，超长的字节截断
					msgByte = Arrays.copyOf(msgByte, Short.MAX_VALUE);
				}
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			try
			{
				dout.write(udpPackageHead);
				// For example, a 3-byte name and a 10-byte message give 24 + 3 + 10 = 37.
				dout.writeInt(udpDegitalDataLength + (logNameByte == null ? 0 : logNameByte.length)
						+ (msgByte == null ? 0 : msgByte.length));
				dout.writeInt(d.logLevel);
				dout.writeLong(d.logTime);
				dout.writeLong(d.sendTime);

				if (logNameByte != null)
				{
					dout.writeShort(logNameByte.length);
					dout.write(logNameByte, 0, logNameByte.length);
				}
				else
				{
					dout.writeShort(0);
				}
				if (msgByte != null)
				{
					dout.writeShort(msgByte.length);
					dout.write(msgByte, 0, msgByte.length);
				}
				else
				{
					dout.writeShort(0);
				}
				dout.flush();
				out.flush();
			}
			catch (IOException e)
			{

			}
			finally
			{
				try
				{
					dout.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}

			}
			if (out != null)
			{
				return out.toByteArray();
			}
		}
		return null;
	}

	private Thread m_cacheThread;

	/**
	 * Returns null on a head mismatch or a read exception such as a truncated packet; a length of
	 * 24 or less yields a LogData with only default fields.
	 */
	public static LogData packageToLogData(byte data[])
	{
		LogData d = new LogData();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(in);
		try
		{
			byte b[] = new byte[udpPackageHead.length];
			if (din.read(b, 0, udpPackageHead.length) == udpPackageHead.length)
			{
				for (int i = 0; i < udpPackageHead.length; i++)
				{
					if (udpPackageHead[i] != b[i])
					{
						return null;
					}
				}
			}
			int allLen = din.readInt();
			if (allLen > udpDegitalDataLength)
			{
				d.logLevel = din.readInt();
				d.logTime = din.readLong();
				d.sendTime = din.readLong();

				short len = din.readShort();
				// Leaves the name bytes, the message's 2-byte length and the message bytes. With
				// allLen 37 this gives 15; subtracting the name (3) gives 12, and subtracting the
				// 2 at the message step leaves the 10 message bytes.
				allLen = allLen - udpDegitalDataLength + 2;
				if (len > 0)
				{
					// A length larger than the bytes left is skipped, so a bad length field never
					// sizes the read buffer.
					if (allLen > 0 && len <= allLen)
					{
						b = new byte[len];
						if (din.read(b, 0, len) == len)
						{
							d.logName = new String(b, "GBK");
						}
					}
					allLen = allLen - len;
				}

				len = din.readShort();
				allLen = allLen - 2;
				if (len > 0)
				{
					if (allLen > 0 && len <= allLen)
					{
						b = new byte[len];
						if (din.read(b, 0, len) == len)
						{
							d.msg = new String(b, "GBK");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			d = null;
		}
		return d;
	}

	private void writeState()
	{
		// Logs the queue size and counters at most once per 20 s.
		if (System.currentTimeMillis() - stateTime > 20000)
		{
			logger.info("udpcltstat", m_list.size(), m_logTimes, m_sendLogTimes, m_sendLogErrorTimes);
			stateTime = System.currentTimeMillis();
		}
	}

	public int getCacheMaxLength()
	{
		return m_cacheMaxLength;
	}

	public void setCacheMaxLength(int maxLength)
	{
		m_cacheMaxLength = maxLength;
	}
}
