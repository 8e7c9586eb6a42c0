/*
 * Shows a forced-update prompt that the user can only answer by downloading the new package or
 * leaving the app. A single shared instance keeps the latest UpdateReponse, the three dialog texts
 * and a showing flag. forceUpdate fills these, builds the texts with getUpdateMessage, and opens
 * the system-level dialog through updateDialog when none is showing and the app is in front;
 * otherwise it parks the response in JHApplication.UpdateResponse. Each cancel path calls
 * AppManager.exitApp, while the submit paths call downloadApp, whose failure dialog offers a retry
 * or exit.
 */
package com.jh.common.update;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jh.common.app.application.AppSystem;
import com.jh.common.app.application.JHApplication;
import com.jh.common.app.util.Md5Util;
import com.jh.common.appmanager.AppManager;
import com.jh.common.bean.UpdateReponse;
import com.jh.common.download.AppDownLoader;
import com.jh.common.download.DownloadService;
import com.jh.common.test.R;
import com.jh.dialog.SystemAlertDialog;

/**
 * 强制升级
 */
public class ForceUpdate {

	/**
	 * Created eagerly when the class loads, so the context field below is read from AppSystem at
	 * that moment; AppSystem must already hold a context by the first getInstance call.
	 */
	private static ForceUpdate instance = new ForceUpdate();
	private UpdateReponse updateInfo;
	private String msg1;
	private String msg2;
	private String msg3;
	private boolean isShowing = false;// 是否正在显示升级对话框

	public static ForceUpdate getInstance() {
		return instance;
	}

	Context context = AppSystem.getInstance().getContext();

	ProgressDialog progress = null;
	float appAllSize = 0f; // 下载的文件大小
	private DownloadService downloadService = DownloadService
			.newDownLoadQueue(2);

	String appDownUrl = "";
	String savePath = "";

	/**
	 * 具体描述：弹出强制升级提示框
	 */
	public void forceUpdate(UpdateReponse updateInfos) {
		updateInfo = updateInfos;
		String title = "\u5347\u7ea7\u63d0\u9192";
		// A null response shows an error dialog whose only button exits the app, and returns
		// before any dialog text or download URL is needed.
		if (updateInfo == null) {
			String message = "更新信息获取失败！！！";
			appDownUrl = "default";
			appAllSize = 0;
			updateDialogError(context, title, message);
			return;
		} else {
			// Refreshes msg1 to msg3 from the new response; the returned string is not used, only
			// the fields it fills.
			getUpdateMessage();
			appAllSize = updateInfo.getPackageSize(); // 安装包大小
			appDownUrl = updateInfo.getDownLoadUrl(); // 应用下载地址
		}
		// A second call while the dialog is up, or any call while another app's activity is on
		// top, opens no dialog and only saves the response for later.
		if (isShowing == false && isRunningForeground(context)) {
			updateDialog(context, title, msg1, msg2, msg3);
		} else {
			// 如果升级包正在弹出或当前app没有最前端进行，放到后台
			JHApplication.UpdateResponse = updateInfos;
		}

	}

	/**
	 * 具体描述：根据内部类updateInfos解析内部信息
	 */
	private String getUpdateMessage() {
		// Resets all three texts, then builds them. Example: description "A\nB" becomes "A\nB\n",
		// split gives ["A", "B"] because split drops trailing empty strings, and msg2 becomes
		// blank_space+"A", a newline, then blank_space+"B". msg1 holds the feature heading only
		// when a description exists; msg3 always holds the version label, the version if present,
		// and the mobile-data notice.
		String message = "";
		msg1 = "";
		msg2 = "";
		msg3 = "";// 提示信息
		// 更新说明 必须显示换行符
		if (!TextUtils.isEmpty(updateInfo.getDescription())) {
			message += updateInfo.getDescription() + "\n";
			String[] content = message.split("\n");
			if (content != null) {
				msg1 = "新版本功能简介:";
				for (int i = 0; i < content.length; i++) {
					if (i == 0) {
						msg2 += context.getString(R.string.blank_space)
								+ content[i];
					} else {
						msg2 += "\n" + context.getString(R.string.blank_space)
								+ content[i];
					}
				}
			} else {
				msg1 += "新版本功能简介:" + "\n" + message;
			}
		}

		msg3 += "\n版本号:\t";
		// 版本号
		if (!TextUtils.isEmpty(updateInfo.getNewVersion())) {
			msg3 += updateInfo.getNewVersion() + "\n";
		}
		msg3 += "非WIFI网络下会消耗您部分流量";

		return message;
	}

