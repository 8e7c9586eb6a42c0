/*
 * MD5 of the UTF-8 bytes of a string.
 */
package com.jh.common.app.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Util {

	/**
	 * 字符串的 MD5，32 位小写十六进制；null 得空串
	 */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Formatting with %032x keeps leading zeros: a digest that begins with byte 0x0a
			// yields "0a…" and not "a…".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}
}
