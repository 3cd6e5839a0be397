/*
 * Turns an input stream into a ClassFile; read returns a new ClassFile with every field at its
 * default and never reads the stream.
 */
package com.cyvaza.wireless.util.jar.ClassFile;

import com.cyvaza.wireless.util.jar.ClassFile.define.ClassFile;

import java.io.InputStream;

/**
 * ClassFile读取类
 * 
 * 
 */
public class ClassFileReader {

	
	public ClassFileReader() {
		
	}
	
	public ClassFile read(InputStream in) {
		ClassFile f = new ClassFile();
		return f;
	}
}
