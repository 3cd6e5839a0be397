package com.cyvaza.wireless.util.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.common.mail.AttFiles;
import com.cyvaza.wireless.stubs.WeixinApiStandIn;
import com.cyvaza.wireless.util.JavaTools;

public class CyvazaServiceTest {
	private static WeixinApiStandIn api;

	@BeforeClass
	public static void start() throws Exception {
		assertEquals("http://127.0.0.1:18090/cgi-bin", WirelessProperties.S().getString("weixin.cyvaza.apiurl"));
		api = WeixinApiStandIn.start(18090);
	}

	@AfterClass
	public static void stop() {
		api.stop();
	}

	private static Map<?, ?> msg(int i) {
		return (Map<?, ?>) JavaTools.jsonStringToObject(api.getSentMessages().get(i));
	}

	private static Map<?, ?> await(int count) throws Exception {
		for (int i = 0; i < 100 && api.getSentMessages().size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, api.getSentMessages().size());
		Map<?, ?> news = (Map<?, ?>) msg(count - 1).get("news");
		return (Map<?, ?>) ((List<?>) news.get("articles")).get(0);
	}

	/** replaces one setting in memory (the shipped file stays as it is) */
	private static void setting(String key, String value) {
		WirelessProperties p = WirelessProperties.S();
		List<String[]> l = new ArrayList<String[]>();
		for (String k : p.getKeys()) {
			l.add(new String[] { k, k.equalsIgnoreCase(key) ? value : p.getString(k) });
		}
		p.refresh(l);
	}

	@Test
	public void textToUsers() throws Exception {
		int n = api.getSentMessages().size();
		assertTrue(CyvazaService.sendMessage("u1|u2", "hi", null, null, null, null));
		assertEquals(n + 2, api.getSentMessages().size());
		Map<?, ?> m = msg(n);
		assertEquals("text", m.get("msgtype"));
		assertEquals("u1", m.get("touser"));
		assertEquals("1", m.get("agentid"));
		assertEquals("hi", ((Map<?, ?>) m.get("text")).get("content"));
		assertEquals("u2", msg(n + 1).get("touser"));
		assertFalse(CyvazaService.sendMessage("u1", null, null, "title only", null, null));
		assertEquals(n + 2, api.getSentMessages().size());

		setting("weixin.cyvaza.sendonebyone", "false");
		try {
			assertTrue(CyvazaService.sendMessage("u1, u2", "hi", null, null, null, null));
		} finally {
			setting("weixin.cyvaza.sendonebyone", "true");
		}
		assertEquals(n + 3, api.getSentMessages().size());
		assertEquals("u1|u2", msg(n + 2).get("touser"));
		assertTrue(api.getTokenRequests() <= 1);
	}

	@Test
	public void imageUploadAndSend() throws Exception {
		byte[] png = Files.readAllBytes(new File(WeixinTestFiles.picture("up.png", 4, 4)).toPath());
		String id = CyvazaService.uploadImg("a.png", null, png);
		assertEquals("STANDIN-MEDIA-1", id);
		String upload = new String(api.getUploads().get(0), "ISO-8859-1");
		assertTrue(upload.contains("filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n" + new String(png, "ISO-8859-1")));
		assertEquals("STANDIN-MEDIA-2", CyvazaService.uploadImg("b.JPG", new ByteArrayInputStream(png), null));
		assertNull(CyvazaService.uploadImg("a.bmp", null, png));
		assertEquals(2, api.getUploads().size());

		int n = api.getSentMessages().size();
		assertTrue(CyvazaService.sendMessage("u1", null, id, null, null, null));
		Map<?, ?> m = msg(n);
		assertEquals("image", m.get("msgtype"));
		assertEquals(id, ((Map<?, ?>) m.get("image")).get("media_id"));
	}

	@Test
	public void asyncNewsWithMergedPictures() throws Exception {
		int n = api.getSentMessages().size();
		CyvazaService.sendMessageInThread("u1", "标题", "内容", null, null);
		Map<?, ?> a = await(n + 1);
		assertEquals("标题", a.get("title"));
		assertEquals("内容", a.get("description"));
		assertNull(a.get("picurl"));

		AttFiles att = new AttFiles();
		att.addFile(WeixinTestFiles.picture("n1.png", 6, 8));
		att.setPrepareOver();
		CyvazaService.sendMessageInThread("u1", "标题", "内容", att, null);
		a = await(n + 2);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (String k : new String[] { "picurl", "url" }) {
			String url = (String) a.get(k);
			assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/tmpstatic/" + day + "/[0-9A-Za-z]+\\.jpg"));
			assertTrue(new File("target/tmpstatic/" + day, url.substring(url.lastIndexOf('/') + 1)).isFile());
		}
		assertTrue(att.getFilePathList().isEmpty());

		att = new AttFiles();
		att.addFile(WeixinTestFiles.text("n2.txt"));
		CyvazaService.sendMessageInThread("u1", "标题", "内容", att, null);
		Thread.sleep(1500);
		assertEquals(n + 2, api.getSentMessages().size());
		att.setPrepareOver();
		a = await(n + 3);
		assertEquals("标题", a.get("title"));
		assertNull(a.get("picurl"));
		assertNull(a.get("url"));
	}
}
