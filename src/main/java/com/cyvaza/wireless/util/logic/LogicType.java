/*
 * Coarse token kinds, then the operator and parenthesis detail types.
 */
package com.cyvaza.wireless.util.logic;

public enum LogicType {
	Normal,Boolean,Logic,Operate,Module,
	Logic_AND,Logic_OR,
	Operate_Equal,Operate_Greater,Operate_Less,Operate_Greater_Equal,Operate_Less_Equal,
	Module_START,Module_END,
	
}
