package com.cyvaza.wireless.util.date;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ConstellationTest {
	@Test
	public void starSigns() {
		assertEquals("白羊座", Constellation.getConstellation(3, 21));
		assertEquals("双鱼座", Constellation.getConstellation(3, 20));
		assertEquals("摩羯座", Constellation.getConstellation(1, 1));
		assertEquals("摩羯座", Constellation.getConstellation(12, 25));
		assertEquals("水瓶座", Constellation.getConstellation(2, 18));
		assertEquals("", Constellation.getConstellation(13, 1));
		Calendar c = new GregorianCalendar(2013, Calendar.JULY, 23);
		assertEquals("狮子座", Constellation.getConstellation(c));
		assertEquals("狮子座", Constellation.getConstellation(c.getTime()));
		assertEquals("", Constellation.getConstellation((Calendar) null));
	}
}
