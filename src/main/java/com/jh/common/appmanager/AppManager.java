/*
 * A singleton that records the app's validity through AppValidSetting, using AppSystem's context,
 * and ends the process when the app is invalidated.
 */
package com.jh.common.appmanager;

import android.content.Context;
import android.os.Process;

import com.jh.common.app.application.AppSystem;
import com.jh.common.update.AppValidSetting;

public class AppManager {

	private static AppManager instance = new AppManager();

	public static AppManager getInstance() {
		return instance;
	}

	/**
	 * 应用无效：记下状态并退出
	 */
	public void invalid() {
		Context context = AppSystem.getInstance().getContext();
		// The flag is stored before the kill, so the invalid state outlives the process and can be
		// read on the next start.
		new AppValidSetting(context).setValid(false);
		exitApp(context);
	}

	public void revalid() {
		new AppValidSetting(AppSystem.getInstance().getContext()).setValid(true);
	}

	public static void exitApp(Context context) {
		// Kills the current process; the context argument is not read.
		Process.killProcess(Process.myPid());
	}
}
