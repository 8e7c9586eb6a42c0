/*
 * Compares installed packages' version codes using PackageManager; each getInstance call wraps the
 * given context in a new instance.
 */
package com.jh.common.messagecenter;

import android.content.Context;
import android.content.pm.PackageManager;

public class PacketManagerImp {

	private Context context;

	private PacketManagerImp(Context context) {
		this.context = context;
	}

	public static PacketManagerImp getInstance(Context context) {
		return new PacketManagerImp(context);
	}

	/**
	 * 已安装的 packageCode 是否已不低于 versionCode
	 */
	public boolean isNewest(String packageCode, int versionCode) {
		try {
			// For example, installed 3 against 2 gives true, 2 against 2 gives true, and 1 against
			// 2 gives false; a package that is not installed also gives false.
			return context.getPackageManager().getPackageInfo(packageCode, 0).versionCode >= versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
