/*
 * Writes each log4j event to a file named by a base name plus the current time formatted by a date
 * pattern, and moves to a newly named file once the period derived from that pattern has passed.
 * Every append first runs checkRollOver, which advances nextCheck under a lock and reopens the
 * file only when the dated name has changed; rollOverAllLog runs the same check across loggers
 * without an event. After the file write, the event may also be forwarded by UDP, HTTP POST and
 * JMS, each enabled by its own settings in activateOptions, with JMS connecting lazily on first
 * send. An optional messageFixer can rewrite or drop the message before any output.
 */
package com.cyvaza.wireless.util.Log;

import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.Log.client.LogUdpClient;
import com.cyvaza.wireless.util.notify.JmsPublisher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 按日期滚动的日志配置，并且支持udp日志、http日志和jms日志
 * 输出的文件名为 file 参数加上按 datePattern 格式化的当前时间，如 product_error.log.2009-11-25
 * 配置文件可以使用如下配置
 * 
 * <appender name="debug" class="com.cyvaza.wireless.util.Log.PowerDailyRollingFileAppender">
		<param name="Threshold" value="debug" />
		<param name="file" value="${log}/product_debug.log." />
		<param name="datePattern" value="'.'yyyy-MM-dd" />
		<param name="UdpIp" value="localhost" />
		<param name="UdpPort" value="10002" />
		<param name="CacheMaxLength" value="20" />
		<layout class="org.apache.log4j.PatternLayout">
			<param name="ConversionPattern" value="%d %5p %c - %m%n" />
		</layout>
	</appender>
 */
public class PowerDailyRollingFileAppender extends FileAppender
{
	//TOP_OF_TROUBLE一直为负数
	static final int TOP_OF_TROUBLE = -1;
	/**
	 * Period codes in order of increasing length; computeCheckPeriod tries them from 0 to 5 and
	 * keeps the first one whose boundary changes the formatted name.
	 */
	static final int TOP_OF_MINUTE = 0;
	static final int TOP_OF_HOUR = 1;
	static final int HALF_DAY = 2;
	static final int TOP_OF_DAY = 3;
	//按周日志
	static final int TOP_OF_WEEK = 4;
	//按月日志
	static final int TOP_OF_MONTH = 5;
	/**
	 * Applies only to the UDP and HTTP copies built by getFullMessage; JMS is handed the event
	 * itself.
	 */
	static final int REMOTE_MAX_LENGTH = 20480;//发送远程日志的最大长度
	private String datePattern = "'.'yyyy-MM-dd";//日期格式
	/**
	 * baseFileName 日志路径，不加日期和后缀，只到错误名，如 product_error.log.
	 * 代码文件输出名就是 product_error.log.2009-01-02
	 */
	private String baseFileName;
	/**
	 * 为了防止并发重复操作 rollOver()
	 */
	private Lock m_rollOverLock = new ReentrantLock();
	/**
	 * Starts one millisecond in the past so the first checkRollOver always passes and sets the
	 * real next boundary.
	 */
	private long nextCheck = System.currentTimeMillis() - 1;
	/**
	 * One Date shared by checkSetting, checkRollOver and getNowFileName and changed in place;
	 * getNowFileName formats whatever time was last stored here.
	 */
	Date now = new Date();
	/**
	 * Stays null until checkSetting has seen both the file and the date pattern.
	 */
	SimpleDateFormat sdf;
	/**
	 * Its type is set in activateOptions, and its getNextCheckMillis decides when checkRollOver
	 * next does any work; it also holds the cutLog minutes.
	 */
	RollingCalendar rc = new RollingCalendar();
	int checkPeriod = TOP_OF_TROUBLE;
	// 用于计算创建 rolling file 的时段
	static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	/**
	 * When true, subAppend also fetches the event's location information after the file write.
	 */
	boolean locationInfo;
	//udp-----------------
	private int cacheMaxLength; // udp cache length
	/**
	 * Only passed to the JMS publisher, and only when positive.
	 */
	private int threadMaxNumber;
	/**
	 * Created by initUdp; while it is null, nothing is sent by UDP.
	 */
	private LogUdpClient updLog;
	private String udpIp;
	private int udpPort;
	//http----------------------
	private URL url = null;

