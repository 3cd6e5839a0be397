/*
 * Builds and evaluates a tree from one expression's token list. setStringSliceList walks the
 * tokens once: comparison tokens collect in leaf slices, '&' and '|' become operator slices
 * between operand siblings, and '(' opens a module child, with a stack recording where to resume
 * after ')'. checkHaveNot then turns leaves made only of '!' into negation markers. result
 * recurses: leaves compare operands, and containers fold their children left to right.
 */
package com.cyvaza.wireless.util.logic;

import com.cyvaza.wireless.util.Tools;

import java.util.LinkedList;
import java.util.List;

/**
 * 逻辑原子类
 * 
 * 原子是解读逻辑的最小单位
 * 
 * 
 */
public class LogicSlice {

	/**
	 * 表达式
	 */
	private List<StringSlice> stringList;
	/**
	 * 从属逻辑原子
	 */
	private List<LogicSlice> subLogicSlice;
	/**
	 * 逻辑原子中表达式的逻辑类型
	 */
	private LogicType logicType;
	
	/**
	 * 本原子+需要+反转  
	 */
	private boolean haveNotBoolean;
	
	/**
	 * 是否是括号类（模块型括号）的原子
	 */
	private boolean isModule;

	/**
	 * Upward link used while building; addLogicSlice climbs it to find a slice that can take a
	 * child.
	 */
	private LogicSlice parent;

	protected LogicSlice() {
	}
	
	protected LogicSlice(boolean isModule) {
		this.isModule=isModule;
	}
	
	private LogicSlice(LogicType logicType) {
		this();
		this.logicType = logicType;
	}

	protected void setStringSliceList(List<StringSlice> list) {
		// The root never holds strings itself. For example, "a&b" gives the root the children
		// [leaf a, AND, leaf b].
		LogicSlice ls = addLogicSlice(new LogicSlice());
		LinkedList<LogicSlice> moduleLs=new LinkedList<LogicSlice>();
		for (StringSlice ss : list) {
			if (ls == null)
				break;
			if (ss.getStringType() == LogicType.Module) {
				// The current slice is pushed before the module is entered, so the matching ')'
				// returns exactly there. An unmatched ')' falls back to the parent instead.
				if (ss.getStringDetailType() == LogicType.Module_START) {
					moduleLs.addFirst(ls);
					ls = ls.addLogicSlice(new LogicSlice(true));
				} else if (ss.getStringDetailType() == LogicType.Module_END) {
					if (moduleLs.size()>0) {
						ls=moduleLs.removeFirst();
					} else {
						ls = ls.parent;
					}
				}
			} else if (ss.getStringType() == LogicType.Logic) {
				// An operator closes the current comparison: climb out of leaves, add the operator
				// under the nearest container, then open an empty sibling for the next operand. A
				// null from either add ends parsing.
				while (ls != null && ls.stringList != null)
					ls = ls.parent;
				if (ls == null)
					break;
				ls = ls.addLogicSlice(new LogicSlice(ss.getStringDetailType()));
				if (ls == null)
					break;
				ls = ls.parent.addLogicSlice(new LogicSlice());
			} else {
				ls = ls.addStringSlice(ss);
			}
		}
		checkHaveNot();
	}

	/**
	 * Climbs from this slice to the first slice with no strings and no operator type and appends
	 * ls to its children. Returns null if no such slice exists up to the root.
	 */
	private LogicSlice addLogicSlice(LogicSlice ls) {
		LogicSlice l = this;
		while (l != null && (l.stringList != null||l.logicType!=null))
			l = l.parent;
		if (l != null && l.stringList == null && l.logicType==null) {
			if (l.subLogicSlice == null) {
				l.subLogicSlice = new LinkedList<LogicSlice>();
			} 
			l.subLogicSlice.add(ls);
			ls.parent = l;
			return ls;
		} else {
			return null;
		}
	}

