/*
 * A single process-wide holder of the application context for code that has none. setContext must
 * run first: before that, getContext returns null and the other getters throw.
 */
package com.jh.common.app.application;

import android.content.Context;

import com.jh.common.test.R;

public class AppSystem {

	private static AppSystem instance = new AppSystem();
	private Context context;

	public static AppSystem getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getAppId() {
		return context.getString(R.string.app_id);
	}

	public String getPackageName() {
		return context.getPackageName();
	}
}
