/*
 * Prints what a user would see during the update flow. It checks with ClickUpdateTask, presses
 * install, then broadcasts an UpdateMessage the way a push would arrive. Under Robolectric,
 * callbacks posted from background threads wait on a simulated main looper, so each step ends with
 * UpdateJobsTest.await to run them. It starts no server of its own and reads the same
 * release.properties that the running service answers from.
 */
package com.jh.common.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import com.jh.app.util.TaskRunner;
import com.jh.common.messagecenter.UpdateMessage;
import com.jh.common.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * 示例（不是测试）：做宿主的部分，对着已启动的升级服务替身检查升级、按“立即安装”，
 * 再像消息中心那样推送一条升级消息。运行方法见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Makes the app's task the top running task, as it would be when a host app is in front.
		UpdateJobsTest.bringToFront(app);
		ClickUpdateTask task = new ClickUpdateTask(app);
		TaskRunner.execute(task);
		// A null condition returns after the first batch of main-thread callbacks, that is, once
		// the task's success or fail has run.
		UpdateJobsTest.await(null);
		System.out.println("应用已关闭：" + ShadowProcess.wasKilled(Process.myPid()));
		// When there is no update the flow ends in a toast, and that toast is printed instead.
		if (!task.hasUpdate()) {
			System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
			return;
		}
		printShown();
		// btnSubmit is the install button inside the custom dialog layout.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
		printInstall();

		Properties release = new Properties();
		// The versionCode is read from the file the service answers from, so the pushed message
		// names the released version.
		release.load(new FileInputStream("stubs/release.properties"));
		UpdateMessage message = new UpdateMessage();
		message.setPackageCode(app.getPackageName());
		message.setPackageName("update");
		message.setVersionCode(release.getProperty("versionCode"));
		// Reuses the address from the check, so the push points at the same package.
		message.setUrl(task.getUpdateinfo().getDownLoadUrl());
		app.sendBroadcast(UpdateReceiver.getUpdateIntent(message));
		UpdateJobsTest.await(null);
		printShown();
		// The push dialog's positive button accepts the upgrade.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		printInstall();
	}

	/** 用户看到的对话框 */
	private void printShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
		System.out.println("对话框：" + shown.getTitle());
		if (shown.getMessage() != null) {
			System.out.println(shown.getMessage());
		}
		// Custom-layout dialogs carry their text in these views rather than in the alert message,
		// so each view that is present is printed.
		for (int id : new int[] { R.id.tvText1, R.id.tvText2, R.id.tvText3 }) {
			if (dialog.findViewById(id) != null) {
				System.out.println(((TextView) dialog.findViewById(id)).getText());
			}
		}
	}

	/** 下载好的文件与安装器的意图 */
	private void printInstall() throws Exception {
		UpdateJobsTest.await(UpdateJobsTest.STARTED);
		// peek leaves the intent queued, so the next line can still take it and print it.
		String file = shadowOf(app).peekNextStartedActivity().getData().getPath();
		System.out.println("已下载：" + file + "（" + new File(file).length() + " 字节）");
		System.out.println("安装器：" + shadowOf(app).getNextStartedActivity());
	}
}
