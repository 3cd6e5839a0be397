/*
 * Wraps one JDBC connection taken from a Proxool pool by name, and reopens it through checkConn
 * before each operation whenever it is null or closed. Each instance that opens a connection joins
 * a thread-local set and passes closeAllDbInThread to ThreadCloser.add, so that the connections
 * opened on a thread can be closed together. close takes the instance back out of the set and
 * unregisters once the set is empty. executeQuery keeps its statements and result sets open in
 * lists capped at 100. executeUpdate, execute and executeBatch close their own statement, and
 * close the connection when no query resources are left open. Static helpers build date literals,
 * Oracle paging, quoted column names and escaped text for SQL strings.
 */
package com.cyvaza.wireless.util.database;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.ThreadCloser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.core.NamedThreadLocal;

/**
 * 数据库连接类
 */
public class Database extends UtilLogger implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Per-thread set of instances whose connection was opened on that thread. addMeToThread fills
	 * it, and close and closeAllDbInThread empty it.
	 */
	private static final ThreadLocal<Set<Database>> threadBound = new NamedThreadLocal<Set<Database>>(
			Database.class.getName() + "-bound-info");

	// 数据库连接对象
	private Connection conn = null;

	// 数据库连接内使用的Statement列表
	private LinkedList<Statement> m_stlist = null;

	// 数据库连接内使用的ResultSet列表
	private LinkedList<ResultSet> m_rslist = null;

	// 数据库连接的名称
	private String m_dbname = null;
	// 数据库的事务提交方式
	private boolean m_autocommit = false;
	/**
	 * Compared against DB_TYPE_ORACLE and DB_TYPE_MYSQL; it defaults to 0, so an instance counts
	 * as Oracle until setDbtype is called.
	 */
	private int m_dbtype;

	// oralce常量类型
	public static final int DB_TYPE_ORACLE = 0;
	// mysql常量类型
	public static final int DB_TYPE_MYSQL = 1;

	/**
	 * 构造函数
	 * @param dbname--数据库名称
	 */
	protected Database(String dbname)
	{
		super("database");
		m_dbname = dbname;
		m_autocommit = true;
	}
	
	/**
	 * 把数据库链接加入到Thread中
	 */
	@SuppressWarnings("unchecked")
	private void addMeToThread()
	{
		// Before adding this instance, entries whose connection is null or closed, or whose check
		// throws, are dropped without reconnecting, so the set only grows by live connections.
		Set<Database> s = threadBound.get();
		
		//如果为空
		if (s == null)
		{
			s = new HashSet<Database>();
			threadBound.set(s);
		}
		else
		{
			if (s.size() > 0)
			{
				Database db = null;
				for (Iterator<Database> it = s.iterator(); it.hasNext();)
				{
					db = it.next();
					//只检查，不重连
					try
					{
						if (db.conn == null || db.conn.isClosed())
						{
							it.remove();
						}
					}
					catch (SQLException e)
					{
						it.remove();
					}
				}
			}
		}

		//将本连接加入
		s.add(this);
		
		//将线程关闭执行加入
		ThreadCloser.add(Database.class.getName(), "closeAllDbInThread");
	}

	/**
	 * 关闭数据库列表中的所有连接
	 */
	public static void closeAllDbInThread()
	{
		Set<Database> s = threadBound.get();
		
		//如果链接列表不为空
		if (s != null)
		{
			if (s.size() > 0)
			{
				//关闭链接
				Database db = null;
				// Each entry is taken out through the iterator before close runs, so the
				// s.remove(this) inside close finds nothing and does not disturb the iteration.
				for (Iterator<Database> it = s.iterator(); it.hasNext();)
				{
					db = it.next();
					it.remove();

					if (db != null)
					{
						db.close();
					}
				}

				s.clear();
			}

			// The ThreadLocal is cleared so that a reused thread starts with no set.
			threadBound.set(null);
			threadBound.remove();
			s = null;
		}
	}

	/**
	 * 设置事务的提交方式
	 * @param autocommit--事务提交方式，true 自动提交，否则手动提交
	 */
	protected void setAutoCommit(boolean autocommit)
	{
		m_autocommit = autocommit;
	}

	/**
	 * 设置数据库类型
	 * @param dbtype
	 */
	public void setDbtype(int dbtype)
	{
		m_dbtype = dbtype;
	}

	public boolean isDbtypeOracle()
	{
		if (m_dbtype == DB_TYPE_ORACLE)
			return true;
		else
			return false;
	}

	public boolean isDbtypeMysql()
	{
		if (m_dbtype == DB_TYPE_MYSQL)
			return true;
		else
			return false;
	}

	/**
	 * 序列化的时候跳过此对象
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
	}

	/**
	 * 反序列化的时候跳过此对象
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
	}

	/**
	 * 从连接池中获得连接
	 * @return boolean--true 连接有效，否则 false;
	 */
	public boolean isConnecting()
	{
		// checkConn may open a new connection first, so this returns false only when reopening
		// failed; an exception from isClosed is logged and the result stays true.
		checkConn();

		//是否有效
		boolean ok = (conn != null);

		if (ok)
		{
			try
			{
				ok &= !conn.isClosed();
			}
			catch (SQLException e)
			{
				log(e, "isClosed() error");
			} 
		}

		return ok;
	}

	/**
	 * 关闭数据库连接
	 */
	public void close()
	{
				
		// Result sets are closed before statements, and both before the connection. Pending work
		// in manual-commit mode is committed, not rolled back.
		try
		{
			//关闭结果集和数据源操作
			closeAllResultSet();
			closeAllStatement();

			if (conn != null && !conn.isClosed())
			{
				if (!conn.getAutoCommit())
				{
					conn.commit();
				}

				conn.close();
			}
			
			// Setting conn to null makes the next checkConn open a fresh connection.
			conn = null;
		} 
		catch (SQLException e) 
		{
			log(e, "connection close failed");
		}

		// Only the current thread's set is touched; when it becomes empty, the ThreadCloser
		// registration from addMeToThread is removed.
		Set<Database> s = threadBound.get();
		
		//如果set 非空，删除本链接
		if (s != null)
		{
			if (s.size() > 0)
			{
				s.remove(this);
			}

			//如果大小等于0，则所有连接置空
			if (s.size() <= 0)
			{
				threadBound.set(null);
				threadBound.remove();
				
				//移除
				ThreadCloser.remove(Database.class.getName(), "closeAllDbInThread");
			}
		}
	}

	/**
	 * 获得数据库连接
	 * @return
	 */
	public Connection getConnection()
	{
		checkConn();
		return conn;
	}

	/**
	 * 获得数据库连接
	 * @param dbname--连接池名称
	 * @param autoCommit--事务性提交方式，true 自动提交
	 * @return Connection		数据库连接对象
	 */
	public static Connection getConnection(String dbname, boolean autoCommit)
	{
		Connection conn = null;

		try 
		{
			// 获得连接对象
			if (Class.forName("org.logicalcobwebs.proxool.ProxoolDriver") != null) 
			{
				conn = DriverManager.getConnection("proxool." + dbname);
			}
		}
		catch (Exception e) 
		{
			writeLog(e, "database", "connect " + dbname + " error");
			return null;
		}

		// 判断是否获得连接
		if (conn == null)
		{
			writeLog("database", "get database " + dbname + " connect failed");
		}
		else
		{
			// 设置是否事务提交
			try 
			{
				// A failure to set the commit mode is ignored, and the connection is returned in
				// whatever mode it already had.
				conn.setAutoCommit(autoCommit);
			} 
			catch (SQLException e) 
			{
			}
		}

		return conn;
	}

	/**
	 * 连接有效性检查
	 */
	private void checkConn()
	{
		//open state
		boolean ok = true;

		// An exception from isClosed leaves ok true. An invalid connection is first passed through
		// close(), which releases tracked statements and result sets and this thread entry, and is
		// then reopened with the stored name and commit mode.
		if (conn == null)
		{
			ok = false;
		}
		else
		{
			try
			{
				if (conn.isClosed())
				{
					ok = false;
				}
			}
			catch (Exception e)
			{
			}
		}

		//如果链接无效，重新获取
		if (!ok)
		{
			close();
			conn = getConnection(m_dbname, m_autocommit);

			//如果此链接存在，放入Set中
			if (conn != null)
			{
				addMeToThread();
			}
		}
	}
	
	/**
	 * 较静态方法获得一个新的Database对象
	 * @param dbname--数据库链接名
	 * @return--Database
	 */
	public static Database newDatabase(String dbname)
	{
		return new Database(dbname);
	}

	/**
	 * 执行一条查询sql，返回ResultSet
	 * @param sql
	 * @return ResultSet
	 */
	public ResultSet executeQuery(String sql)
	{
		//检查链接有效性
		checkConn();

		ResultSet rs = null;

		if (conn != null)
		{
			Statement st = null;
			
			try 
			{ 
				// The statement stays open because the returned result set depends on it. New
				// items go to the front of each list, so trimming removes the oldest.
				st = conn.createStatement();
				
				if (st != null)
				{
					if (m_stlist == null)
					{
						m_stlist = new LinkedList<Statement>();
					}

					m_stlist.addFirst(st);

					rs = st.executeQuery(sql);

					if (rs != null)
					{
						if (m_rslist == null)
						{
							m_rslist = new LinkedList<ResultSet>();
						}

						m_rslist.addFirst(rs);
						// Once more than 100 result sets are tracked, the oldest are closed; the
						// 101st query closes the result set of the first.
						closeTooLargeResultSet();
					}

					closeTooLargeStatement();
				}
			} catch (SQLException e) 
			{
				log(e, "executeQuery error", sql);
			}
		}

		try
		{
			if (rs != null)
			{
				// A result set that is already closed is returned as null, the same as a failure.
				if (rs.isClosed())
				{
					rs = null;
				}
			}
		}
		catch (Exception e)
		{
		}

		return rs;
	}

	/**
	 * 执行一条sql语句，insert/update/delete
	 * @param sql
	 * @return int		-1 失败，其他成功
	 */
	public int executeUpdate(String sql)
	{
		//检查数据库连接有效性
		checkConn();

		// -1 means failure; a failed commit also resets a successful count to -1.
		int rs = -1;

		if (conn != null)
		{
			Statement st = null;

			try 
			{
				st = conn.createStatement();

				if (st != null)
				{
					rs = st.executeUpdate(sql);
				}
			}
			catch (SQLException e)
			{
				log(e, "executeUpdate error", sql);
			} 
			finally
			{
				//关闭Statement
				closeStatementex(st);
				
				//事务手动提交时，提交事务处理
				try 
				{
					if (!conn.getAutoCommit())
					{
						conn.commit();
					}
				}
				catch (SQLException e)
				{
					//提交事务发生异常，记录异常，修改返回值
					log(e, "commit error", sql);
					rs = -1;
				}
			
				//如果Statement列表及ResultSet列表为空，关闭数据库连接
				if ((m_stlist == null || m_stlist.size() == 0)
						&& (m_rslist == null || m_rslist.size() == 0))
				{
					close();
				}
			}
		}

		return rs;
	}

	/**
	 * 执行一条sql语句，insert/update/delete
	 * @param sql
	 * @return boolean
	 */
	public boolean execute(String sql)
	{
		checkConn();

		boolean rs = false;

		if (conn != null)
		{
			Statement st = null;

			try 
			{
				st = conn.createStatement();

				if (st != null)
				{
					rs = st.execute(sql);
				}
			}
			catch (SQLException e)
			{
				log(e, "execute error.", sql);
			}
			finally
			{
				closeStatementex(st);
				
				//如果Statement列表及ResultSet列表为空，关闭数据库连接
				if ((m_stlist == null || m_stlist.size() == 0)
						&& (m_rslist == null || m_rslist.size() == 0))
				{
					close();
				}
			}
		}

		return rs;
	}

	/**
	 * 执行批处理sql,每批最多1000条
	 * @param sqls
	 * @return int[] 返回的每个语句的成功提交的数据个数数组下标对应命令的下标
	 */
	public int[] executeBatch(List<String> sqls)
	{
		// The stored flag is set to false before checkConn, so a reopened connection starts in
		// manual-commit mode; conn.setAutoCommit(false) below covers an existing connection.
		setAutoCommit(false);
		checkConn();

		int[] result = null;
		
		//如果链接有效，listSql集合不为空
		if (conn != null && sqls != null && sqls.size() > 0)
		{
			Statement st = null;

			try 
			{
				conn.setAutoCommit(false);
				st = conn.createStatement();
				//批处理结果数组
				result = new int[sqls.size()];

				int batchNum = 0;
				int resultBegin = 0;

				//遍历每一条处理
				for (int i = 0; i < sqls.size(); i++)
				{
					//重置批处理数
					if (batchNum >= 1000)
					{
						batchNum = 0;
						//处理之前的批处理
						executeOneBatch(st, result, resultBegin);
						resultBegin += 1000;
					}
					
					//添加批SQL语句
					st.addBatch(sqls.get(i));

					//计数
					batchNum++;
				}

				if (batchNum > 0)
				{
					executeOneBatch(st, result, resultBegin);
				}
				
				//提交事务
				conn.commit();
			}
			catch (SQLException e) 
			{
				log(e, "executeBatch error", sqls);
				//回滚已执行的部分
				try
				{
					// All batches share one transaction that is committed only at the end, so an
					// error rolls back every batch and the method returns null.
					conn.rollback();
				}
				catch (SQLException e1)
				{
				}
				result = null;
			}
			finally
			{
				closeStatementex(st);
				//重设提交模式
				setAutoCommit(true);
				try
				{
					conn.setAutoCommit(true);
				}
				catch (SQLException e)
				{
				}
				
				//如果Statement列表及ResultSet列表为空，关闭数据库连接
				if ((m_stlist == null || m_stlist.size() == 0)
						&& (m_rslist == null || m_rslist.size() == 0))
				{
					close();
				}
			}
		}

		return result;
	}

	/**
	 * 执行批处理
	 * @param st
	 * @param result
	 * @param resultBegin
	 * @throws java.sql.SQLException
	 */
	private void executeOneBatch(Statement st, int[] result, int resultBegin)
			throws SQLException
	{
		//执行批
		int resTmp[] = st.executeBatch();
		
		int j = 0;
		if (resTmp != null)
		{
			// Update counts are copied starting at resultBegin, and copying stops at the end of
			// result even if the driver returned more counts.
			for (; j < resTmp.length && resultBegin < result.length; j++, resultBegin++)
			{
				result[resultBegin] = resTmp[j];
			}
		}
	}

	/**
	 * 关闭所有Statement对象
	 */
	public void closeAllStatement()
	{
		if (m_stlist != null)
		{
			if (m_stlist.size() > 0)
			{
				//同步块
				synchronized(m_stlist)
				{
					Statement st = null;
					
					//遍历所有Statement,关闭连接
					for (Iterator<Statement> it = m_stlist.iterator(); it
							.hasNext();)
					{
						st = it.next();
						closeStatementex(st);
					}
					
					m_stlist.clear();
				}
			}
		}
	}

	/**
	 * 关闭Statement对象数量大于100的对象
	 */
	private void closeTooLargeStatement()
	{
		if (m_stlist != null)
		{
			//关闭Statement对象数量大于100的对象
			if (m_stlist.size() > 100)
			{
				synchronized (m_stlist)
				{
					Statement st = null;
					
					while (m_stlist.size() > 100)
					{
						// removeLast closes the oldest statement first, keeping the 100 newest.
						st = m_stlist.removeLast();
						closeStatementex(st);
					}
				}
			}
		}
	}

	/**
	 * 关闭所有结果集ResultSet
	 */
	public void closeAllResultSet()
	{
		if (m_rslist != null)
		{
			if (m_rslist.size() > 0)
			{
				//加入同步
				synchronized(m_rslist)
				{
					ResultSet rs = null;
					//遍历结果集，并且关闭
					for (Iterator<ResultSet> it = m_rslist.iterator(); it.hasNext();)
					{
						rs = it.next();
						closeResultSetex(rs);
					}

					m_rslist.clear();
				}
			}
		}
	}

	/**
	 * 循环遍历结果集，结果集数量大于100的，关闭
	 */
	private void closeTooLargeResultSet()
	{
		if (m_rslist != null)
		{
			if (m_rslist.size() > 100)
			{
				synchronized(m_rslist)
				{
					ResultSet rs = null;
			
					while (m_rslist.size() > 100)
					{
						rs = m_rslist.removeLast();
						// closeResultSet also calls m_rslist.remove, which finds nothing here
						// because removeLast already took the entry out.
						closeResultSet(rs);
					}
				}
			}
		}
	}

	/**
	 * 关闭Statement
	 * @param st--islClosed(false)
	 */
	public void closeStatement(Statement st)
	{
		//Statement 列表中的Statement元素
		if (closeStatementex(st) && m_stlist != null)
		{
			m_stlist.remove(st);
		}
	}

	/**
	 * 关闭Statement
	 * @param st--islClosed(false)
	 */
	private boolean closeStatementex(Statement st)
	{
		// Returns true for any non-null statement, even when closing threw; only a null argument
		// gives false, and that stops closeStatement from touching the list.
		if (st != null)
		{
			try
			{
				if (!st.isClosed())
				{
					st.close();
				}
			}
			catch (Exception e)
			{
				log(e, "closeStatement error");
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 关闭结果集ResultSet
	 * @param rs--isClosed(false)
	 */
	public void closeResultSet(ResultSet rs)
	{	
		if (closeResultSetex(rs) && m_rslist != null)
		{
			//如果结果集关闭成功，则从列表中移除
			m_rslist.remove(rs);
		}
	}

	/**
	 * 关闭结果集
	 * @param rs--isClosed(false)
	 */
	public boolean closeResultSetex(ResultSet rs)
	{
		if (rs != null)
		{
			try
			{
				if (!rs.isClosed())
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
				log(e, "closeResultSet error");
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 返回oracle的日期类型的sql
	 * @param str
	 * @return String
	 */
	public static String fixDateSql(String str)
	{
		// Input longer than 10 characters is cut to its date part, so a full "yyyy-MM-dd HH:mm:ss"
		// string keeps only "yyyy-MM-dd".
		if (str.length() > 10)
		{
			str = str.substring(0, 10);
		}

		return new StringBuffer("TO_DATE('").append(str).append(
				"','YYYY-MM-DD','NLS_DATE_LANGUAGE=American')").toString();
	}

	/**
	 * 返回Oracle 日期_时间类型的sql
	 * @param str
	 * @return String
	 */
	public static String fixDateTimeSql(String str)
	{
		if (str.length() > 19)
		{
			str = str.substring(0, 19);
		}

		return new StringBuffer("TO_DATE('").append(str).append(
				"','YYYY-MM-DD HH24:MI:SS','NLS_DATE_LANGUAGE=American')")
				.toString();
	}

	/**
	 * 返回Mysql 日期_时间类型的sql
	 * @param str
	 * @return String
	 */
	public static String fixDateTimeMySql(String str)
	{
		if (str.length() > 19)
		{
			str = str.substring(0, 19);
		}

		return new StringBuffer("'").append(str).append("'").toString();
	}

	/**
	 * 获得当前日期时间sql串
	 * @return String
	 */
	public static String getCurDate()
	{
		return getDate(System.currentTimeMillis());
	}

	/**
	 * 获得当前日期&时间字符串
	 * @return String
	 */
	public static String getCurDateTime()
	{
		return getDateTime(System.currentTimeMillis());
	}

	/**
	 * 根据时间返回"yyyy-MM-dd"格式的日期型sql串
	 * @param time--long
	 * @return String
	 */
	public static String getDate(long time)
	{
		// The result is always an Oracle TO_DATE expression, whatever m_dbtype holds.
		return fixDateTimeSql(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
	}

	/**
	 * 根据时间返回"yyyy-MM-dd HH:mm:ss"格式的日期型sql串
	 * @param time
	 * @return String
	 */
	public static String getDateTime(long time)
	{
		return fixDateTimeSql(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
	}

	/**
	 * 根据不同的数据库类型，返回时间字符串
	 * @param time
	 * @return String
	 */
	public String getDateSqlString(long time)
	{
		String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
		// For a type that is neither Oracle nor MySQL, the bare date string is returned without
		// quotes.
		if (m_dbtype == DB_TYPE_ORACLE)
		{
			return fixDateSql(dateString);
		}
		else if (m_dbtype == DB_TYPE_MYSQL)
		{
			return fixDateTimeMySql(dateString);
		}
		else
		{
			return dateString;
		}
	}

	/**
	 * 根据不同的数据库类型，返回时间字符串
	 * @param time
	 * @return String
	 */
	public String getDateTimeSqlString(long time)
	{
		String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(time));

		if (m_dbtype == DB_TYPE_ORACLE)
		{
			return fixDateTimeSql(dateString);
		}
		else if (m_dbtype == DB_TYPE_MYSQL)
		{
			return fixDateTimeMySql(dateString);
		}
		else
		{
			return dateString;
		}
	}

	/**
	 * 修正oracle分页sql
	 * @param sql--原sql
	 * @param start--开始序号
	 * @param end--结束序号
	 * @return String--修改后的语句
	 */
	public static String fixOracleLimit(String sql, int start, int end)
	{
		//内层查询取rownum<=end的记录并命名为my_rownum，外层过滤my_rownum>start
		return new StringBuilder("select * from (select rownum as my_rownum,table_a.* from(").append(sql).append(
				") table_a where rownum<=").append(end).append(") where my_rownum>").append(start).toString();
	}

	/**
	 * 列名去除反引号后两端加反引号
	 * @param name
	 * @return
	 */
	public static String checkColName(String name)
	{
		// Backticks inside the name are removed before it is wrapped in new ones; a null name
		// gives a pair of empty backticks.
		return new StringBuilder("`").append(name == null ? "" : Tools.removeAll(name, "`")).append("`").toString();
	}

	/**
	 * 字符串值转义反斜杠和单引号后两端加单引号，null 作为空串
	 */
	public static String fixTextValue(String value)
	{
		// Backslashes are doubled and each single quote is doubled, so O'Brien becomes 'O''Brien'.
		return new StringBuilder("'").append(value == null ? "" : value.replace("\\", "\\\\").replace("'", "''")).append("'").toString();
	}

	/**
	 * 按最大长度截取字符串，转义反斜杠和单引号后两端加单引号，null 作为空串
	 */
	public static String fixTextValue(String value, int maxLength)
	{
		// The text is truncated before escaping, so the escaped literal can be longer than
		// maxLength.
		return new StringBuilder("'").append(value == null ? "" : fixTextLength(value, maxLength).replace("\\", "\\\\").replace("'", "''")).append("'").toString();
	}

	/**
	 * 根据长度截取字符串，超长时以...结尾
	 */
	public static String fixTextLength(String s, int maxLength)
	{
		//如果字符串非空
		if (s != null)
		{
			//字符长度
			int length = 0;
			//i字符扫描下标位
			int i = 0;
			//需要加...时的截取位置
			int j = 0;
			// c holds the character code; codes above 255 count as width 2, all others as width 1.
			int c = 0;
			int len = 0;
			
			//遍历累计长度，超过最大长度时break
			for (; i < s.length(); i++)
			{
				//取字符
				c = s.charAt(i);
				
				//字符大于255按两个长度计算
				if (c > 255)
				{
					len = 2;
				}
				else
				{
					len = 1;
				}

				// j records the first index at which the width would pass maxLength - 3, which
				// leaves room for "...". With maxLength 10 and 12 ASCII characters, j becomes 7
				// and the loop breaks at i=10.
				if (j == 0 && (length + len) > (maxLength - 3))
				{
					j = i;
				}

				if ((length + len) > maxLength)
				{
					break;
				}

				length += len;
			}

			// Text that fits is returned unchanged. In the example above the result is the first 7
			// characters plus "...", which is 10 wide. When j stays 0 (overflow already at index
			// 0), the text is cut at i with no "...".
			if (i < s.length())
			{
				if (j > 0)
				{
					//...的长度不超过maxLength字符长度
					s = new StringBuilder(s.substring(0, j)).append("...").toString();
				}
				else
				{
					s = s.substring(0, i);
				}
			}
		}

		return s;
	}
}
