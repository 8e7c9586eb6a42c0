/*
 * Supplies the current user id, which this code always returns as null.
 */
package com.jh.common.bean;

/**
 * 登录用户上下文的替身（stand-in）：登录不属于本模块，这里没有已登录用户
 */
public class ContextDTO {

	public static String getCurrentUserId() {
		return null;
	}
}