	/**
	 * 具体描述：启动下载线程
	 */
	private void downloadApp() {

		// 应用名称 + 版本号 + 下载地址MD5 + "force.apk"文件名
		String fileName = context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo())
				+ updateInfo.getNewVersion()
				+ Md5Util.getMD5Str(updateInfo.getDownLoadUrl()) + "force.apk";
		// The file name joins the app label, the new version, the MD5 of the download URL and the
		// "force.apk" suffix, so a different URL or version gives a different file. The progress
		// dialog ignores back and outside touches and uses the system alert window type;
		// cancelling the progress exits the app, and a failed download opens a dialog wired to
		// reDownLoadListener and cancelDownLoadListener.
		AppDownLoader forceDownLoad = new AppDownLoader(context);
		forceDownLoad.showDownLoadProgress(fileName, updateInfo.getDownLoadUrl(),
				new AppDownLoader.AppDownLoadListener() {
					@Override
					public void showProgress(ProgressDialog progress) {
						progress.setCancelable(false);
						progress.setCanceledOnTouchOutside(false);
						progress.setMessage(context
								.getString(R.string.download_holdon));

						progress.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}

					@Override
					public void downloadSuccess(String srcUrl, String saveLocation) {
					}

					@Override
					public void downloadFailed(String srcUrl, Exception e) {
						SystemAlertDialog.showSystemDialog(context,
								context.getString(R.string.down_fail), context
								.getString(R.string.sdcard_full_reload),
								reDownLoadListener, cancelDownLoadListener);
					}

					@Override
					public void cancelProgress() {
						AppManager.exitApp(context);
					}
				});
	}

	/**
	 * 具体描述：显示升级对话框
	 */
	SystemAlertDialog systemDialog = null;

	/**
	 * Marks the prompt as showing before building it. The same two actions are wired twice, on the
	 * layout's own buttons and on the dialog's positive and negative buttons: submit starts
	 * downloadApp, while cancel, the negative button and a back-press cancel all exit the app.
	 */
	private void updateDialog(Context context, String title,
			String msg1, String msg2, String msg3) {
		// 自定义对话框
		isShowing = true;
		View layoutView = LayoutInflater.from(context).inflate(
				R.layout.layout_update_dialog, null);

		((TextView) layoutView.findViewById(R.id.tvText1)).setText(msg1);
		((TextView) layoutView.findViewById(R.id.tvText2)).setText(msg2);
		((TextView) layoutView.findViewById(R.id.tvText3)).setText(msg3);

		Button btnCancel = (Button) layoutView.findViewById(R.id.btnCancel);
		Button btnSubmit = (Button) layoutView.findViewById(R.id.btnSubmit);
		btnCancel.setText("以后再说");
		btnSubmit.setText("立即安装");
		btnSubmit.setTextColor(Color.parseColor("#64B70A"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager.exitApp(context);
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadApp();
				// systemDialog is assigned at the end of this method, before any click can arrive,
				// so it is set by the time this runs.
				systemDialog.getDialog().dismiss();
			}
		});

		systemDialog = SystemAlertDialog.showSystemDialogWidthLayout(
				context, title, msg1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApp();// 启动下载线程
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppManager.exitApp(context);
					}
				}, true, "立即安装", "以后再说", layoutView, R.style.process_dialog);

		systemDialog.getDialog().setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AppManager.exitApp(context);
					}
				});
	}

	/**
	 * 重新下载按钮，对下载失败的应用程序的处理
	 */
	private DialogInterface.OnClickListener reDownLoadListener = new DialogInterface.OnClickListener() {
		// Retry dismisses the failure dialog and runs downloadApp again with the same updateInfo,
		// so the same file name is used.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// 支持重新下载
			downloadApp(); // 启动下载线程
		}
	};
	private DialogInterface.OnClickListener cancelDownLoadListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			AppManager.exitApp(context); // 点击取消退出
		}
	};

	private void updateDialogError(Context context, String title,
			String message) {
		SystemAlertDialog.showSystemDialog(context, title, message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppManager.exitApp(context); // 点击取消退出
					}
				}, false);
	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package; an
	 * empty package name counts as not in front.
	 */
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(context.getPackageName())) {
			return true;
		}
		return false;
	}
}
