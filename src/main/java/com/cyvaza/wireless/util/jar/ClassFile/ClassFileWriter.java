/*
 * Declares only a public no-argument constructor; it holds no state.
 */
package com.cyvaza.wireless.util.jar.ClassFile;

/**
 * ClassFile写出类
 * 
 * 
 */
public class ClassFileWriter {

	public ClassFileWriter() {
		
	}
	
}
