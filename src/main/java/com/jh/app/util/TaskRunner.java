/*
 * Runs a BaseTask's doTask off the main thread, then posts success or fail back to the main
 * thread.
 */
package com.jh.app.util;

import android.os.Handler;
import android.os.Looper;

import com.jh.exception.JHException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务执行器：后台执行 doTask，再在主线程回调 success 或 fail
 */
public class TaskRunner {

	/**
	 * One worker thread shared by all callers, so tasks run one at a time in the order they are
	 * submitted.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void execute(final BaseTask task) {
		// Bound to the main looper, so the callbacks reach the UI thread whichever thread called
		// execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.doTask();
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.success();
						}
					});
				} catch (final JHException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.fail(e);
						}
					});
				}
			}
		});
	}
}
