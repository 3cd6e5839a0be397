package com.cyvaza.wireless.util.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MobileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, String text, String cs) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(cs));
		return f;
	}

	@Test
	public void regionFromOwnFormat() throws Exception {
		MobileRegion.initInstance(file("net-mobileregion.txt", "北京 北京 13912345678 x 1\n上海 上海 13812345678 x 99\n", "GBK").getAbsolutePath());
		MobileRegion.RegionItem r = MobileRegion.getRegion("13912349999");
		assertEquals("北京", r.getProvince());
		assertEquals("北京", r.getCity());
		assertEquals("移动全球通", r.getProvider());
		assertEquals("未知类型", MobileRegion.getRegion("13812340000").getProvider());
		assertEquals("未知", MobileRegion.getRegion("13700000000").getProvince());
	}

	@Test
	public void regionFromIpIpList() {
		assertArrayEquals(new String[] { "北京", "北京", "中国移动" }, MobileRegionFromIpIp.getRegion("13900000000"));
		assertNull(MobileRegionFromIpIp.getRegion("13999990000"));
		assertNull(MobileRegionFromIpIp.getRegion("123"));
	}

	@Test
	public void ipIpRowWithoutIspHasNoIsp() throws Exception {
		StringBuilder b = new StringBuilder("1390000\t北京\t北京\t中国移动\n");
		for (int i = 1; i <= 10; i++)
			b.append(1390000 + i).append("\t北京\t北京\n");
		MobileRegionFromIpIp m = MobileRegionFromIpIp.newInstance(file("net-ipip.txt", b.toString(), "UTF-8").getAbsolutePath());
		assertArrayEquals(new String[] { "北京", "北京", null }, m.get("13900010000"));
	}

	@Test
	public void namedMobileList() throws Exception {
		MobileList.addMobileList("net_vip", file("net-mobilelist.txt", "13900000000-13900000009\n13600000000\nabc\n", "GBK").getAbsolutePath());
		assertTrue(MobileList.mobileInList("net_vip", "13900000005"));
		assertTrue(MobileList.mobileInList("net_vip", "13600000000"));
		assertFalse(MobileList.mobileInList("net_vip", "13900000010"));
		assertFalse(MobileList.mobileInList("net_none", "13900000005"));
	}

	@Test
	public void largeMobileSetRereadsChangedFile() throws Exception {
		File f = file("net-large.txt", "13900000001\n13500000002\n", "UTF-8");
		LargeMobileList l = LargeMobileList.newInstance(f.getAbsolutePath());
		assertTrue(l.isIn("13500000002"));
		assertFalse(l.isIn("13500000003"));
		Files.write(f.toPath(), "13500000003\n".getBytes());
		f.setLastModified(f.lastModified() + 5000);
		assertTrue(l.isIn("13500000002"));
		// 模拟 60 秒过去：清掉上次检查时间
		Field t = l.getClass().getSuperclass().getDeclaredField("m_lastfreshtime");
		t.setAccessible(true);
		t.setLong(l, 0);
		assertTrue(l.isIn("13500000003"));
		assertFalse(l.isIn("13500000002"));
	}
}
