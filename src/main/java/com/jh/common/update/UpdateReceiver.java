/*
 * Receives two kinds of update broadcasts, each action being a package name followed by a fixed
 * suffix, and turns them into an install prompt. A broadcast with an UpdateMessage is first
 * checked against the installed version through PacketManagerImp; one with an UpdateReponse, as
 * sent by ClickUpdateTask, also fills the three dialog texts. Both set downUrl and saveFilePath
 * and then call showUpdateDialog, whose download choice starts NotifyDownLoadService with
 * downAppListener, which installs the finished file or offers a retry. The dialog is held in a
 * static field so one prompt at a time is shown across receiver instances.
 */
package com.jh.common.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jh.app.util.BaseToast;
import com.jh.app.util.BaseToastV;
import com.jh.common.app.application.AppSystem;
import com.jh.common.app.util.AppInstallUtil;
import com.jh.common.app.util.Md5Util;
import com.jh.common.appmanager.AppManager;
import com.jh.common.bean.UpdateReponse;
import com.jh.common.download.DownloadListener;
import com.jh.common.download.NotifyDownLoadService;
import com.jh.common.messagecenter.PacketManagerImp;
import com.jh.common.messagecenter.UpdateMessage;
import com.jh.common.test.R;
import com.jh.dialog.SystemAlertDialog;
import com.jh.exception.JHException;

import java.io.File;

public class UpdateReceiver extends BroadcastReceiver {
	
	/**
	 * Key of the serializable extra used by both actions.
	 */
	private static final String UPDATEAPPINFO = "com.jh.updateApp.new";
	private static final String UPDATEAPPACTION = "com.jh.updateApp.action";
	private static final String UPDATEACTIVEAPPACTION = "com.jh.updateApp.active.action";
	private static final String UPDATEPERMISSION = ".permission.UPDATE_APP";// 签名级权限，见清单
	protected Context context;
	private String downUrl;// 应用下载地址
	private String saveFilePath;// 文件存储目录
	private String msg1;
	private String msg2;
	private String msg3;
	/**
	 * Shared by all instances and cleared when the user picks download or later, so
	 * showUpdateDialog opens a new prompt only after the previous one was answered.
	 */
	private static SystemAlertDialog updateDialog;

	/**
	 * Suffix appended to saveFilePath; subclasses can override it to save another file type.
	 */
	protected String getFileType(){
		return ".apk";
	}
	protected UpdateReceiver() {

	}

	public static UpdateReceiver newInstance() {
		return new UpdateReceiver();
	}

	protected void finishDownLoad(String localFile) {
		localFile = localFile.replace("file:///", "/");
		File updateFile = new File(localFile);
		if (updateFile.exists() && updateFile.length() > 0) {
			AppInstallUtil.installApp(context, localFile);
		}
	}

