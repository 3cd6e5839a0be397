package com.cyvaza.wireless.util.utils.convert;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.junit.Test;

public class ConvertTest {
	public static class Bean {
		private String name;
		private Date insertTime, created;
		private Boolean active;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getInsertTime() { return insertTime; }
		public void setInsertTime(Date d) { insertTime = d; }
		public Date getCreated() { return created; }
		public void setCreated(Date d) { created = d; }
		@JsonSerialize(using = CustomBoolean2Serializer.class)
		public Boolean getActive() { return active; }
		public void setActive(Boolean b) { active = b; }
	}

	@Test
	public void beanToMapAndCopy() {
		Bean b = new Bean();
		b.setName("n");
		Date d = new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime();
		b.setInsertTime(d);
		b.setCreated(new Timestamp(d.getTime()));
		Map m = BeanUtilsEx.describeToMap(b);
		assertEquals("n", m.get("name"));
		assertEquals("2020-01-02", m.get("insertTime"));
		assertEquals("2020-01-02 03:04:05", m.get("created"));
		assertFalse(m.containsKey("class"));
		assertNull(m.get("active"));

		SolrDocument doc = new SolrDocument();
		doc.setField("lastUpdateTime", d);
		doc.setField("id", 7);
		m = BeanUtilsEx.describeToMap(doc);
		assertEquals("2020-01-02", m.get("lastUpdateTime"));
		assertEquals(7, m.get("id"));

		Bean c = new Bean();
		BeanUtilsEx.copyProperties(c, b);
		assertEquals("n", c.getName());
		assertEquals(d, c.getInsertTime());
	}

	@Test
	public void yesNoSerializer() throws Exception {
		Bean b = new Bean();
		ObjectMapper om = new ObjectMapper();
		b.setActive(true);
		assertTrue(om.writeValueAsString(b).contains("\"active\":\"是\""));
		b.setActive(false);
		assertTrue(om.writeValueAsString(b).contains("\"active\":\"否\""));
	}
}
