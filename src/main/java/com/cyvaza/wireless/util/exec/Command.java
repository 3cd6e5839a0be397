/*
 * Runs external processes and returns what they write to standard output. The array-based
 * commandByteArray does the work. It starts the process, feeds optional stdin bytes from a helper
 * thread, drains stderr on another thread and reads stdout on the caller's thread, then closes and
 * destroys the process. The string overloads split a command on "|" into stages and tokenize each
 * stage with toCommandArray. Each stage's output is passed as the next stage's input, and
 * commandString and commandStringArray decode the final bytes. Processes in flight are recorded in
 * a per-thread set, so a thread can see what it has started.
 */
package com.cyvaza.wireless.util.exec;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.springframework.core.NamedThreadLocal;

/**
 * 用来执行系统命令的类，执行命令都可以使用
 * commandXXX(字符串命令,返回的编码字符集,错误信息记录StringBuffer)函数执行系统命令
 */
public class Command {

	/**
	 * Per-thread set of processes started by commandByteArray on that thread and not yet removed;
	 * getThreadRunningProcess creates it lazily.
	 */
	private static final ThreadLocal<Set<Process>> commandBound=new NamedThreadLocal<Set<Process>>(Command.class.getName()+"-bound-info");
	private Command(){}
	
	private static void addThreadBound(Process p){
		if(p!=null)getThreadRunningProcess().add(p);
	}
private static void removeThreadBound(Process p){
	if(p!=null){
		Set<Process> l=commandBound.get();
		if(l!=null){
			l.remove(p);
		}
	}
	}
/**
 * Only drops the calling thread's set; the processes themselves are not signalled, and the next
 * call creates a fresh empty set.
 */
public static void killThreadBound(){
	commandBound.remove();
	
}
	public static Set<Process> getThreadRunningProcess(){
		Set<Process> l=commandBound.get();
		if(l==null){
			l=new HashSet<Process>();
			commandBound.set(l);
		}
		return l;
	}
	
	
	public static boolean runCmd(String cmd) {
		return runCmd(cmd, null);
	}

