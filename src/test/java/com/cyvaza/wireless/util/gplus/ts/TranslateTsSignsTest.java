package com.cyvaza.wireless.util.gplus.ts;

import static org.junit.Assert.*;

import org.junit.Test;

public class TranslateTsSignsTest {
	@Test
	public void aSignal() {
		TranslateTsSigns t = new TranslateTsSigns(null);
		t.setFrom("jy");
		t.setSubfrom("1");
		t.setCp("100");
		t.setProduct("62");
		t.setBillingPoint("3843");
		String s = t.toSigns();
		assertEquals("ajy:1:1C:10:ZZ:0", s);
		TranslateTsSigns r = new TranslateTsSigns(s);
		assertEquals("jy", r.getFrom());
		assertEquals("1", r.getSubfrom());
		assertEquals("100", r.getCp());
		assertEquals("62", r.getProduct());
		assertEquals("3843", r.getBillingPoint());
		assertNull(new TranslateTsSigns("bjy:1").getFrom());
	}
}