	private LogicSlice addStringSlice(StringSlice ss) {
		LogicSlice l=this;
		// A slice that has children, is an operator, or is a module can't take strings. A fresh
		// leaf is added instead, inside a module or otherwise beside this slice, and the string
		// goes there.
		if (subLogicSlice != null||logicType!=null||isModule) {
			if (!this.isModule)
				l=l.parent;
			LogicSlice lss=new LogicSlice();
			l.addLogicSlice(lss);
			l=lss;
		}
		if (l.subLogicSlice == null&&l.logicType==null) {
			if (l.stringList==null)
				l.stringList = new LinkedList<StringSlice>();
			l.stringList.add(ss);
			return l;
		} else {
			return null;
		}
	}

	protected boolean result(RunFormula runner) { 
		if (stringList != null) {
			return stringListResult(runner);
		} else if (subLogicSlice != null) {
			return logicSliceResult(runner);
		} else
			return false;
	}
	
	
	/**
	 * A leaf whose tokens are all '!' becomes a Boolean marker whose flag is the parity of its '!'
	 * characters: "!!" gives false and "!" gives true.
	 */
	private void checkHaveNot() {
		if (logicType==null) {
			if (stringList != null) {
				boolean haveNot=false;
				for (StringSlice ss: stringList) {
					if (ss.getStringType()==LogicType.Boolean) {
						for (int j=0;j<ss.getString().length();j++) {
							haveNot=!haveNot;
						}
					} else {
						return;
					}
				}
				logicType=LogicType.Boolean;
				stringList=null;
				this.haveNotBoolean=haveNot;
			} else if (subLogicSlice != null) {
				for (LogicSlice ls : subLogicSlice) {
					ls.checkHaveNot();
				}				
			}
		}
	}

	/**
	 * Folds children left to right with no precedence, so "a|b&c" means (a|b)&c. Every operand is
	 * evaluated without short-circuit, so the runner sees each one. A Boolean marker negates only
	 * the next operand. After the first operand, an operand with no operator before it is skipped.
	 */
	private boolean logicSliceResult(RunFormula runner) {
		if (subLogicSlice == null)
			return false;
		Boolean res=null;
		boolean localRes=false;
		LogicType lastLogicType=null;
		boolean lastLogicBoolean=false;
		LogicSlice ls=null;
		for (int i=0;i<subLogicSlice.size();i++) {
			ls=subLogicSlice.get(i);
			if (ls.logicType != null) {
				if (ls.logicType==LogicType.Boolean) {
					lastLogicBoolean=ls.haveNotBoolean;
				} else {
					lastLogicType=ls.logicType;
				}
			} else {
				if (res==null) {
					localRes=ls.result(runner);
					if (lastLogicBoolean) 
						localRes=!localRes;
					res=localRes;
					lastLogicType=null;lastLogicBoolean=false;
				} else {
					if (lastLogicType != null) {
						switch (lastLogicType) {
						case Logic_AND:
							localRes=ls.result(runner);
							if (lastLogicBoolean) 
								localRes=!localRes;
							res=(res&localRes);
							break;
						case Logic_OR:
							localRes=ls.result(runner);
							if (lastLogicBoolean) 
								localRes=!localRes;
							res=(res|localRes);
							break;
						}
						lastLogicType=null;lastLogicBoolean=false;
					}
				}
			}
		}
		if (res!=null)
			return res;
		else
			return false;
	}

