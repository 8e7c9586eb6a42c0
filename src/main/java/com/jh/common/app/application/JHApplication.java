/*
 * Application start-up: it gives AppSystem its context and then registers UpdateReceiver. The two
 * static fields hold update state shared across the app.
 */
package com.jh.common.app.application;

import android.app.Application;

import com.jh.common.bean.UpdateReponse;
import com.jh.common.update.UpdateReceiver;

public class JHApplication extends Application {

	public static int UpdateFlag; // 2：强制升级
	public static UpdateReponse UpdateResponse; // 未能弹出的强制升级信息

	@Override
	public void onCreate() {
		super.onCreate();
		// This comes first, so anything that asks AppSystem for a context from here on gets this
		// one.
		AppSystem.getInstance().setContext(this);
		UpdateReceiver.newInstance().registerReceiver(this);
	}
}
