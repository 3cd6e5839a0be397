/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyvaza.wireless.util.sms;

public class Sms {
}