	private boolean stringListResult(RunFormula runner) {
		if (stringList == null)
			return false;
		// Position i is 0 for the left operand, 1 for the operator and 2 for the right operand,
		// and '!' toggles haveNot at the current position. So in "a!=b" the '!' sets haveNot[1],
		// which negates whatever the '=' comparison returns.
		boolean[] haveNot = new boolean[3];
		LogicType operate = null;
		int i = 0;
		String[] res = new String[2];
		for (StringSlice ss : stringList) {
			if (i >= 3)
				break;
			switch (ss.getStringType()) {
			case Normal:
				if (i == 0) {
					res[0] = runner==null?ss.getString():runner.runFormula(ss.getString());
				} else if (i == 2) {
					res[1] = runner==null?ss.getString():runner.runFormula(ss.getString());
				}
				i++;
				break;
			case Operate:
				if (i < 2) {
					operate = ss.getStringDetailType();
					i++;
				}
				break;
			case Boolean:
				if (ss.getStringType() == LogicType.Boolean) {
					for (int j=0;j<ss.getString().length();j++) {
						haveNot[i]=!haveNot[i];
					}
				}
				break;
			}
		}
		// Two true/false strings compare as Boolean values. Two numeric strings compare as Long
		// when both are integral and as Double otherwise, so "10" and "9" compare as 10 and 9, not
		// as text. Anything else compares as strings, with "null" in any case becoming null.
		Comparable[] o = new Comparable[2];
		if (res[0] != null && res[1] != null) {
			if (isBooleanString(res[0])&&isBooleanString(res[1])) {
				o[0] = Tools.toBoolean(res[0], false);
				if (haveNot[0])
					o[0] = !(Boolean) o[0];
				o[1] = Tools.toBoolean(res[1], false);
				if (haveNot[2])
					o[1] = !(Boolean) o[1];
			} else if (isDoubleString(res[0])&&isDoubleString(res[1])) {
				if (isLongString(res[0])&&isLongString(res[1])) {					
					o[0] = Tools.toLong(res[0], 0L);
					o[1] = Tools.toLong(res[1], 0L);					
				} else {
					o[0] = Tools.toDouble(res[0], 0.0);
					o[1] = Tools.toDouble(res[1], 0.0);	
				}
			} else {
				o[0] = isNull(res[0])?null:res[0];
				o[1] = isNull(res[1])?null:res[1];
			}
		} else {
			o[0] = isNull(res[0])?null:res[0];
			o[1] = isNull(res[1])?null:res[1];
		}
		// Null sorts below any value: value against null is true for >, and null against null is
		// true for =, >= and <=.
		if (operate != null) {
			boolean ores = false;
			switch (operate) {
			case Operate_Equal:
				if (o[0] != null && o[1] != null)
					ores = o[0].equals(o[1]);
				else if (o[0] == null && o[1] == null)
					ores = true;
				break;
			case Operate_Greater:
				if (o[0] != null && o[1] != null)
					ores = (o[0].compareTo(o[1]) > 0);
				else if (o[0] != null && o[1] == null)
					ores = true;
				break;
			case Operate_Less:
				if (o[0] != null && o[1] != null)
					ores = (o[0].compareTo(o[1]) < 0);
				else if (o[0] == null && o[1] != null)
					ores = true;
				break;
			case Operate_Greater_Equal:
				if (o[0] != null && o[1] != null)
					ores = (o[0].compareTo(o[1]) >= 0);
				else if (o[0] == null && o[1] == null)
					ores = true;
				else if (o[0] != null && o[1] == null)
					ores = true;
				break;
			case Operate_Less_Equal:
				if (o[0] != null && o[1] != null)
					ores = (o[0].compareTo(o[1]) <= 0);
				else if (o[0] == null && o[1] == null)
					ores = true;
				else if (o[0] == null && o[1] != null)
					ores = true;
				break;
			}
			if (haveNot[1])
				ores = !ores;
			return ores;
		} else {
			// With no operator, the left operand alone decides through Tools.toBoolean, flipped by
			// an odd number of '!'.
			return haveNot[0] ^ Tools.toBoolean(o[0]);
		}
	}
	
	private boolean isNull(String s) {
		if (s==null||s.equalsIgnoreCase("null")) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isBooleanString(String str) {
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Accepts an optional minus followed by digits only, so "+5" and "1e3" fail.
	 */
	private boolean isLongString(String str) {
		if (str!=null&&str.matches("^(-?\\d+)$")) {
			return true;
		} else {
			return false;
		}		
	}
	
	private boolean isDoubleString(String str) {
		if (str!=null&&str.matches("^(-?\\d+)(\\.\\d+)?$")) {
			return true;
		} else {
			return false;
		}		
	}
}
