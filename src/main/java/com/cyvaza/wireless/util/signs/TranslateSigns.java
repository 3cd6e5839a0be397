/*
 * Parses a colon-separated signal string, optionally led by a one-character function marker, into
 * an ordered list of text fields, and rebuilds such a string. tran clears, then refills, the
 * shared list and the function character. The getters read them, while setFunction, addString and
 * addNumber add to them for toSigns to join. Numeric fields travel in base 62 through
 * NumberConverter.
 */
package com.cyvaza.wireless.util.signs;

import com.cyvaza.wireless.util.number.NumberConverter;

import java.util.LinkedList;
import java.util.List;

/**
 * 有几个字段的串之间用冒号:隔开串中字段如果为空，返回的字段值将为null的。
 * ----本类库提供将这部分数据解析成长数据和字符串数据，并可以重新组包为一条串返回。
 * */
public class TranslateSigns {
	
	/**
	 * Fields in order; an entry is never null, since null becomes an empty string.
	 */
	private List m_list = new LinkedList();

	private char m_function;
	
	private String subSigns;

	/**
	 * 初使化一个信令解析包（不带功能标识）
	 * */
	public TranslateSigns(String signs) {
		tran(signs, false);
	}

	/**
	 * 清除本类中的数据成员
	 * */
	protected void clean() {
		m_list.clear();
		m_function = 0;
		subSigns = null;
	}

	/**
	 * 解析信令gt:xxxx:aaa:... 或者解析信令:dddd:aaa:... 或更新本类中的数据
	 * @param signs 信令
	 * @param havefunction 是否有功能字符，true有功能字符，false不带功能字符
	 * */
	public void tran(String signs, boolean havefunction) {
		clean();
		// Null or one-character input leaves the object empty, so a lone function marker yields no
		// fields.
		if (signs == null || signs.length() <= 1) {
			return;
		}
		if (havefunction) {
			m_function = signs.charAt(0);
			subSigns = signs.substring(1);
		} else {
			subSigns = signs;
		}
		// String.split drops trailing empty fields, so "a::b::" gives three fields: a, empty, b.
		String[] slist = subSigns.split("\\:");
		if (slist == null || slist.length <= 0) {
			return;
		}
		for (int i = 0; i < slist.length; i++) {
			m_list.add(slist[i]==null ? "" : slist[i]);
		}
	}

	/**
	 * 获取字符串类型的字段值
	 * */
	public String getString(int index) {
		if (index >= 0 && index < m_list.size()) {
			return (String)m_list.get(index);
		}
		return null;
	}

	/**
	 * 获取62进制的整数类型的字段值
	 * */
	public long getNumber(int index) {
		return NumberConverter.n62ToDec(getString(index));
	}

	/**
	 * 获取62进制的整数类型的字段值
	 * */
	public String getNumberString(int index) {
		return String.valueOf(getNumber(index));
	}

	/**
	 * 判断解析出的功能字符是否等于指定的字符
	 * */
	public boolean isFunction(char c) {
		if (m_function == c) {
			return true;
		}
		return false;
	}

	/**
	 * 设置功能字符，在组包的时候需要。
	 * */
	public void setFunction(char c) {
		m_function = c;
	}

	/**
	 * 将字符串类型的字段添加到组包类中，在组包类的时候需要。
	 * */
	public void addString(String str) {
		if (str == null)
			str = "";
		m_list.add(str);
	}

	/**
	 * 将整型类型的字段转换为62进制字段添加到组包类中的，在组包该类的时候需要。
	 * */
	public void addNumber(long number) {
		addString(NumberConverter.decToN62(number));
	}

	/**
	 * 将字符串型的十进制数值转换为62进制字段添加到组包类中的，在组包该类的时候需要。
	 * */
	public void addNumber(String number) {
		addString(NumberConverter.decToN62(number));
	}

	/**
	 * 返回带功能字符的字符串存在可以传入参数过滤掉功能字符
	 * 返回功能字符和字段间用冒号:分隔的字符串，在组包该类的时候需要。
	 * */
	public String toSigns(boolean needFunction) {
		StringBuffer strbuf = new StringBuffer();
		if (needFunction) {
		  // The marker goes first with no colon, matching what tran(signs, true) expects.
		  strbuf.append(m_function);
		}
		for (int i = 0; i < m_list.size(); i++) {
			if (i > 0) {
			  strbuf.append(':');
			}
			strbuf.append((String)m_list.get(i));
		}
		return strbuf.toString();
	}
}
