package com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket echo;
	private ServerList list;

	/** 回显对端：127.0.0.1 上的 ServerSocket，每个连接一个线程原样写回 */
	public static ServerSocket startEcho() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						new Thread() {
							public void run() {
								try {
									InputStream in = s.getInputStream();
									OutputStream out = s.getOutputStream();
									byte[] b = new byte[8192];
									int n;
									while ((n = in.read(b)) > 0)
										out.write(b, 0, n);
									s.close();
								} catch (Exception e) {
								}
							}
						}.start();
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss;
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** 连上转发端口（监听线程异步启动，最多等 5 秒） */
	public static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(10000);
				return s;
			} catch (java.net.ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private String xml(String body) throws Exception {
		File f = tmp.newFile("repeater.xml");
		Files.write(f.toPath(), ("<servers>" + body + "</servers>").getBytes(StandardCharsets.UTF_8));
		return f.getAbsolutePath();
	}

	@After
	public void tearDown() throws Exception {
		if (list != null)
			list.removeAllServer();
		if (echo != null)
			echo.close();
	}

	@Test
	public void defaultTypeForwardsToBackend() throws Exception {
		echo = startEcho();
		int port = freePort();
		list = new ServerList(xml("<server name=\"d\" port=\"" + port + "\" serverIp=\"127.0.0.1\" serverPort=\"" + echo.getLocalPort() + "\"/>"));
		Socket s = connect(port);
		s.getOutputStream().write("hello".getBytes());
		byte[] b = new byte[5];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals("hello", new String(b));
		s.close();

		// 300 000 字节分 7 000 字节写出，原样返回
		final byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		final Socket s2 = connect(port);
		Thread w = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < data.length; i += 7000)
						s2.getOutputStream().write(data, i, Math.min(7000, data.length - i));
				} catch (Exception e) {
				}
			}
		};
		w.start();
		byte[] back = new byte[data.length];
		new DataInputStream(s2.getInputStream()).readFully(back);
		assertArrayEquals(data, back);
		s2.close();
	}

	@Test
	public void netgameRoutesByTenthByte() throws Exception {
		echo = startEcho();
		int port = freePort();
		list = new ServerList(xml("<server name=\"g\" port=\"" + port + "\" type=\"netgame\">"
				+ "<sub fid=\"66\" ip=\"127.0.0.1\" port=\"" + freePort() + "\"/>"
				+ "<sub fid=\"65\" ip=\"127.0.0.1\" port=\"" + echo.getLocalPort() + "\"/></server>"
				// 重名与非法端口被跳过
				+ "<server name=\"g\" port=\"" + freePort() + "\"/><server name=\"x\" port=\"80\"/>"));
		assertEquals(1, list.getServerList().size());
		Socket s = connect(port);
		byte[] msg = "123456789A".getBytes();
		s.getOutputStream().write(msg, 0, 5);
		Thread.sleep(300);
		s.getOutputStream().write(msg, 5, 5);
		byte[] b = new byte[10];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertArrayEquals(msg, b);
		s.close();
	}

	@Test
	public void netgameWithoutRouteClosesWhenBufferIsFull() throws Exception {
		int port = freePort();
		list = new ServerList(xml("<server name=\"n\" port=\"" + port + "\" type=\"netgame\"><sub fid=\"65\" ip=\"127.0.0.1\" port=\"" + freePort() + "\"/></server>"));
		Socket s = connect(port);
		s.setSoTimeout(5000);
		// 第 10 字节为 0，没有对应的 sub；写满 32K 缓冲后链接被关闭
		s.getOutputStream().write(new byte[32 * 1024]);
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}
}