	// jms-------------------------------------
	private String jmsSecurityPrincipalName; //jndi.properties的java.naming.security.principal
	private String jmsSecurityCredentials; //jndi.properties的java.naming.security.credentials
	private String jmsInitialContextFactoryName; //jndi.properties的java.naming.factory.initial
	private String jmsUrlPkgPrefixes; //jndi.properties的java.naming.factory.url
	private String jmsProviderURL; //jndi.properties的java.naming.provider.url
	private String jmsTopicBindingName; // JNDI Topic 绑定名
	private String jmsTcfBindingName; // 得到JNDI ConnectionFactory
	private String jmsUserName; // 用户名
	private String jmsPassword; // 用户密码
	/**
	 * Created in activateOptions only when jmsProviderURL is set; it connects on the first event
	 * and is closed and nulled in close.
	 */
	private JmsPublisher jms;

	/**
	 * Class-method spec that JavaTools.runClassMethod2 invokes with the current message as its
	 * only argument.
	 */
	private String messageFixer;

	public PowerDailyRollingFileAppender()
	{
	}

	/**
	 * 追加方式写入
	 * @param layout
	 * @param filename
	 * @param datePattern
	 * @throws IOException
	 */
	public PowerDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException
	{
		// The first file opened already carries the date suffix, e.g. base "product_error.log."
		// with pattern "'.'yyyy-MM-dd" gives "product_error.log.2009-11-25".
		super(layout, realfilename(filename, datePattern), true);
		this.baseFileName = filename;
		this.datePattern = datePattern;
		// Called here so that an appender built in code, not from configuration, also gets its
		// period and remote outputs.
		this.activateOptions();
	}

