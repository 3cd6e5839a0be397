package com.cyvaza.wireless.util.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.URI;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class DatabaseTest {

	@Test
	public void pooledJdbcOnMariaDb() throws Exception {
		Proxool.initProxool(null);
		Database db = Database.newDatabase("converse");
		db.setDbtype(Database.DB_TYPE_MYSQL);
		long t = System.currentTimeMillis();
		String day = "'" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)) + "'";
		assertEquals(day, db.getDateSqlString(t));
		db.execute("DROP TABLE IF EXISTS net_test");
		assertFalse(db.execute("CREATE TABLE net_test (id INT, d DATE)"));
		assertEquals(1, db.executeUpdate("INSERT INTO net_test VALUES (1, " + db.getDateSqlString(t) + ")"));
		assertArrayEquals(new int[] { 1, 1 }, db.executeBatch(Arrays.asList("INSERT INTO net_test VALUES (2, NULL)", "INSERT INTO net_test VALUES (3, NULL)")));
		ResultSet rs = db.executeQuery("SELECT id, d FROM net_test ORDER BY id");
		StringBuilder ids = new StringBuilder();
		while (rs.next())
			ids.append(rs.getInt(1));
		assertEquals("123", ids.toString());
		// 线程绑定的连接在 closeAllDbInThread 时关闭
		Database.closeAllDbInThread();
		assertTrue(rs.isClosed());
		db.execute("DROP TABLE net_test");
	}

	@Test
	public void failedBatchIsRolledBackAndTextIsQuoted() throws Exception {
		Proxool.initProxool(null);
		Database db = Database.newDatabase("converse");
		db.execute("DROP TABLE IF EXISTS net_test2");
		db.execute("CREATE TABLE net_test2 (id INT, s VARCHAR(20))");
		// 连接已打开（自动提交）时，以及新取连接时，失败的批处理都整体回滚
		db.executeQuery("SELECT 1");
		assertNull(db.executeBatch(Arrays.asList("INSERT INTO net_test2 VALUES (1, 'a')", "INSERT INTO net_none VALUES (1)")));
		Database.closeAllDbInThread();
		assertNull(db.executeBatch(Arrays.asList("INSERT INTO net_test2 VALUES (2, 'b')", "INSERT INTO net_none VALUES (1)")));
		assertEquals(1, db.executeUpdate("INSERT INTO net_test2 VALUES (3, " + Database.fixTextValue("it's \\") + ")"));
		// 同线程上另一个 Database 的连接已被连接池关闭
		Database other = Database.newDatabase("converse");
		other.executeQuery("SELECT 1");
		other.getConnection().close();
		ResultSet rs = db.executeQuery("SELECT id, s FROM net_test2");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertEquals("it's \\", rs.getString(2));
		assertFalse(rs.next());
		Database.closeAllDbInThread();
		assertTrue(rs.isClosed());
		db.execute("DROP TABLE net_test2");
	}

	private static class Bean {
		private String k = "v";
	}

	@Test
	public void toDBObjectTakesPrivateFields() {
		assertEquals("v", MongoDB.toDBObject(new Bean()).get("k"));
	}

	@Test
	public void mongoCollection() throws Exception {
		URI u = new URI(WirelessProperties.getShareInstance().getString("mongodb.server.date"));
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", u.getPort());
		try {
			DBCollection c = MongoDB.getCollection("date", "testdb", "testdbc");
			c.insert(new BasicDBObject("k", "v"));
			assertEquals(1, c.count());
			assertEquals("v", c.findOne().get("k"));
		} finally {
			MongoDB.closeCurrentThreadAllMongo();
			server.shutdown();
		}
	}
}
