/*
 * Expands @{command[args]} and ${command[args]} markers in text by calling
 * FormulaRunCommand-annotated methods on registered runner objects and splicing their string
 * results back in. Runners must be added with addFormulaRunner before use. That call stores the
 * object by class name and registers its annotated methods in a static method table. runFormula
 * scans for markers, splits the command name from its bracketed arguments and looks the method up
 * without regard to case. It then expands each argument recursively and invokes the method
 * reflectively. Failures are collected in an error buffer that getErrorMsg reads.
 */
package com.cyvaza.wireless.util.logic;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.logic.annotation.FormulaRunCommand;
import com.cyvaza.wireless.util.logic.method.MethodsInf;
import com.cyvaza.wireless.util.logic.method.MethodsList;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class RunFormula implements RecycledInterface {
	/**
	 * Static, so methods registered through any instance are visible to all instances. A command
	 * found here still fails in an instance that holds no runner of the method's class.
	 */
	private final static MethodsList	m_commandFunctions	= new MethodsList(
															FormulaRunCommand.class);
	
	/**
	 * Keyed by the runner's class name and created on first use. A second runner of the same class
	 * replaces the first.
	 */
	private Map<String, Object>		   m_subCommandRunner	= null;
	private StringBuffer			   m_errorMsg;
	public RunFormula() {}
	
	@Override
	public void recycle() {
		if (m_subCommandRunner != null) {
			m_subCommandRunner.clear();
			m_subCommandRunner = null;
		}
		if (m_errorMsg != null) {
			m_errorMsg.setLength(0);
		}
		m_errorMsg = null;
	}
	
	public String getErrorMsg() {
		return m_errorMsg == null ? null : m_errorMsg.toString();
	}
	
	/**
	 * 加入公式处理类
	 */
	public void addFormulaRunner(Object runner) {
		if (runner != null) {
			if (m_subCommandRunner == null) m_subCommandRunner = new HashMap<String, Object>();
			// MethodsList scans each class only once, so adding another object of an already seen
			// class just swaps the instance used for invocation.
			m_subCommandRunner.put(runner.getClass().getName(), runner);
			m_commandFunctions.initCommandMethods(runner);
		}
	}
	
	/**
	 * 将文本中 @{...} 或 ${...} 形式的命令替换为其执行结果
	 */
	public String runFormula(String text) {
		if (text == null || "".equals(text) || text.indexOf('@') < 0 && text.indexOf('$') < 0)
			return text;
		StringBuffer strbuf = new StringBuffer();
		int begin = 0, npos = 0, npos2 = 0;
		// begin is always the first index of text not yet copied to strbuf.
		while ((npos = findTranslateCommandKey(text, begin)) >= 0) {
			if (npos + 1 >= text.length()) {
				// 末尾的 @ 或 $ 原样保留
				break;
			}
			if (npos > begin) strbuf.append(text.substring(begin, npos));
			// A marker not followed by '{', or with no matching '}', is copied literally and
			// scanning resumes after it, so "cost $5" comes back unchanged.
			if (text.charAt(npos + 1) != '{' || (npos2 = getPeiduiKuohao(text, npos + 1, '{', '}')) < npos) {
				// 不需要转换
				strbuf.append(text.charAt(npos));
				npos2 = npos;
				begin = npos2 + 1;
				continue;
			}
			// 执行命令
			strbuf.append(translateOneCommandString(text.substring(npos + 2, npos2)));
			begin = npos2 + 1;
		}
		if (begin < text.length()) strbuf.append(text.substring(begin));
		return strbuf.toString();
	}
	
	/**
	 * 从 begin 起找最近的 @ 或 $
	 */
	private int findTranslateCommandKey(String text, int begin) {
		int[] nposs = {
		text.indexOf('@', begin), text.indexOf('$', begin) };
		return Tools.getMinUpZero(nposs);
	}
	
	private String translateOneCommandString(String text) {
		if (text != null) {
			// 分离命令和参数
			String allpar = null;
			// The condition npos > 0 requires a non-empty name before '['. Text after the matching
			// ']' is dropped, and without a matching ']' the whole text is treated as the name.
			int npos = text.indexOf('[');
			if (npos > 0) {
				int npos2 = getPeiduiKuohao(text, npos, '[', ']');
				if (npos2 > npos) {
					allpar = text.substring(npos + 1, npos2);
					text = text.substring(0, npos);
				}
			}
			text = runOneCommand(text, allpar);
		}
		return text == null ? "" : text;
	}
	
	/**
	 * 寻找配对括号，左括号为 startstr，右括号为 stopstr
	 */
	private int getPeiduiKuohao(String text, int start, char startstr, char stopstr) {
		if (text != null) {
			char c = '\0';
			int strlen = text.length();
			int peidui = 0;
			// Depth counting starts at start, so that index must hold the opening bracket. The
			// result is the index where depth returns to zero, or -1 if it never does.
			for (int i = start; i < strlen; i++) {
				c = text.charAt(i);
				if (c == startstr) {
					peidui++;
				} else if (c == stopstr) {
					peidui--;
					if (peidui == 0) {
						text = null;
						return i;
					}
				}
			}
			text = null;
		}
		return -1;
	}
	private String[] getTranParList(MethodsInf minf, String[] parlist, String allpar) {
		Class[] paramTypes = minf.getMethod().getParameterTypes();
		// Returns null for methods without parameters. Otherwise args has one slot per parameter,
		// and slots without a matching piece stay null, which is also the case for every slot when
		// allpar is null.
		int parlen = paramTypes == null ? 0 : paramTypes.length;
		if (parlen > 0) {
			String[] args = new String[parlen];
			if (allpar != null && parlist != null && parlist.length > 0) {
				int parnum = parlen;
				// Surplus pieces are folded into the last parameter. For two parameters and pieces
				// a,b,c, args becomes "a" and "b,c".
				if (parlist.length > parlen) {
					// 这里需要将多出来的参数，用逗号补回去
					parnum = parlen - 1;
				}
				int i = 0;
				for (i = 0; i < parnum && i < parlist.length; i++) {
					if (parlist[i] == null) continue;
					// Each argument is expanded recursively, so nested markers are resolved before
					// the call.
					args[i] = runFormula(parlist[i].trim());
				}
				if (parlist.length > parlen) {
					// 处理多出来的参数，最后一个参数
					StringBuffer strbuf = new StringBuffer();
					for (; i < parlist.length; i++) {
						if (parlist[i] == null) continue;
						strbuf.append(',').append(parlist[i].trim());
					}
					if (strbuf.length() > 0) args[args.length - 1] = runFormula(strbuf.toString().substring(1));
				}
			}
			return args;
		}
		return null;
	}
	
	private String runOneCommand(String cmd, String allpar) {
		if (cmd != null) {
			String res = runOneCommandDetail(m_commandFunctions, cmd, allpar);
			if (res != null) return res;
		}
		return "";
	}
	
	private String runOneCommandDetail(MethodsList mlist, String cmd, String allpar) {
		if (cmd != null) {
			cmd = Tools.trimReturnChar(cmd).trim();
			MethodsInf minf = mlist.getMethodsInf(cmd);
			if (minf != null) {
				Object obj = getSubUserObj(minf.getObjName());
				if (obj != null) {
					String[] args = getTranParList(minf, MethodsList.getParList(allpar), allpar);
					try {
						return runMethods(minf, obj, args);
					} catch (Exception e) {
						// Reflection failures, including arguments that don't fit the parameter
						// types, are logged and give null, which runOneCommand turns into "".
						logError(e, cmd, allpar, "公式运行错误");
						return null;
					}
				}
			}
		}
		// Reached both when the name is unregistered and when this instance holds no runner of the
		// method's class.
		logError(null, cmd, allpar, "无此命令定义");
		return null;
	}
	private String runMethods(MethodsInf minf, Object obj, String[] args) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		if (minf != null && obj != null) {
			Object resobj = minf.getMethod().invoke(obj, (Object[]) args);
			String res = resobj == null ? null : resobj.toString();
			// A null return from the method becomes "".
			return res == null ? "" : res;
		}
		return null;
	}
	
	private Object getSubUserObj(final String objname) {
		if (m_subCommandRunner != null && m_subCommandRunner.size() > 0) {
			return m_subCommandRunner.get(objname);
		}
		return null;
	}
	
	private void logError(Exception e, Object... msg) {
		if (msg == null && e == null) return;
		// Messages accumulate across calls until recycle, with an empty line between entries.
		if (m_errorMsg == null) m_errorMsg = new StringBuffer();
		if (m_errorMsg.length() > 0) m_errorMsg.append('\n');
		if (msg != null) m_errorMsg.append(Tools.logString(msg)).append('\n');
		if (e != null) m_errorMsg.append(Log.errorString(null, e)).append('\n');
	}
}
