/*
 * Builds an IP-to-location table from a QQWry-format byte file and serves lookups through the
 * inherited IpLoc methods. The private constructor wraps the file in a ConfigObject and registers
 * this object as its byte-array callback. refresh(byte[]) walks the index section and follows each
 * record's offset and redirect bytes to its GBK country and area strings. It adds each complete
 * range with add and then calls over. The readLong, readString, readStringLength and readArea
 * helpers decode little-endian offsets and NUL-terminated strings.
 */
package com.cyvaza.wireless.util.ip.location.qq;

import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ByteArrayConfigInterface;
import com.cyvaza.wireless.util.ip.location.IpLoc;

/**
 * QQIpLoc:QQ纯真ip库，根据UserIp获取地区工具类<br>
 */
public class QQIpLoc extends IpLoc implements ByteArrayConfigInterface {
	
	/**
	 * 纯真dat文件使用配置文件对象
	 */
	private ConfigObject m_config = null;
	/**
	 * IP库每条记录的长度，默认7个字节
	 */
	private static final int IP_RECORD_LENGTH = 7;
	/**
	 * 省份重定向模式_1
	 */
	private static final byte REDIRECT_MODE_1 = 0x01;
	/**
	 * 省份重定向模式_2
	 */
	private static final byte REDIRECT_MODE_2 = 0x02;
	
	/**
	 * 本对象唯一实例
	 */
	private static QQIpLoc m_this = null;

	/**
	 * QQIpLoc:构造函数 <br>
	 * @param fileName 文件全路径
	 */
	private QQIpLoc ( final String fileName ) {
		m_config = new ConfigObject(fileName);
		// Registering this object as the byte-array callback is what lets refresh(byte[]) receive
		// the file contents.
		m_config.setByteArrayConfigInterface(this);
	}

	/**
	 * createInstance: 初始化纯真IP库 (单例模式)<br>
	 * @param fileName 纯真IP库文件名（QQWry.dat）
	 * @return QQIpLoc
	 */
	public static QQIpLoc createInstance ( final String fileName ) {
		if (m_this == null) {
			// The second null check inside the lock lets only one thread construct the instance;
			// after that, every call returns the first instance and ignores fileName.
			synchronized (QQIpLoc.class.getName()) {
				if (m_this == null) {
					m_this = new QQIpLoc(fileName);
				}
			}
		}
		return m_this;
	}

	/**
	 * getInstance: 获取QQIpLoc初始化完成的单例对象<br>
	 * @return 若未初始化返回null
	 */
	public static QQIpLoc getInstance () { return m_this; }
	
	/**
	 * @see com.cyvaza.wireless.util.config.configer.ByteArrayConfigInterface#refresh(byte[])
	 * 注意：由于QQ纯真DAT使用国标编码(GBK)所以使用此方法构建IP库
	 */
	@Override
	public void refresh ( final byte [] data ) {
		if (data != null && data.length > 0) {
			// The first 8 bytes hold the offsets of the first and last index entries; all text
			// records lie before ipBegin.
			int ipBegin = (int) readLong4(data, 0);
			int ipEnd = (int) readLong4(data, 4);
			int loc = 0;
			int strLen = 0;
			// Each 7-byte index entry is a 4-byte start IP followed by a 3-byte offset of the
			// record that holds the end IP and the strings.
			for (int i = ipBegin; i <= ipEnd; i += IP_RECORD_LENGTH) {
				long ipFrom = readLong4(data, i);
				if (ipFrom > 0) {
					loc = (int) readLong3(data, i + 4);
					// A valid record offset lies before the index section; readLong3 returns -1
					// past the array end, which this check also rejects.
					if (loc > 0 && loc < ipBegin) {
						long ipTo = readLong4(data, loc);
						if ((ipTo > 0) && (ipTo >= ipFrom)) {
							loc += 4;
							String country = null;
							String area = null;
							// Mode 1 redirects both country and area to another offset, where the
							// country may itself use mode 2 or be stored inline.
							if (data[loc] == REDIRECT_MODE_1) {
								loc = (int) readLong3(data, loc + 1);
								if (data[loc] == REDIRECT_MODE_2) {
									country = readString(data, (int) readLong3(data, loc + 1), 0);
									// Skips the mode byte and 3-byte pointer so the area follows
									// at loc.
									loc += 4;
								} else {
									//Read Country String
									strLen = readStringLength(data, loc);
									if (strLen > 0) {
										country = readString(data, loc, strLen);
										// The +1 skips the NUL terminator of the country string.
										loc += (strLen + 1);
									} else {
										// A -1 offset makes readArea return null, so the record is
										// dropped.
										loc = -1;
									}
								}
								//Read Area String
								area = readArea(data, loc);
							} else if (data[loc] == REDIRECT_MODE_2) {
								//Read Country String
								country = readString(data, (int) readLong3(data, loc + 1), 0);
								//Read Area String
								area = readArea(data, loc + 4);
							} else {
								//Read Country String
								strLen = readStringLength(data, loc);
								if (strLen > 0) {
									country = readString(data, loc, strLen);
									//Read Area String
									area = readArea(data, loc + strLen + 1);
								}
							}
							// Ranges with no readable country or area are not added.
							if (country != null && area != null) {
								//生成IP库记录
								add(ipFrom, ipTo, country, area);
							}
						}
					}
				}
			}
			//结束
			over();
		}
	}