	private void showUpdateDialog(final String content) {
		// Locks on the AppSystem singleton so two receivers handling broadcasts at once cannot
		// both see a null updateDialog and open two prompts.
		synchronized (AppSystem.getInstance()) {
			if (updateDialog == null) {
				// msg1 is empty unless getUpdateMessage found a description, so the UpdateMessage
				// path and responses without a description get the plain dialog. Its text is
				// content with every "null" substring removed, or a default two-part text when
				// content is empty.
				if(TextUtils.isEmpty(msg1)){
					String desc = TextUtils.isEmpty(content)?
							context.getString(R.string.findout_new_version)+
							context.getString(R.string.please_click_to_upgrage):content.replace("null", "");
					updateDialog = SystemAlertDialog.showSystemDialog(context, context.getString(R.string.upgrage),
							desc, downLoadListener, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateDialog = null;
								}

							});
				}else{
					// 自定义对话框
					View layoutView = LayoutInflater.from(context).inflate(
							R.layout.layout_update_dialog, null);

					((TextView) layoutView.findViewById(R.id.tvText1))
							.setText(msg1);
					((TextView) layoutView.findViewById(R.id.tvText2))
							.setText(msg2);
					((TextView) layoutView.findViewById(R.id.tvText3))
							.setText(msg3);

					layoutView.findViewById(R.id.redTextview).setVisibility(
							View.GONE);
					
					Button btnCancel = (Button) layoutView.findViewById(R.id.btnCancel);
					Button btnSubmit = (Button) layoutView.findViewById(R.id.btnSubmit);
					btnCancel.setText("以后再说");
					btnSubmit.setText("立即安装");
					btnSubmit.setTextColor(Color.parseColor("#64B70A"));
					// The layout's later button only closes the prompt, while the dialog's own
					// negative button and a back-press cancel exit the app.
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							updateDialog.getDialog().dismiss();
							updateDialog = null;
						}
					});
					// Dismisses and clears the prompt before starting the notification download; a
					// JHException from downNotifyTask only shows the download-failed toast.
					btnSubmit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								updateDialog.getDialog().dismiss();
								updateDialog = null;
								NotifyDownLoadService downService = new NotifyDownLoadService();
								downService.downNotifyTask(context, downUrl,
										saveFilePath, downAppListener, null);
							} catch (JHException e) {
								BaseToastV.getInstance(context).showToastLong(
										context.getString(R.string.down_fail));
							}
						}
					});

					updateDialog = SystemAlertDialog.showSystemDialogWidthLayout(
							context,
							context.getString(R.string.upgrage),
							content,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {

										updateDialog = null;
										NotifyDownLoadService downService = new NotifyDownLoadService();
										downService.downNotifyTask(context, downUrl,
												saveFilePath, downAppListener, null);

									} catch (JHException e) {
										BaseToastV.getInstance(context).showToastLong(
												context.getString(R.string.down_fail));
									}
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppManager.exitApp(context);
								}
							}, true, "立即安装", "以后再说", layoutView,R.style.process_dialog);


					updateDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AppManager.exitApp(context);
						}
					});
				}}}
	}

	/**
	 * @param context 上下文
	 * @param intent 升级广播，带有升级信息参数
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The three texts are reset for every broadcast because getUpdateMessage appends to them.
		String action = intent.getAction();
		msg1 = "";
		msg2 = "";
		msg3 = "";// 提示信息
		// 带参数的广播
		if (action.equalsIgnoreCase(context.getPackageName() + UPDATEAPPACTION)) {
			UpdateMessage mUpdateMessage = (UpdateMessage) intent
					.getSerializableExtra(UPDATEAPPINFO);
			if (mUpdateMessage != null) {
				this.context = context.getApplicationContext();
				// Asks PacketManagerImp whether the package named by packageCode is already at the
				// offered version code; the code string goes through Integer.parseInt, so it must
				// be a decimal integer or the parse throws.
				boolean isNewest = PacketManagerImp.getInstance(context)
						.isNewest(mUpdateMessage.getPackageCode(),
								Integer.parseInt(mUpdateMessage
										.getVersionCode()));
				if (isNewest) {
					BaseToast.getInstance(context,
							R.string.currentversionishighest).show();
				} else {
					// 安装包文件路径
					saveFilePath = Environment.getExternalStorageDirectory()
							+ "//JHDownLoad//"
							+ new File(mUpdateMessage.getPackageName()).getName()
							+ "v"
							+ mUpdateMessage.getVersionCode()
							+ "-"
							+ Md5Util.getMD5Str(mUpdateMessage.getUrl())
							+ this.getFileType();
					// saveFilePath above joins external storage, the JHDownLoad folder, the last
					// segment of the package name, "v", the version code, "-", the URL's MD5 and
					// getFileType(), e.g. name "a/b" with version "5" gives a file starting "bv5-"
					// and ending ".apk". An empty URL shows a manual-update toast instead of the
					// dialog.
					downUrl = mUpdateMessage.getUrl();
					if (TextUtils.isEmpty(downUrl)) {
						BaseToast.getInstance(context,
								R.string.update_fail_please_update_hand)
								.show();
					} else {
						// This path never calls getUpdateMessage, so msg1 stays empty and
						// showUpdateDialog shows the plain dialog with this question as its text.
						String title = context.getString(R.string.upgrageornot);
						showUpdateDialog(title);
					}
				}
			} else {
				BaseToast.getInstance(context,
						R.string.update_fail_please_update_hand).show();
			}
		} else if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// 下载完成广播不做处理
		} else {
			// 被动接收意图，升级提示框
			if (action.equalsIgnoreCase(context.getPackageName()+ UPDATEACTIVEAPPACTION)) {
				// This is the intent built by getUpdateIntent(UpdateReponse, Context); a missing
				// extra is ignored without any message.
				UpdateReponse updateinfo = (UpdateReponse) intent.getSerializableExtra(UPDATEAPPINFO);
				if (updateinfo != null) {
					this.context = context.getApplicationContext();
					// Fills msg1 to msg3 before the dialog, so a response with a description gets
					// the custom layout. The save path below uses the app label instead of a
					// package name, e.g. label "App" and version "2.0" give "App2.0-" plus the
					// URL's MD5 plus the file type.
					getUpdateMessage(updateinfo);
					// 安装包文件路径
					saveFilePath = Environment.getExternalStorageDirectory()
							+ "//JHDownLoad//"
							+ context.getApplicationInfo()
									.loadLabel(
											context.getPackageManager())
									.toString() + updateinfo.getNewVersion()
							+ "-" + Md5Util.getMD5Str(updateinfo.getDownLoadUrl())
							+ this.getFileType();
					downUrl = updateinfo.getDownLoadUrl();

					showUpdateDialog(updateinfo.getDescription());
				}
			}
		}
	}

	/**
	 * 具体描述：根据内部类updateInfos解析内部信息
	 */
	private String getUpdateMessage(UpdateReponse updateInfo) {

		// Same text building as ForceUpdate.getUpdateMessage, but it appends to msg2 and msg3
		// without clearing them, relying on onReceive to reset them first.
		String message = "";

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

	public static Intent getUpdateIntent(UpdateReponse updateinfo,Context context) {
		Intent intent = new Intent();
		// Uses the given context's package name, while registerReceiver builds its filter from
		// AppSystem's package name, so both must name the same package for the broadcast to
		// arrive.
		intent.setAction(context.getPackageName()+ UPDATEACTIVEAPPACTION);
		intent.putExtra(UPDATEAPPINFO, updateinfo);
		return intent;
	}

	public static Intent getUpdateIntent(UpdateMessage mUpdateMessage) {
		Intent intent = new Intent();
		intent.setAction(AppSystem.getInstance().getPackageName() + UPDATEAPPACTION);
		// Restricts delivery to the package named by packageCode, while the action carries the
		// sender's package name from AppSystem.
		intent.setPackage(mUpdateMessage.getPackageCode());
		intent.putExtra(UPDATEAPPINFO, mUpdateMessage);
		return intent;
	}

	public void registerReceiver(final Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppSystem.getInstance().getPackageName()
				+ UPDATEAPPACTION);
		intentFilter.addAction(AppSystem.getInstance().getPackageName()
				+ UPDATEACTIVEAPPACTION);
		// Passing this permission means only senders holding it can deliver these actions to this
		// receiver. Each registration must be matched by unregisterReceiver on the same context.
		context.registerReceiver(this, intentFilter, AppSystem.getInstance().getPackageName()
				+ UPDATEPERMISSION, null);
	}

	public void unregisterReceiver(final Context context) {
		context.unregisterReceiver(this);
	}

	/**
	 * Positive action of the plain dialog: clears the static prompt so a later broadcast can show
	 * a new one, then starts the notification download into saveFilePath.
	 */
	public DialogInterface.OnClickListener downLoadListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				updateDialog = null;
				NotifyDownLoadService downService = new NotifyDownLoadService();
				downService.downNotifyTask(context, downUrl, saveFilePath,
						downAppListener, null);

			} catch (JHException e) {
				BaseToastV.getInstance(context).showToastLong(
						context.getString(R.string.down_fail));
			}
		}
	};
	public DownloadListener downAppListener = new DownloadListener() {
		@Override
		public void setDownAllSize(float downLoadAllSize) {

		}

		@Override
		public void setDownloadedSize(float downloadedSize) {

		}

		@Override
		public void success(String url, String savePath) {
			// Installs the downloaded package once finishDownLoad finds a non-empty file at that
			// path.
			UpdateReceiver.this .finishDownLoad(savePath);
		}

		@Override
		public void failed(String url, Exception exception) {
			// A failed download shows a retry dialog wired to downLoadListener, which starts the
			// same download again with the current downUrl and saveFilePath.
			SystemAlertDialog.showSystemDialog(
					UpdateReceiver.this .context,
					UpdateReceiver.this .context.getString(R.string.down_fail),
					UpdateReceiver.this .context
							.getString(R.string.sdcard_full_reload),
					UpdateReceiver.this.downLoadListener);

		}
	};

}
