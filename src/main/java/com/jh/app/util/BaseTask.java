/*
 * Work meant for TaskRunner: subclasses put blocking code in doTask and react in success or fail.
 * Both fail overloads do nothing unless overridden.
 */
package com.jh.app.util;

import com.jh.exception.JHException;

/**
 * 后台任务：doTask 在后台线程执行，success/fail 回到主线程（由 TaskRunner 执行）
 */
public abstract class BaseTask {

	public abstract void doTask() throws JHException;

	public abstract void success();

	public void fail(String errorMessage) {
	}

	/**
	 * The default exception path passes only the message on, so an override of fail(String) sees
	 * every JHException failure.
	 */
	public void fail(JHException e) {
		fail(e.getMessage());
	}
}
