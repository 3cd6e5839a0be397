/*
 * Refreshes a registered callback when its source data changes, using one of two callbacks: a
 * DataConfigInterface that reports its own changes, or a DbDataConfigInterface whose changes are
 * detected by running dbSql and comparing the first column's long value with the last one seen.
 * check() asks the inherited isChanged() and, if it is true, runs forceCheck(). The first refresh
 * runs on the caller's thread and later ones on a new thread, unless Tools.isDebug is set.
 * refreshData() decides whether the data changed, and lastTime and checkTimes carry state between
 * calls.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.CacheItem;
import com.cyvaza.wireless.util.config.configer.DataConfigInterface;
import com.cyvaza.wireless.util.config.configer.DbDataConfigInterface;
import com.cyvaza.wireless.util.thread.ThreadCloser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

public class DataConfigObject extends CacheItem{
	/**
	 * One generator shared by all instances, seeded with the current time and used only to offset
	 * refresh timeouts.
	 */
	private static Random m_random = new Random(System.currentTimeMillis());
	private DataConfigInterface m_dataUser = null;
	private DbDataConfigInterface m_dbDataUser = null;	
	/**
	 * Starts at -1, so the first non-negative query result always differs and counts as a change.
	 */
	private long lastTime=-1;//记录最后一次查询到的时间值
	private String dbSql;
	/**
	 * Number of refreshes run by forceCheck; while it is zero, check() refreshes synchronously.
	 */
	private long checkTimes;
	
	/**
	 * 0~999 的随机数，用于错开各对象的刷新时间
	 * @return int
	 */
	private int getRandomNum(){
		int n = m_random.nextInt();
		// Folds a negative draw to positive before taking the remainder, e.g. -1234 becomes 1234,
		// which gives 234.
		if(n<0)n=0-n;
		return n%1000;		
	}

	/**
	 * 
	 * @param filename String  名称
	 * @param freshPauseTime long   定义自动更新数据时间，单位毫秒
	 */
	public DataConfigObject(String filename,long freshPauseTime){
		super("DbConfigObject",filename);
		// The timeout is the given pause plus 0 to 999 ms, e.g. 60000 gives 60000 to 60999.
		setTimeOut(freshPauseTime+getRandomNum());
		// No callback is set yet here, so any forceCheck reached now refreshes nothing and leaves
		// checkTimes at zero.
		check();
	}

	/**
	 * 设置回调对象
	 * @param user DataConfigInterface
	 */
	public void setDataConfigInterface(DataConfigInterface user) {
		m_dataUser = user;
		// lazeUpdate must be set before the callback for lazy mode to apply; otherwise the
		// callback is refreshed at once.
		if(!lazeUpdate){
			forceCheck();
		}else{
			cleanCheck();
		}
	}
	
	private boolean lazeUpdate;
	
	 

	public boolean isLazeUpdate() {
		return lazeUpdate;
	}

	public void setLazeUpdate(boolean lazeUpdate) {
		this.lazeUpdate = lazeUpdate;
	}

	public void setDbDataConfigInterface(DbDataConfigInterface user) {
		m_dbDataUser = user;
		if(!lazeUpdate){
			forceCheck();
		}else{
			cleanCheck();
		}
	}

	/**
	 * 设置查询数据更新时间的SQL，结果第一列的值变化时刷新
	 * @param dbSql String
	 */
	public void setDbSql(String dbSql) {
		this.dbSql = dbSql;
	}
	
	/**
	 * 重新加载内容
	 */
	public void reload() {
		cleanCheck();
		check();
	}

	/**
	 * 数据有变化时刷新；首次同步执行，之后在新线程中执行（调试模式下始终同步）
	 */
	public void check(){
		if(isChanged()){
			try{
			// The first refresh runs inline so the data is loaded before the caller continues;
			// later ones go to a background thread so the caller is not blocked.
			if(checkTimes!=0&&!Tools.isDebug){
					Thread t = new Thread() {
						public void run() {
							try {
								forceCheck();
							} catch (Exception e) {
								log(e, "forceCheck Exception");
							} finally {
								// Runs whether or not the refresh throws.
								ThreadCloser.onThreadClose();
							}
						}
					};
					t.start();
				} else {
					forceCheck();
				}
			} catch (Exception e) {
				log(e, "create forceCheck Thread Exception");
			}
		}
	}

	protected void forceCheck() {
		// If both callbacks are set, only m_dataUser is refreshed, because it is tested first.
		if(isRight()&&m_dataUser!=null){
			checkTimes++;
			m_dataUser.refresh();
		}else if(isRight()&&m_dbDataUser!=null){
			checkTimes++;
			m_dbDataUser.refresh();
		}		
	}

	/**
	 * 子类检查加载的数据正确性
	 * @return boolean 
	 */
	protected boolean dataIsOK(){
		return true;
	}
	
	private boolean dbIsChanged(){
		
		// Without dbSql no change is ever reported.
		if (dbSql != null) {
			long time=0;
			Connection conn = null;
			Statement st = null;
			ResultSet rs = null;
			try {
				// Any failure is logged and time stays 0, which is then compared like a real
				// result.
				conn = m_dbDataUser.getDbConnection();
				st = conn.createStatement();
				if (st != null) {
					rs = st.executeQuery(dbSql);
					if (rs != null && rs.next())
						time = rs.getLong(1);
				}
			} catch (Exception e) {
				log(e, "executeQuery error." + dbSql);
			}
			// Closes result set, statement, then connection, ignoring close errors so each one is
			// still attempted.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
				rs = null;
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
				st = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
				conn = null;
			}

			// Example: lastTime -1 and the query yields 500 gives a change and lastTime becomes
			// 500; yielding 500 again gives no change. Negative results never count.
			if (time >= 0 && lastTime != time) {
				lastTime = time;
				return true;
			}
		}
		return false;
		
	}

	/**
	 * 检查数据是否有改变
	 * @return boolean 若改变了返回 ture
	 */
	protected boolean refreshData(){
		setLastFreshtime();//重新设置上次重新加载时间
		// The data callback is consulted first; the database query is used only when no data
		// callback is set.
		if(m_dataUser!=null){
			return m_dataUser.dataIsChanged();
		}
		if(m_dbDataUser!=null){
			return dbIsChanged();
		}
		return false;
	}

}
