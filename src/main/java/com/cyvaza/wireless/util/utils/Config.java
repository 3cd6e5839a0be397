/*
 * Settings holder whose fields each have a public getter and setter, with no validation or
 * cross-field logic. Values set by one caller are what later getters on the same instance return.
 * Defaults cover query caching, logging switches, an interrupt timeout, statistics batching, a JSP
 * folder, storage paths, a GeoIP file path, index timer settings and a message broker host; only
 * the broker host starts without an initial value.
 */
package com.cyvaza.wireless.util.utils;

/**
 * 配置类封装对象
 */
public class Config {
	/** <pre>查询结果在redis缓存中是否有写入和读取， true:允许  false:不允许</pre> */
	private boolean useQueryCache = true;

	/** 是否打印性能日志 */
	private boolean perfermanceLog = true;
	
	/** 是否打印详细日志 */
	private boolean detailLog = false;

	// 中断超时时间
	private long interuprtTimeout = 5 * 60 * 1000L;
	
	/** 统计操作员数据是否忽略计算命令 */
	private boolean bStatisticsOmitExec = false;
	
	/** 每统计多少条数据批量统计 */
	private int nStatisticsDealMaxCount = -1;

	/** jsp文件夹名称 */
	private String jspFolderName = "manage2";
	
	/**存储路径***/
	private String storeBaseStaticHttpPath = "";
	/**
	 * These path fields start empty rather than null, so callers can concatenate or compare them
	 * without a null check until a setter is given null.
	 */
	private String storeBaseHttpPath = "";
	private String storeBasePath = "";
	private String storeName = "";
	private String storeBaseTempPath="";

	/**geoip库文件路径**/
	private String geoIpFilePath = "";
	
	/** * 索引定时任务开始 true:开启, false:关闭 (默认关闭) */
	private boolean indexTimerStart = false;

	/** * 索引定时任务间隔时间 (默认120) */
	private int indexTimerInterval = 120;

	/** * 索引工作线程等待超时时间 (默认30) */
	private int indexWorkerWaitTimeout = 30;

	/**active mq********************************************************************************************************************************/
	private String activemqHost;
	/**
	 * Defaults to true, so reading and writing query results in the cache is allowed unless a
	 * setter turns it off.
	 */
	public boolean isUseQueryCache() {
		return useQueryCache;
	}



	public void setUseQueryCache(boolean useQueryCache) {
		this.useQueryCache = useQueryCache;
	}



	public boolean isPerfermanceLog() {
		return perfermanceLog;
	}



	public void setPerfermanceLog(boolean perfermanceLog) {
		this.perfermanceLog = perfermanceLog;
	}



	public boolean isDetailLog() {
		return detailLog;
	}



	public void setDetailLog(boolean detailLog) {
		this.detailLog = detailLog;
	}




	/**
	 * The default is 5 * 60 * 1000 = 300000, which is five minutes if the caller reads it as
	 * milliseconds. The long literal keeps the arithmetic in long.
	 */
	public long getInteruprtTimeout() {
		return interuprtTimeout;
	}



	public void setInteruprtTimeout(long interuprtTimeout) {
		this.interuprtTimeout = interuprtTimeout;
	}



	/**
	 * The getter and setter keep the lowercase b after is/set, so bean introspection sees the
	 * property as bStatisticsOmitExec.
	 */
	public boolean isbStatisticsOmitExec() {
		return bStatisticsOmitExec;
	}



	public void setbStatisticsOmitExec(boolean bStatisticsOmitExec) {
		this.bStatisticsOmitExec = bStatisticsOmitExec;
	}



	/**
	 * Defaults to -1 and is returned as stored. Neither accessor checks for zero or negative
	 * counts, so readers must treat -1 themselves.
	 */
	public int getnStatisticsDealMaxCount() {
		return nStatisticsDealMaxCount;
	}



	public void setnStatisticsDealMaxCount(int nStatisticsDealMaxCount) {
		this.nStatisticsDealMaxCount = nStatisticsDealMaxCount;
	}



	/**
	 * Defaults to manage2. The setter stores any value, including null.
	 */
	public String getJspFolderName() {
		return jspFolderName;
	}



	public void setJspFolderName(String jspFolderName) {
		this.jspFolderName = jspFolderName;
	}



	public String getStoreBasePath() {
		return storeBasePath;
	}



	public void setStoreBasePath(String storeBasePath) {
		this.storeBasePath = storeBasePath;
	}



	public String getStoreBaseHttpPath() {
		return storeBaseHttpPath;
	}



	public void setStoreBaseHttpPath(String storeBaseHttpPath) {
		this.storeBaseHttpPath = storeBaseHttpPath;
	}



	public String getStoreName() {
		return storeName;
	}



	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}



	public String getStoreBaseStaticHttpPath() {
		return storeBaseStaticHttpPath;
	}



	public void setStoreBaseStaticHttpPath(String storeBaseStaticHttpPath) {
		this.storeBaseStaticHttpPath = storeBaseStaticHttpPath;
	}



	public String getStoreBaseTempPath() {
		return storeBaseTempPath;
	}



	public void setStoreBaseTempPath(String storeBaseTempPath) {
		this.storeBaseTempPath = storeBaseTempPath;
	}



	public String getGeoIpFilePath() {
		return geoIpFilePath;
	}



	public void setGeoIpFilePath(String geoIpFilePath) {
		this.geoIpFilePath = geoIpFilePath;
	}



	public boolean isIndexTimerStart() {
		return indexTimerStart;
	}



	public void setIndexTimerStart(boolean indexTimerStart) {
		this.indexTimerStart = indexTimerStart;
	}



	/**
	 * The interval defaults to 120 and the worker wait timeout to 30. No unit is fixed here, so
	 * any new value must use the same unit its readers expect.
	 */
	public int getIndexTimerInterval() {
		return indexTimerInterval;
	}



	public void setIndexTimerInterval(int indexTimerInterval) {
		this.indexTimerInterval = indexTimerInterval;
	}



	public int getIndexWorkerWaitTimeout() {
		return indexWorkerWaitTimeout;
	}



	public void setIndexWorkerWaitTimeout(int indexWorkerWaitTimeout) {
		this.indexWorkerWaitTimeout = indexWorkerWaitTimeout;
	}



	/**
	 * This is the only field with no initial value, so the getter returns null until
	 * setActivemqHost is called.
	 */
	public String getActivemqHost() {
		return activemqHost;
	}



	public void setActivemqHost(String activemqHost) {
		this.activemqHost = activemqHost;
	}
	
	

	
	
}
