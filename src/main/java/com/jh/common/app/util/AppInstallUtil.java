/*
 * Hands an APK file at a given path to the system package installer through a view intent.
 */
package com.jh.common.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AppInstallUtil {

	/**
	 * 打开系统安装器安装 filePath 处的安装包
	 */
	public static void installApp(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// Starting an activity from a context that is not an Activity throws without NEW_TASK, and
		// callers pass the Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
