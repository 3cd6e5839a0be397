/*
 * Mutable holder for the parts of a JVM class file in format order: header, constant pool, access
 * flags, class indexes, interfaces, fields, methods and attributes. Each count and its array are
 * separate properties set independently, so nothing here keeps a count equal to its array's
 * length. Unsigned u2 and u4 items are kept in Java ints, and raw entry data in short arrays.
 */
package com.cyvaza.wireless.util.jar.ClassFile.define;

/**
 * ClassFile定义类
 *
 * 
 */
public class ClassFile {

	//u4
	private int magic;
	//u2
	private int minor_version;
	//u2
	private int major_version;
	
	//u2
	private int constant_pool_count;
	//cp_info[cin.constant_pool_count -1];
	private cp_info[] constant_pool;
	
	//u2
	private int access_flags;
	
	//u2
	private int this_class;
	//u2
	private int super_class;
	
	//u2
	private int interfaces_count;
	//u2
	private int[] interfaces;	//[interfaces_count]
	
	//u2
	private int fields_count;
	//field_info	[fields_count]
	private field_info[] fields;	
	
	//u2
	private int methods_count;
	//method_info 	[methods_count]
	private method_info[] methods;
	
	//u2
	private int attributes_count;
	//attribute_info	[attributes_count]
	private attribute_info[] attributes;
	
	
	/**
	 * Constant pool entry holding a tag plus raw info. As a non-static inner class it needs an
	 * enclosing ClassFile to create, e.g. file.new cp_info(). Its fields are package-private, so
	 * only code in this package can fill them.
	 */
	public class cp_info{
		short tag;
		short[] info;
	}
	
	/**
	 * Field entry with access flags, name and descriptor indexes, and its own attributes.
	 */
	public class field_info{
		int access_flags;
		int name_index;
		int descriptor_index;
		int attributes_count;
		attribute_info[] attributes;
	}
	
	/**
	 * Method entry with the same layout as field_info but a separate type, so field and method
	 * arrays cannot be mixed.
	 */
	public class method_info{
		int access_flags;
		int name_index;
		int descriptor_index;
		int attributes_count;
		attribute_info[] attributes;
	}
	
	/**
	 * Attribute entry shared by the class, its fields and its methods; nothing checks that info's
	 * length matches attribute_length.
	 */
	public class attribute_info{
		int attribute_name_index;
		int attribute_length;
		short[] info;	//attribute_length
	}

	//getter
	
	public int getMagic() {
		// Magic is a u4 kept in a signed int, so the standard 0xCAFEBABE taken as a 32-bit pattern
		// appears here as a negative number.
		return magic;
	}

	public int getMinor_version() {
		return minor_version;
	}

	public int getMajor_version() {
		return major_version;
	}

	public int getConstant_pool_count() {
		return constant_pool_count;
	}

	/**
	 * Returns the stored array itself, so writes through it change this ClassFile.
	 */
	public cp_info[] getConstant_pool() {
		return constant_pool;
	}

	public int getAccess_flags() {
		return access_flags;
	}

	public int getThis_class() {
		return this_class;
	}

	public int getSuper_class() {
		return super_class;
	}

	public int getInterfaces_count() {
		return interfaces_count;
	}

	public int[] getInterfaces() {
		return interfaces;
	}

	public int getFields_count() {
		return fields_count;
	}

	public field_info[] getFields() {
		return fields;
	}

	public int getMethods_count() {
		return methods_count;
	}

	public method_info[] getMethods() {
		return methods;
	}

	public int getAttributes_count() {
		return attributes_count;
	}

	public attribute_info[] getAttributes() {
		return attributes;
	}
	
	//setter	

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public void setMinor_version(int minor_version) {
		this.minor_version = minor_version;
	}

	public void setMajor_version(int major_version) {
		this.major_version = major_version;
	}

	public void setConstant_pool_count(int constant_pool_count) {
		this.constant_pool_count = constant_pool_count;
	}

	public void setConstant_pool(cp_info[] constant_pool) {
		this.constant_pool = constant_pool;
	}

	public void setAccess_flags(int access_flags) {
		this.access_flags = access_flags;
	}

	public void setThis_class(int this_class) {
		this.this_class = this_class;
	}

	public void setSuper_class(int super_class) {
		this.super_class = super_class;
	}

	public void setInterfaces_count(int interfaces_count) {
		this.interfaces_count = interfaces_count;
	}

	public void setInterfaces(int[] interfaces) {
		this.interfaces = interfaces;
	}

	public void setFields_count(int fields_count) {
		this.fields_count = fields_count;
	}

	public void setFields(field_info[] fields) {
		this.fields = fields;
	}

	public void setMethods_count(int methods_count) {
		this.methods_count = methods_count;
	}

	public void setMethods(method_info[] methods) {
		this.methods = methods;
	}

	public void setAttributes_count(int attributes_count) {
		this.attributes_count = attributes_count;
	}

	public void setAttributes(attribute_info[] attributes) {
		this.attributes = attributes;
	}
}
