package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.DataConfigInterface;
import com.cyvaza.wireless.util.config.configer.DbDataConfigInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

public class DataConfigObjectTest {
	private int refreshes;
	private boolean changed;

	@After
	public void debugOff() {
		Tools.isDebug = false;
	}

	@Test
	public void pollDrivenRefresh() throws Exception {
		Tools.isDebug = true;
		DataConfigObject d = new DataConfigObject("data", 100);
		d.setDataConfigInterface(new DataConfigInterface() {
			public void refresh() { refreshes++; }
			public boolean dataIsChanged() { return changed; }
		});
		assertEquals(1, refreshes);
		d.check();
		assertEquals(1, refreshes);	// not due yet
		Thread.sleep(1200);
		d.check();
		assertEquals(1, refreshes);	// due, but unchanged
		changed = true;
		Thread.sleep(1200);
		d.check();
		assertEquals(2, refreshes);
		d.reload();
		assertEquals(3, refreshes);

		DataConfigObject lazy = new DataConfigObject("lazy", 100);
		lazy.setLazeUpdate(true);
		lazy.setDataConfigInterface(new DataConfigInterface() {
			public void refresh() { refreshes += 10; }
			public boolean dataIsChanged() { return true; }
		});
		assertEquals(3, refreshes);
		lazy.check();
		assertEquals(13, refreshes);
	}

	@Test
	public void dbDrivenRefresh() {
		Tools.isDebug = true;
		DataConfigObject d = new DataConfigObject("db", 100);
		d.setDbSql("SELECT 7");
		d.setDbDataConfigInterface(new DbDataConfigInterface() {
			public void refresh() { refreshes++; }
			public Connection getDbConnection() {
				try {
					return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/wireless", "wireless", "wireless");
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals(1, refreshes);
		d.reload();
		assertEquals(2, refreshes);	// the query's value is new
		d.reload();
		assertEquals(2, refreshes);	// the same value again
	}
}
