/*
 * Holds one object that is saved to and loaded from a file with Java serialization. The
 * constructor and setFileName load the file at once. needSave throttles saves to one per
 * minsavetime interval, so callers test it before calling save. save serializes to memory before
 * it opens the file.
 */
package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.Log.UtilLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFile extends UtilLogger{
	private Object m_obj = null;
	private String m_filename = null;
	private long m_minsavetime = 1000 * 60;
	/**
	 * -1 makes the first needSave call succeed as long as a file name and an object are set.
	 */
	private long m_lastsavetime = -1;

	public ObjectFile(String filename,long minsavetime){
		super("ObjectFile");
		this.m_filename = filename;
		this.m_minsavetime = minsavetime;
		this.readFile();
	}
	
	public void setFileName(String filename){
		this.m_filename = filename;
		this.readFile();
	}
	
	public void setObj(Object obj){
		this.m_obj = obj;
	}
	
	public Object getObj(){
		return this.m_obj;
	}
	
	public void save(){
		this.writeToFile();
	}
	
	/**
	 * Returns true at most once per interval and records the time itself, so a true result should
	 * be followed by save.
	 */
	public boolean needSave(){
		if (this.m_filename != null && this.m_obj != null){
			if (System.currentTimeMillis() - this.m_lastsavetime > this.m_minsavetime){
				synchronized(this.m_filename){
					if (System.currentTimeMillis() - this.m_lastsavetime > this.m_minsavetime){
						this.m_lastsavetime = System.currentTimeMillis();
					}else
						return false;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A missing file or a directory leaves m_obj unchanged; read errors are logged and the elapsed
	 * milliseconds are logged anyway.
	 */
	private void readFile(){
		if (this.m_filename != null){
			File dataFile = new File(this.m_filename);
			if (dataFile.isFile()){
				long t = System.currentTimeMillis();
				try{
					FileInputStream fis = new FileInputStream(dataFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					this.m_obj = ois.readObject();
					ois.close(); 
					fis.close();
				}catch (Exception e) {
					this.log(e,"read file error: " + this.m_filename);
				}
				this.log("read|" + this.m_filename + "|" + (System.currentTimeMillis() - t)); 
			}
		}
	}
	
	private void writeToFile(){
		if (this.m_filename != null && this.m_obj != null){
			// Serializing first means a failure returns before FileOutputStream truncates the
			// existing file.
			byte[] buf = getDataByteArray();
			if (buf == null){
				return;
			}
			long t = System.currentTimeMillis();
			try{
				FileOutputStream fos = new FileOutputStream(this.m_filename);
				fos.write(buf);
				fos.close();
			}catch (Exception e) {
				this.log(e,"write file error: " + this.m_filename);
			}
			this.log("save|" + this.m_filename + "|" + (System.currentTimeMillis() - t)); 
		}
	}
	
	private byte[] getDataByteArray(){
		ByteArrayOutputStream out = null;
		try{
			out = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			try{
				// Locks on this object while serializing, so code that changes m_obj under the
				// same lock cannot alter it during the write.
				synchronized(this){
					oos.writeObject(this.m_obj);
				}
				oos.flush();
			} catch (Exception e){
				this.log(e,"write mem error: ");
				return null;
			}
			oos.close();
			out.close();
		}
		catch (Exception e) {
			this.log(e,"write mem error: ");
		}
		
		return out == null ? null : out.toByteArray();
	}
}
