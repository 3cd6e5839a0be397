/*
 * Holds one token of a logic expression with its broad type, and derives a finer type from the
 * characters it contains.
 */
package com.cyvaza.wireless.util.logic;

import com.cyvaza.wireless.util.Tools;

public class StringSlice {
	private String    string;
	private LogicType stringType;
	private LogicType stringDetailType;
	
	protected StringSlice(String string, LogicType stringType) {
		// The detail type is derived in setStringType from the current string, so the string must
		// be set first. A later setString alone leaves the detail type unchanged.
		setString(string);
		setStringType(stringType);
	}
	
	protected String getString() {
		return string;
	}
	
	protected LogicType getStringType() {
		return stringType;
	}
	
	protected LogicType getStringDetailType() {
		return stringDetailType;
	}
	
	protected void setString(String string) {
		this.string = Tools.fixValue(string);
	}
	
	protected void setStringType(LogicType stringType) {
		this.stringType = stringType;
		this.findStringDetailType();
	}
	
	private void findStringDetailType() {
		stringDetailType = null;
		if (string != null && stringType != null) {
			// For Logic, '&' wins over '|'. For Operate, any '>' together with any '=' gives
			// greater-or-equal, so ">=" and "=>" match alike, and '<' works the same way, while
			// '=' alone gives equal. Other types copy the type itself, and no matching character
			// leaves null.
			switch (stringType) {
			case Logic:
				if (string.indexOf('&') >= 0) {
					stringDetailType = LogicType.Logic_AND;
				} else if (string.indexOf('|') >= 0) {
					stringDetailType = LogicType.Logic_OR;
				}
				break;
			case Operate:
				if (string.indexOf('>') >= 0) {
					if (string.indexOf('=') >= 0) {
						stringDetailType = LogicType.Operate_Greater_Equal;
					} else {
						stringDetailType = LogicType.Operate_Greater;
					}
				} else if (string.indexOf('<') >= 0) {
					if (string.indexOf('=') >= 0) {
						stringDetailType = LogicType.Operate_Less_Equal;
					} else {
						stringDetailType = LogicType.Operate_Less;
					}
				} else if (string.indexOf('=') >= 0) {
					stringDetailType = LogicType.Operate_Equal;
				}
				break;
			case Module:
				if (string.indexOf('(') >= 0) {
					stringDetailType = LogicType.Module_START;
				} else if (string.indexOf(')') >= 0) {
					stringDetailType = LogicType.Module_END;
				}
				break;
			default:
				stringDetailType = stringType;
			}
		}
	}
	public String toString() {
		return string;
	}
}