	/**
	 * Returns true as soon as the process launches, without waiting for it or reading its output.
	 * Runtime.exec(String) splits on whitespace, so quotes are not honoured. A launch failure
	 * appends to errormsg when non-null and returns false.
	 */
	public static boolean runCmd(String cmd, StringBuffer errormsg) {
		try {
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (IOException e) {
			if (errormsg != null)
				errormsg.append(Log.errorString("runCmd error:", e));
		} catch (Exception e) {
			if (errormsg != null)
				errormsg.append(Log.errorString("runCmd error:", e));
		}
		return false;
	}

	public static void  commandByteArray(String[] cmd,byte[] inputbyte, String[] envp, File dir,
			StringBuffer errormsg,OutputStream out) {
		// Returns without running anything when there is no sink or no program name in cmd[0].
		if(out==null)return;
		
		if (cmd == null || cmd.length <= 0 || cmd[0] == null || "".equals(cmd[0]))
			return ;
		Process p = null;
		try {
			try {
				// A null envp inherits the environment and a null dir the working directory, as
				// Runtime.exec defines.
				p = Runtime.getRuntime().exec(cmd, envp, dir);
				addThreadBound(p);
			} catch (IOException e) {
				if (errormsg != null)
					errormsg.append(Log.errorString("runCmd error:", e));
			}

			if (p != null) {
				// 输入和错误输出各用一个线程, 以免子进程写满管道而互相等待
				Thread writer = null;
				// Stdin is written on its own thread and then closed so the child sees end of
				// input; with inputbyte null the child's stdin stays open until cleanup below.
				if(inputbyte!=null) {
					OutputStream ioout=p.getOutputStream();
					if(ioout!=null){
						writer = new Thread(() -> {
						try {
							ioout.write(inputbyte);
							ioout.close();
						} catch (IOException e) {
						if (errormsg != null)
							errormsg.append(Log.errorString("runCmd error:", e));
						}
						});
						writer.start();
					}
				}
				
				InputStream eioin = p.getErrorStream();
				InputStream ioin = p.getInputStream();
				// Draining stderr concurrently keeps the child from blocking on a full stderr pipe
				// while stdout is read here.
				FutureTask<byte[]> errread = new FutureTask<byte[]>(() -> Tools.inputStreamToByteArray(eioin, -1, false));
				new Thread(errread).start();
			
				try{
					byte[] buf=new byte[2048];
					int len=0;
					// Loops until read returns -1, that is until the child closes its stdout.
					while((len=ioin.read(buf))>=0){
						if(len>0){
							out.write(buf,0,len);
						}
					}
					ioin.close();
					// Joining the writer here lets any input-write error reach errormsg before
					// stderr is appended.
					if (writer != null) writer.join();
				}catch(Exception e){
					if (errormsg != null)
						errormsg.append(Log.errorString("runCmd error:", e));
					
				}
				
				
				try {
					// Stderr is awaited and appended after a newline only when the caller passed
					// errormsg; its bytes are decoded with the platform charset.
					if (errormsg != null) {
						try {
							byte[] bb = errread.get();
							if (bb != null && bb.length > 0) {
								errormsg.append('\n').append(new String(bb));
							}
							eioin.close();
						} catch (Exception e) {
							if (errormsg != null)
								errormsg.append(Log.errorString("runCmd error:", e));
						}
					}
				} catch (Exception e) {

				}
				
				try{
					ioin.close();
				}catch(Exception e){
					
				}
				try{
					eioin.close();
				}catch(Exception e){
					
				}
				
				// Unregistering happens only when a process was started, since nothing was
				// registered otherwise.
				removeThreadBound(p);
			}

			if (p != null) {
				try {
					p.getInputStream().close();
				} catch (Exception e) {
				}
				try {
					p.getOutputStream().close();
				} catch (Exception e) {
				}
				try {
					p.getErrorStream().close();
				} catch (Exception e) {
				}
				try {
					// Destroy runs even after stdout has closed normally, so a child that is still
					// running at that point is terminated.
					p.destroy();
				} catch (Exception e) {
				}

			}
		} catch (Exception e) {
			if (errormsg != null)
				errormsg.append(Log.errorString("runCmd error:", e));
		}

	}
	/**
	 * Buffers all stdout in memory and returns an empty array, not null, when the command cannot
	 * run.
	 */
	public static byte[] commandByteArray(String[] cmd,byte[] inputbyte, String[] envp, File dir,
			StringBuffer errormsg) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		commandByteArray(cmd,inputbyte,envp,dir,errormsg,out);
		try{out.close();}catch(Exception e){}
		return out.toByteArray();
	}

public static byte[] commandByteArray(String[] cmd,byte[] inputbyte, StringBuffer errormsg) {
	return commandByteArray(cmd, inputbyte,null, null, errormsg);
}
/**
 * Tokenizes one stage. Spaces outside double quotes separate arguments, quote marks are dropped,
 * and \" becomes a literal quote. For example, echo "a b" c gives [echo, a b, c], and runs of
 * spaces produce no empty tokens. Returns null for null or empty input.
 */
private static String[] toCommandArray(String cmd){
	String[] strlist=null;
	if(cmd==null||"".equals(cmd)){
		return strlist;
	}
	
	
	ArrayList<String> list=new ArrayList<String>();
	
	StringBuffer strbuf=new StringBuffer();
	char c='\0';
	char lc='\0';
	boolean haveyin=false;
	
	for(int i=0;i<cmd.length();i++){
		c=cmd.charAt(i);
		if(c=='"'){		
			// The backslash was already appended on the previous character, so it is deleted
			// before the quote is added.
			if(lc=='\\'){
				strbuf.deleteCharAt(strbuf.length()-1);
				strbuf.append(c);	
			}else{
				haveyin=!haveyin;		
			}
		}else{
			if(c==' ' && haveyin==false){
				if (lc != ' ') list.add(strbuf.toString());
				strbuf=new StringBuffer();
			}else{
				strbuf.append(c);
			}
		}
		lc=c;
	}
	if(strbuf.length()>0)
	list.add(strbuf.toString());
	
	strlist=new String[list.size()];
	list.toArray(strlist);
	return strlist;
}

/**
 * 
 * 执行命令, 由 cmd 的 | 来划分 ,类似linux管道的作用,不支持\\|
 */
public static byte[] commandByteArray(String cmd) {
	return commandByteArray(cmd,null);
	
}
public static byte[] commandByteArray(String cmd,StringBuffer errormsg) {
	if(cmd==null||"".equals(cmd)){
		return null;
	}

	// Splits on every "|", including one inside quotes.
	String[] strlist=cmd.split("\\|");
	if(strlist==null||strlist.length <=0){
		return null;
	}
	byte[] data=null;
	for(int i=0;i<strlist.length;i++){
		if(strlist[i]!=null&&!"".equals(strlist[i])){
			// Each non-empty stage gets the previous stage's output as stdin; the first gets none.
			// For "ls | sort", ls's output is fed to sort and sort's output is returned. Empty
			// stages are skipped, so data passes through them unchanged.
			data=commandByteArray(toCommandArray(strlist[i].trim()),data,errormsg);
		}
	}
	
	return data;
	
}
public static String commandString(String cmd) {
	return commandString(cmd, "GBK",null);
}
public static String commandString(String cmd,String encode) {
	return commandString(cmd, encode,null);
}
/**
 * Decodes with encode, or with the platform charset when encode is null. An unknown charset name,
 * or a command that yields null, gives "".
 */
public static String commandString(String cmd,String encode,StringBuffer errormsg) {
	byte[] data=commandByteArray(cmd,errormsg);
	if(data!=null){	
		if(encode==null)return new String(data);
		try{
			return new String(data,encode);
		}catch(UnsupportedEncodingException e){}
			
	}
	return "";
	
}
public static String[] commandStringArray(String cmd,String encode) {
	return commandStringArray(cmd, encode, null);
	
}
public static String[] commandStringArray(String cmd,String encode,StringBuffer errormsg) {
	String str=commandString(cmd,encode,errormsg);

	str=Tools.removeAll(str,"\r");
	// Carriage returns are removed before splitting on newline, so CRLF and LF output give the
	// same lines.
	return str!=null?str.split("\\\n"):null; 

}

	
}
