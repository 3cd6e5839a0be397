/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyvaza.wireless.util.notify;

public class NotyfyData {
}
