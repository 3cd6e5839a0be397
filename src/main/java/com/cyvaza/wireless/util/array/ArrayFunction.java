/*
 * Reverses arrays in place for each primitive type and for Object[], and checks that an array's
 * leading elements are present.
 */
package com.cyvaza.wireless.util.array;

/**
 * 数组操作的简单实现函数
 */
public class ArrayFunction {

	/**
	 * Swaps from both ends toward the middle, so [1,2,3,4,5] swaps positions 0 and 4, then 1 and
	 * 3, and stops at i = l = 2, leaving the middle alone. An empty array starts with l = -1 and
	 * makes no swaps, and a null array throws at array.length. The other overloads follow the same
	 * steps.
	 */
	public static void reverse(boolean[] array) {
		boolean h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(byte[] array) {
		byte h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(char[] array) {
		char h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(double[] array) {
		double h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(float[] array) {
		float h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(int[] array) {
		int h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(long[] array) {
		long h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	/**
	 * Only the references are swapped; the objects themselves are not changed.
	 */
	public static void reverse(Object[] array) {
		Object h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	public static void reverse(short[] array) {
		short h;
		for (int i = 0, l = array.length - 1; i < l; i++, l--) {
			h = array[i];
			array[i] = array[l];
			array[l] = h;
		}
	}

	/**
	 * True only when strlist is non-null, has at least minlen elements and none of its first
	 * minlen elements is null. For example, {"a", null} passes with minlen 1 but fails with 2, and
	 * a minlen of zero or less passes any non-null array.
	 */
	public static boolean arrayIsNotNull(Object[] strlist, int minlen) {
		if (strlist == null || strlist.length < minlen) {
			return false;
		}

		for (int i = 0; i < minlen; i++) {
			if (strlist[i] == null) {
				return false;
			}
		}
		return true;
	}
}