	/**
	 * readLong4:读取4个字节转化为long型<br>
	 */
	private long readLong4 ( final byte[] srcBytes, int begin ) { return readLong(srcBytes, begin, 4); }
	/**
	 * readLong3:读取3个字节转化为long型<br>
	 */
	private long readLong3 ( final byte[] srcBytes, int begin ) { return readLong(srcBytes, begin, 3); }
	/**
	 * readLong:读取指定长度字节转成long型（小端序）<br>
	 * @param srcBytes 源字节数组（IP库）
	 * @param begin 起始位置
	 * @param nbyte 指定长度
	 * @return 若源数组为空或者长度不足返回-1，否则返回long型
	 */
	private long readLong ( final byte[] srcBytes, int begin, int nbyte ) {
		// Little-endian assembly, so bytes 0x10 0x20 0x30 read with nbyte 3 give 0x302010.
		long n = 0;
		if (srcBytes != null && srcBytes.length >= begin + nbyte) {
			for (int i = begin, j = 0; j < nbyte; j ++, i ++) {
				n |= ((0xFFL & srcBytes[i]) << (8 * j));
			}
		} else {
			n = -1;
		}
		return n;
	}
	
	/**
	 * readString:将字节数组转为GBK编码字符串<br>
	 * @param srcBytes 字节数组
	 * @param begin 起始位置
	 * @param len 字符串长度 若无需指定长度传0
	 * @return 若源字节数组为空或起始位置非法返回null
	 */
	private String readString ( final byte[] srcBytes, int begin, int len ) {
		if (srcBytes != null && begin >= 0) {
			// With len 0, the length is counted up to the next NUL or the end of the array; for
			// bytes 'A','B',0 this gives 2.
			if (len <= 0) {
				len = 0;
				int i = begin;
				while (i < srcBytes.length && srcBytes[i] != 0) {
					i ++;
					len ++;
				}
			}
			if (len > 0) {
				try {
					// A decoding exception is swallowed, so the caller gets null and the record is
					// skipped.
					return new String(srcBytes, begin, len, "GBK");
				} catch (Exception e) {}
			}
		}
		return null;
	}

	/**
	 * readStringLength:从字节数组中读取一个字符串长度<br>
	 * @param srcBytes 字节数组
	 * @param begin 起始位置
	 * @return 若源数组为空或起始位置非法返回0
	 */
	private int readStringLength ( final byte[] srcBytes, int begin ) {
		if (srcBytes != null && begin >= 0) {
			int len = 0;
			int i = begin;
			while (i < srcBytes.length && srcBytes[i] != 0) {
				i ++;
				len ++;
			}
			return (len > 0) ? len : 0;
		}
		return 0;
	}
	
	/**
	 * readArea:读取地区字符串<br>
	 */
	private String readArea ( final byte[] srcBytes, int begin ) {
		if (srcBytes != null && begin >= 0) {
			int areaOffset = 0;
			// An area byte of 1 or 2 means the next 3 bytes point to the area string; an offset of
			// 0 means there is no area.
			if (srcBytes[begin] == REDIRECT_MODE_1 || srcBytes[begin] == REDIRECT_MODE_2) {
				areaOffset = (int) readLong3(srcBytes, begin + 1);
				return (areaOffset != 0) ? readString(srcBytes, areaOffset, 0) : null;
			} else {
				return readString(srcBytes, begin, 0);
			}
		}
		return null;
	}
	
	/**
	 * Manual demo that loads a local file and prints one lookup.
	 */
	public static void main ( String [ ] args ) {
		
		QQIpLoc loc = QQIpLoc.createInstance("d:\\QQWry(1).dat");
		System.out.println(loc.find("124.1.193.23"));
	}

}
