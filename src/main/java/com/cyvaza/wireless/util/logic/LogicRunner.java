/*
 * Evaluates a boolean expression string. compute gets a parsed LogicSlice tree for the string and
 * asks it for a result, handing operand text to a RunFormula. getLogic splits the string into
 * typed StringSlice tokens by character class and gives the list to LogicSlice to build the tree.
 * Trees go into a static cache keyed by the exact expression text, so later calls with the same
 * text reuse one tree while the cache holds it.
 */
package com.cyvaza.wireless.util.logic;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;

import java.util.LinkedList;
import java.util.List;

/**
 * 逻辑判定类
 * 
 * 本类用于判定字符组成的逻辑是否成立
 * 
 * 
 * 特殊符号
 * 1.逻辑符号
 *    	逻辑与:   & 逻辑或:    |
 * 2.比较符号
 * 		相等:    = 大于:   > 小于:   <
 * 3.模组符号
 *   	开始:   ( 结束:  )
 * 4.函数符号（函数中的内容不做逻辑判定，以字符串形式保存，由使用者通过RunFormula接口进行内部数据具体的运算和查找）
 * 	    开始:   { 结束:  }
 * 5.反选符号
 * 	    反选:   !
 * 
 * 
 * 使用范例 
 * LogicRunner.compute("{num}>=30&{gender}=0&({age}>=18|({age}=16&{live}=1))", runner)
 * LogicRunner.compute("1>=1&true=true&(2>=18|(1=1&2=1))", runner)
 * 
 * 
 */
public class LogicRunner {
	
	
	/**
	 * 特殊符号-反选
	 */
	private static final char[] Special_Char_Boolean=new char[]{'!'};
	
	/**
	 * 特殊符号-逻辑
	 */
	private static final char[] Special_Char_Logic=new char[]{'&','|'};
	
	/**
	 * 特殊符号-比较
	 */
	private static final char[] Special_Char_Operate=new char[]{'>','<','='};
	
	/**
	 * 特殊符号-模组
	 */
	private static final char[] Special_Char_Module=new char[]{'(',')'};
	
	/**
	 * 特殊符号-函数
	 */
	private static final char[] Special_Char_Function=new char[]{'{','}'};
	
	/**
	 * 原子缓存
	 */
	private static final CacheMap<String, LogicSlice> cache= new CacheMap<String, LogicSlice>(-1,60000L);

	
	/**
	 * 空字符串的原子
	 */
	private static final LogicSlice nullLogicSlice=new LogicSlice();

	public static boolean compute(String str,RunFormula runner) {
		return getLogicCache(str).result(runner);
	}
	
	private static LogicSlice getLogicCache(String str) {
		if (Tools.stringIsNotNull(str)) {
			LogicSlice ls= cache.get(str);
			if (ls==null) {
				// 按表达式加锁，同一表达式只解析一次
				synchronized ((LogicRunner.class.getName()+"|"+str).intern()) {
					ls= cache.get(str);
					if (ls==null) {
						ls= getLogic(str);
						cache.put(str, ls);
					}					
				}
			}
			return ls;
		}
		// The shared empty slice has no strings and no children, so its result is always false.
		return nullLogicSlice;
	}
	
	/**
	 * 获取字符串对应原子
	 * @param str
	 * @return
	 */
	public static LogicSlice getLogic(String str) {
		if (Tools.stringIsNotNull(str)) {			
			StringBuffer strbuf=new StringBuffer();
			LogicType charType; 
			LogicType oldCharType=LogicType.Normal;
			int functionTypeDeep=0;

			List<StringSlice> sl=new LinkedList<StringSlice>();
			// Each character gets a type, and a run of characters with the same type becomes one
			// token: "{age}>=18" gives Normal "{age}", Operate ">=", Normal "18".
			for (char c : str.toCharArray()) {
				// Braces are typed Normal and stay in the token text. While the depth is above
				// zero, every character is Normal, so operators inside {...} reach the runner
				// untouched. A stray '}' is clamped back to depth 0.
				if (isSpecialChar(c,Special_Char_Function)) {
					charType=LogicType.Normal;
					if (c=='{') {
						functionTypeDeep++;
					} else {
						functionTypeDeep--;
					}
					if (functionTypeDeep<0)
						functionTypeDeep=0;
				} else {
					if (functionTypeDeep==0) {
						if (isSpecialChar(c,Special_Char_Logic)) {
							charType=LogicType.Logic;
						} else if (isSpecialChar(c,Special_Char_Operate)) {
							charType=LogicType.Operate;
						} else if (isSpecialChar(c,Special_Char_Module)) {
							charType=LogicType.Module;
						} else if (isSpecialChar(c,Special_Char_Boolean)) {
							charType=LogicType.Boolean;
						} else {
							charType=LogicType.Normal;
						}						
					} else {
						charType=LogicType.Normal;
					}
				}
				// A type change closes the pending token. Parentheses also close it on every
				// character, so "((" yields two Module tokens rather than one.
				if (oldCharType != charType
						|| charType == LogicType.Module) {
					if (strbuf.length() > 0) {
						addStringSlice(sl,strbuf.toString(), oldCharType);
						strbuf.setLength(0);
					}
					oldCharType = charType;
				}
				strbuf.append(c);
			}
			addStringSlice(sl,strbuf.toString(), oldCharType); 
			LogicSlice logic=new LogicSlice();
			logic.setStringSliceList(sl);
			return logic;
		}
		return nullLogicSlice;
	}
	
	
	/**
	 * Trims the text and drops it when only whitespace remains or when StringSlice gives it no
	 * detail type.
	 */
	private static void addStringSlice(List<StringSlice> sl,String str,LogicType type) {
		if (str!=null&&str.length()>0) {
			str= str.trim();
			if (str.length()>0) {
				StringSlice ss=new StringSlice(str,type); 
				if (ss.getStringDetailType()!=null)
					sl.add(ss);
			}
		}
	}
	
	private static boolean isSpecialChar(char c,char[] specialChar) {
		for (char cc : specialChar) {
			if (c==cc) return true;
		}
		return false;
	}
	
	
	public static void main(String[] args) {
		System.out.println(compute("(true|(true))&false",null));
	}



}