	/**
	 * 检查所有的该类型的log执行是否切割日志的记录，每个logger只检查第一个该类型的appender
	 */
	public static void rollOverAllLog()
	{
		// Each logger contributes only its first appender of this type, and an appender shared by
		// several loggers may be checked more than once; that is harmless because checkRollOver
		// does nothing before nextCheck.
		Enumeration<Logger> e = LogManager.getCurrentLoggers();
		if (e != null)
		{
			Logger log = null;
			while (e.hasMoreElements())
			{
				log = e.nextElement();
				Enumeration<Appender> ee = log.getAllAppenders();
				if (ee != null)
				{
					while (ee.hasMoreElements())
					{
						Appender appender = ee.nextElement();
						if (appender != null && (appender instanceof PowerDailyRollingFileAppender))
						{
							((PowerDailyRollingFileAppender) appender).checkRollOver();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 取得滚动后的文件名
	 */
	private static String realfilename(String filename, String datepattern)
	{
		// If either argument is null, the null is passed on to the superclass constructor as the
		// file name.
		if ((filename == null) || (datepattern == null))
		{
			return null;
		}
		// Uses the default time zone, so the suffix follows local time.
		SimpleDateFormat sdf = new SimpleDateFormat(datepattern);
		Date now = new Date();
		now.setTime(System.currentTimeMillis());
		return new StringBuilder(filename).append(sdf.format(now)).toString();
	}

	/**
	 * @param pattern
	 *            日志类型
	 */
	public void setDatePattern(String pattern)
	{
		this.datePattern = pattern;
		// Whichever of the pattern and the file is set second is the one that produces the dated
		// name handed to FileAppender.
		checkSetting();
	}

	public String getDatePattern()
	{
		return this.datePattern;
	}

	public void setFile(String file)
	{
		this.baseFileName = file;
		// Stores only the base name; the dated name is built by checkSetting.
		checkSetting();
	}

	private void checkSetting()
	{
		// Nothing reaches super.setFile until both values are present, so the order of the File
		// and DatePattern parameters does not matter.
		if ((this.datePattern != null) && (this.baseFileName != null))
		{
			this.now.setTime(System.currentTimeMillis());
			this.sdf = new SimpleDateFormat(this.datePattern);
			// super.setFile(String) only records the name; the file itself is opened later by
			// activateOptions.
			super.setFile(getNowFileName());
		}
	}

	public void activateOptions()
	{
		// Opens the file named by checkSetting before the roll period is worked out.
		super.activateOptions();
		if ((this.datePattern != null) && (this.baseFileName != null))
		{
			// -1 when no candidate period changes the formatted name, which printPeriodicity
			// reports as unknown.
			int type = computeCheckPeriod();
			printPeriodicity(type);
			this.rc.setType(type);
		}
		else
		{
			LogLog.error(new StringBuilder("Either File or DatePattern options are not set for appender [").append(this.name).append("].").toString());
		}
		// UDP is set up even when File or DatePattern is missing.
		initUdp();
		if (jmsProviderURL != null) // 如果配置了jms地址
		{
			jms = new JmsPublisher("logger_" + this.name);
			// cacheMaxLength is shared by the UDP and JMS outputs; zero or negative values leave
			// the publisher's own settings in place.
			if (cacheMaxLength > 0)
				this.jms.setCacheMaxLength(cacheMaxLength);
			if (threadMaxNumber > 0)
				this.jms.setThreadMaxNumber(threadMaxNumber);
		}
	}

	void printPeriodicity(int type)
	{
		switch (type)
		{
		case TOP_OF_MINUTE:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled every minute.").toString());
			break;
		case TOP_OF_HOUR:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled on top of every hour.").toString());
			break;
		case HALF_DAY:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled at midday and midnight.").toString());
			break;
		case TOP_OF_DAY:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled at midnight.").toString());
			break;
		case TOP_OF_WEEK:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled at start of week.").toString());
			break;
		case TOP_OF_MONTH:
			LogLog.debug(new StringBuilder("Appender [").append(this.name).append("] to be rolled at start of every month.").toString());
			break;
		default:
			LogLog.warn(new StringBuilder("Unknown periodicity for appender [").append(this.name).append("].").toString());
		}
	}

	int computeCheckPeriod()
	{
		// Formats the epoch and each candidate's next boundary in GMT and returns the first type
		// whose formatted strings differ. For "'.'yyyy-MM-dd" the epoch gives ".1970-01-01", and
		// only a boundary that falls on a later GMT date yields a different string.
		RollingCalendar rollingCalendar = new RollingCalendar(gmtTimeZone, Locale.ENGLISH);
		Date epoch = new Date(0L);
		if (this.datePattern != null)
		{
			for (int i = TOP_OF_MINUTE; i <= TOP_OF_MONTH; i++)
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(this.datePattern);
				// Fixed at GMT so the local offset cannot move the epoch across a formatted
				// boundary and pick the wrong period.
				simpleDateFormat.setTimeZone(gmtTimeZone);
				String startDate = simpleDateFormat.format(epoch);
				rollingCalendar.setType(i);
				Date next = new Date(rollingCalendar.getNextCheckMillis(epoch));
				String nextDate = simpleDateFormat.format(next);
				if ((startDate != null) && (nextDate != null) && (!startDate.equals(nextDate)))
				{
					return i;
				}
			}
			// Reached when not even the month boundary changes the string, e.g. a pattern that
			// contains only quoted literals.
			return TOP_OF_TROUBLE;
		}
		return TOP_OF_TROUBLE;
	}

	private String getNowFileName()
	{
		// Depends on sdf having been built and on now having been set by the caller.
		return new StringBuilder(this.baseFileName).append(this.sdf.format(this.now)).toString();
	}

	void rollOver() throws IOException
	{
		if (this.datePattern == null)
		{
			this.errorHandler.error("Missing DatePattern option in rollOver().");
			return;
		}
		// now was just set by checkRollOver, so this is the name for the current interval.
		String datedFilename = getNowFileName();
		// It is too early to roll over because we are still within the
		// bounds of the current interval. Rollover will occur once the
		// next interval is reached.
		if ((this.fileName != null) && (this.fileName.equals(datedFilename)))
		{
			return;
		}
		// close current file, and open datedFilename
		closeFile();
		// Because append is false, if a file with the new dated name already exists, its content
		// is replaced.
		try
		{
			//覆盖模式打开新文件
			setFile(datedFilename, false, this.bufferedIO, this.bufferSize);
		}
		catch (IOException e)
		{
			this.errorHandler.error(new StringBuilder("setFile(").append(this.baseFileName).append(", false) call failed.").toString());
		}
	}

	private void checkRollOver()
	{
		// The unlocked compare keeps the common path lock-free; the recheck under the lock lets
		// only the first thread that crosses a boundary roll, while the others see the advanced
		// nextCheck and return.
		long n = System.currentTimeMillis();
		if (n >= this.nextCheck)
		{
			this.m_rollOverLock.lock();
			try
			{
				if (n < this.nextCheck)
				{
					return;
				}
				this.now.setTime(n);
				// Advanced before rollOver, so a failed rollover is not retried on every event but
				// only at the next boundary.
				this.nextCheck = rc.getNextCheckMillis(this.now);
				try
				{
					rollOver();
				}
				catch (IOException ioe)
				{
					LogLog.error("rollOver() failed.", ioe);
				}
			}
			finally
			{
				this.m_rollOverLock.unlock();
			}
		}
	}

	/**
	 * 输出日志
	 */
	protected void subAppend(LoggingEvent event)
	{
		
		// Checked before writing so the event lands in the file for the current period.
		checkRollOver();
		// A null message is neither written to the file nor forwarded.
		if (event.getMessage() == null)
		{
			return;
		}
		if (this.messageFixer != null)
		{
			// If the fixer throws, the original message is kept; a result that
			// JavaTools.stringIsNotNull rejects drops the event everywhere; any other result
			// replaces the message inside the event before all outputs.
			Object msg = JavaTools.getObjectByKey(event, "message");
			if(msg != null)
			{
				Object[] parameters = new Object[1];
				parameters[0] = msg;
				try
				{
					msg = JavaTools.runClassMethod2(this.messageFixer, parameters);
				}
				catch (Exception e)
				{
					msg = null;
				}
				if(msg != null)
				{
					if(!JavaTools.stringIsNotNull(msg.toString())) return;
					JavaTools.setObjectDataByKey(event, msg, "message");
				}
			}
		}
		super.subAppend(event);
		if (locationInfo)
		{// 此方法耗时较多
			// The value is discarded; LoggingEvent caches location information on its first
			// request, so later outputs of this event reuse it.
			event.getLocationInformation();
		}
		if (this.updLog != null)
		{
			// Sent as the integer level, the logger name and the message with the stack trace,
			// truncated.
			this.updLog.sendLog(event.getLevel().toInt(), event.getLoggerName(), getFullMessage(event), null);
		}
		if (this.url != null)
		{
			// Only INFO, DEBUG and ERROR map to a name; any other level becomes null, and
			// sendLogToUrl then returns without sending.
			this.sendLogToUrl(event.getLoggerName(), event.getLevel().equals(Level.INFO) ? "info"
					: event.getLevel().equals(Level.DEBUG) ? "debug" : event.getLevel().equals(Level.ERROR) ? "error" : null, getFullMessage(event));
		}
		if (jms != null)
		{
			// Checked again inside synchronized so that only one thread runs initJms when several
			// arrive while disconnected.
			if (!this.jms.isConnected())
			{
				synchronized (this.jms)
				{
					if (!this.jms.isConnected())
					{
						this.jms.initJms(this.jmsSecurityPrincipalName, this.jmsSecurityCredentials, this.jmsInitialContextFactoryName, this.jmsUrlPkgPrefixes, this.jmsProviderURL, this.jmsTopicBindingName,
								this.jmsTcfBindingName, this.jmsUserName, this.jmsPassword);
					}

				}

			}
			this.jms.sendMessage(event);
		}
	}

	private String getFullMessage(LoggingEvent event)
	{
		// subAppend has already returned on a null message, so toString here has a non-null
		// message.
		StringBuffer strbuf = new StringBuffer(event.getMessage().toString());
		// Stack trace lines are added only when the layout does not render throwables itself, so
		// they are not duplicated.
		if (this.layout.ignoresThrowable())
		{
			String[] s = event.getThrowableStrRep();
			if (s != null)
			{
				int len = s.length;
				for (int i = 0; i < len; i++)
				{
					strbuf.append(s[i]);
					strbuf.append(Layout.LINE_SEP);
				}
			}
		}
		// Carriage returns are removed before the length check. Example: a 30000-character result
		// keeps its first 20480 characters followed by " ...more".
		String msg = JavaTools.removeAll(strbuf.toString(), "\r");
		if (msg.length() > REMOTE_MAX_LENGTH)
		{
			msg = new StringBuilder(msg.substring(0, REMOTE_MAX_LENGTH)).append(" ...more").toString();
		}
		return msg;
	}

	/**
	 * 发送日志到配置的http地址
	 */
	private boolean sendLogToUrl(String name, String level, String msg)
	{
		// Returns true only on an HTTP 200 reply; every event opens its own connection with 100 ms
		// timeouts, and failures go to the errorHandler.
		boolean ok = false;
		// 检查参数
		if ((name == null) || (level == null) || (msg == null) || (this.url == null))
		{
			return ok;
		}
		HttpURLConnection urlconn = null;
		OutputStream out = null;
		try
		{
			// 建立连接
			urlconn = (HttpURLConnection) this.url.openConnection();
			if (urlconn == null)
			{
				return ok;
			}
			// Encoded with the appender's encoding or GBK, and Content-Length is the byte count,
			// not the character count.
			byte[] bytebuf = msg.getBytes(getEncoding() != null ? getEncoding() : "GBK");
			urlconn.setConnectTimeout(100);
			urlconn.setReadTimeout(100);
			// 设置连接参数
			urlconn.setUseCaches(false);
			urlconn.setRequestProperty("connection", "Keep-Alive");
			urlconn.setRequestProperty("logname", name);
			urlconn.setRequestProperty("loglevel", level);

			urlconn.setRequestProperty("content-type", "text/plain");
			urlconn.setRequestProperty("Content-Length", String.valueOf(bytebuf.length));
			urlconn.setRequestMethod("POST");
			urlconn.setDoOutput(true);
			out = urlconn.getOutputStream();
			if (out != null)
			{
				out.write(bytebuf);
				out.flush();
				out.close();
				out = null;
			}
			bytebuf = null;
			urlconn.connect();
			// getResponseCode sends the request and waits for the status line.
			if (urlconn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				ok = true;
			}
			else
			{
				ok = false;
			}
			urlconn.disconnect();
			urlconn = null;
		}
		catch (MalformedURLException e)
		{
			errorHandler.error("send http log error.", e, ErrorCode.GENERIC_FAILURE);
		}
		catch (IOException e)
		{
			errorHandler.error("send http log error. " + e);
		}
		catch (Exception e)
		{
			errorHandler.error("send http log error.", e, ErrorCode.GENERIC_FAILURE);
		}
		finally
		{
			// Only non-null here if an exception skipped the normal close and disconnect, which
			// null both references.
			if (out != null)
			{
				try
				{
					out.close();
					out = null;
				}
				catch (IOException ee)
				{
				}
			}
			if (urlconn != null)
			{
				urlconn.disconnect();
				urlconn = null;
			}
		}
		return ok;
	}

	public String getUdpIp()
	{
		return udpIp;
	}

	public int getUdpPort()
	{
		return udpPort;
	}

	public int getCacheMaxLength()
	{
		return cacheMaxLength;
	}

	public void setUdpIp(String udpIp)
	{
		this.udpIp = udpIp;
	}

	public void setUdpPort(int udpPort)
	{
		this.udpPort = udpPort;
	}

	public void setCacheMaxLength(int cacheMaxLength)
	{
		this.cacheMaxLength = cacheMaxLength;
	}

	private void initUdp()
	{
		// UDP is enabled only for an address that JavaTools.isIpString accepts and a positive
		// port.
		if (JavaTools.isIpString(udpIp) && udpPort > 0)
		{
			updLog = new LogUdpClient(udpIp, udpPort);
			if (this.cacheMaxLength > 0)
			{
				updLog.setCacheMaxLength(cacheMaxLength);
			}
		}
	}

	public String getUrl()
	{
		return url == null ? null : this.url.toString();
	}

	/**
	 * A null or malformed value sets url to null, which turns off HTTP sending.
	 */
	public void setUrl(String url)
	{
		try
		{
			this.url = new URL(url);
		}
		catch (MalformedURLException e)
		{
			this.url = null;
		}
	}

	public String getCutLog()
	{
		return rc == null ? null : String.valueOf(rc.getSplitLogMinutesOneDay());
	}

	/**
	 * The string is converted with JavaTools.toLong before it is stored in rc.
	 */
	public void setCutLog(String minutes)
	{
		if (this.rc != null)
			this.rc.setSplitLogMinutesOneDay(JavaTools.toLong(minutes));
	}

	public boolean getLocationInfo()
	{
		return this.locationInfo;
	}

	public void setLocationInfo(boolean locationInfo)
	{
		this.locationInfo = locationInfo;
	}

	/**
	 * closed is set before the footer is written and reset is called, so a second call returns at
	 * once; the JMS publisher is closed here as well.
	 */
	public synchronized void close()
	{
		if (this.closed)
		{
			return;
		}
		LogLog.debug(new StringBuilder("Closing appender [").append(this.name).append("].").toString());
		this.closed = true;
		writeFooter();
		reset();
		if (this.jms != null)
		{
			this.jms.close();
			this.jms = null;
		}
	}

	protected boolean checkEntryConditions()
	{
		return super.checkEntryConditions();
	}

	public String getJmsInitialContextFactoryName()
	{
		return jmsInitialContextFactoryName;
	}

	public String getJmsProviderURL()
	{
		return jmsProviderURL;
	}

	public String getJmsTopicBindingName()
	{
		return jmsTopicBindingName;
	}

	public String getJmsTcfBindingName()
	{
		return jmsTcfBindingName;
	}

	public String getJmsUserName()
	{
		return jmsUserName;
	}

	public String getJmsPassword()
	{
		return jmsPassword;
	}

	public void setJmsInitialContextFactoryName(String jmsInitialContextFactoryName)
	{
		this.jmsInitialContextFactoryName = jmsInitialContextFactoryName;
	}

	public void setJmsProviderURL(String jmsProviderURL)
	{
		this.jmsProviderURL = jmsProviderURL;
	}

	public void setJmsTopicBindingName(String jmsTopicBindingName)
	{
		this.jmsTopicBindingName = jmsTopicBindingName;
	}

	public void setJmsTcfBindingName(String jmsTcfBindingName)
	{
		this.jmsTcfBindingName = jmsTcfBindingName;
	}

	public void setJmsUserName(String jmsUserName)
	{
		this.jmsUserName = jmsUserName;
	}

	public void setJmsPassword(String jmsPassword)
	{
		this.jmsPassword = jmsPassword;
	}

	public int getThreadMaxNumber()
	{
		return threadMaxNumber;
	}

	public void setThreadMaxNumber(int threadMaxNumber)
	{
		this.threadMaxNumber = threadMaxNumber;
	}

	public String getMessageFixer()
	{
		return messageFixer;
	}

	public void setMessageFixer(String messageFixer)
	{
		this.messageFixer = messageFixer;
	}

}
