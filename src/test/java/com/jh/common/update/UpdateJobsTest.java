/*
 * Robolectric tests that drive the update feature against a real HTTP server from UpdateService on
 * the update_url port. A test writes release data, then either runs ClickUpdateTask through
 * TaskRunner or broadcasts an UpdateMessage. It calls await until the background work has posted
 * back to the simulated main looper, and then checks dialogs, toasts, the stored validity, the
 * process-kill flag and the installer intent. stopService closes the server after each test, which
 * frees the port for the next one.
 */
package com.jh.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.jh.app.util.TaskRunner;
import com.jh.common.app.application.JHApplication;
import com.jh.common.app.util.Md5Util;
import com.jh.common.messagecenter.UpdateMessage;
import com.jh.common.test.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

	/**
	 * The package the service hands out; assertInstalled compares the downloaded bytes with this
	 * file.
	 */
	private static final String APK = "stubs/update-2.0.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startService; it stays null when a test wants the service to be unreachable.
	 */
	private HttpServer service;

	@After
	public void stopService() {
		// Null when the test never started a server, as in serviceDownKeepsStoredValidity.
		if (service != null) {
			service.stop(0);
		}
	}

	/** 等后台线程回到主线程，直到 done 成立（done 为 null：第一次回调） */
	static void await(Callable<Boolean> done) throws Exception {
		// Up to 1000 rounds of 10 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++) {
			// done is checked only after something new was posted and run, so a condition that was
			// already true beforehand cannot end the wait early.
			if (!shadowMainLooper().isIdle()) {
				shadowMainLooper().idle();
				if (done == null || done.call()) {
					return;
				}
			}
			// Gives the background thread time to post its next callback.
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** 应用的任务在最前端（宿主的部分） */
	static void bringToFront(Context context) {
		// One running task whose top activity is in this package, which is what the update flow is
		// shown when the app is in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, "Main");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	private void startService(String appId, String versionCode, boolean forced, String file)
			throws Exception {
		Properties release = new Properties();
		release.setProperty("appId", appId);
		release.setProperty("versionCode", versionCode);
		release.setProperty("version", "2.0");
		release.setProperty("forced", String.valueOf(forced));
		release.setProperty("description", "修复问题\n优化体验");
		release.setProperty("file", file);
		// The port is taken from the app's own update_url, so AboutService reaches this server
		// unchanged.
		service = UpdateService.start(Uri.parse(app.getString(R.string.update_url)).getPort(), release);
	}

	/**
	 * Runs a version check the way the app does and waits according to done.
	 */
	private ClickUpdateTask check(Callable<Boolean> done) throws Exception {
		ClickUpdateTask task = new ClickUpdateTask(app);
		TaskRunner.execute(task);
		await(done);
		return task;
	}

	/**
	 * Met once any dialog has been shown, such as the update offer.
	 */
	private static final Callable<Boolean> DIALOG = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return ShadowDialog.getLatestDialog() != null;
		}
	};

	/**
	 * Met once an activity start has been recorded, which is how the installer intent appears;
	 * UpdateExample uses it too.
	 */
	static final Callable<Boolean> STARTED = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		}
	};

	/**
	 * Met once Robolectric has recorded a kill of this process.
	 */
	private static final Callable<Boolean> KILLED = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return ShadowProcess.wasKilled(Process.myPid());
		}
	};

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** 安装器打开的是下载好的 file，内容与替身提供的安装包相同 */
	private void assertInstalled(String file) throws Exception {
		// getNextStartedActivity removes the intent from the queue, unlike the peek inside
		// STARTED.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The expected path goes through File so both sides are compared in the same form.
		assertEquals(new File(file).getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get(APK)), Files.readAllBytes(Paths.get(file)));
	}

	@Test
	public void checkOffersNormalUpdateThenDownloadsAndInstalls() throws Exception {
		// The release's versionCode 2 is above the "1" the app reports, asserted just below, so a
		// normal, non-forced update is offered.
		startService(app.getString(R.string.app_id), "2", false, APK);
		ClickUpdateTask task = check(DIALOG);
		assertEquals(app.getString(R.string.app_id), UpdateService.lastRequest.get("AppId"));
		assertEquals("1", UpdateService.lastRequest.get("CurrentVersion"));
		assertEquals("2.0", task.getUpdateinfo().getNewVersion());
		// A valid reply stores the flag, so hasValid and isValid both hold.
		assertTrue(new AppValidSetting(app).hasValid() && new AppValidSetting(app).isValid());

		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each description line appears in tvText2 indented by four spaces.
		assertEquals("    修复问题\n    优化体验", text(dialog, R.id.tvText2));
		assertTrue(text(dialog, R.id.tvText3).contains("版本号:\t2.0"));
		dialog.findViewById(R.id.btnSubmit).performClick();
		// Pressing install closes the offer before the download runs.
		assertFalse(dialog.isShowing());
		await(STARTED);
		// A normal update saves as app_name, then 2.0-, the MD5 of the URL and .apk; the forced
		// path further down has no hyphen and ends in force.apk.
		assertInstalled(Environment.getExternalStorageDirectory() + "/JHDownLoad/"
				+ app.getString(R.string.app_name) + "2.0-" + Md5Util.getMD5Str(task.getUpdateinfo().getDownLoadUrl()) + ".apk");
	}

	@Test
	public void failedDownloadOffersDownloadAgain() throws Exception {
		// The service points at a file that does not exist, so the package URL answers 404 and the
		// download fails.
		startService(app.getString(R.string.app_id), "2", false, "stubs/missing.apk");
		check(DIALOG);
		final Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.btnSubmit).performClick();
		// Waits until a dialog other than the offer appears, which is the failure dialog.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != offer;
			}
		});
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败", shadowOf(failed).getTitle());
		assertEquals(app.getString(R.string.sdcard_full_reload), shadowOf(failed).getMessage());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新下载，再次失败
		// Waits for the retried download to post its failure.
		await(null);
		// A new failure dialog shows that the retry really ran the download again.
		assertNotSame(failed, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noNewVersionSaysNewest() throws Exception {
		// The release's versionCode 1 equals the app's current version, so the reply offers
		// nothing.
		startService(app.getString(R.string.app_id), "1", false, APK);
		// The toast comes with the first main-thread callback, so a null condition is enough.
		check(null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedUpdateExitsOnLaterAndInstallsOnInstall() throws Exception {
		bringToFront(app);
		ForceUpdate.getInstance().forceUpdate(null); // 取不到升级信息：只提示出错
		// The error text appears as the message of a plain AlertDialog.
		assertEquals("更新信息获取失败！！！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		startService(app.getString(R.string.app_id), "2", true, APK);
		ClickUpdateTask task = check(DIALOG);
		// A forced reply sets the shared UpdateFlag to 2.
		assertEquals(2, JHApplication.UpdateFlag);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("以后再说", text(dialog, R.id.btnCancel));
		// In a forced update the cancel button kills the process. Robolectric only records the
		// kill, so the same dialog can still be used below.
		dialog.findViewById(R.id.btnCancel).performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		dialog.findViewById(R.id.btnSubmit).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // 下载进度框
		await(STARTED);
		String url = task.getUpdateinfo().getDownLoadUrl();
		// The forced download name joins app_name, 2.0, the URL's MD5 and force.apk with no
		// separator.
		assertInstalled(Environment.getExternalStorageDirectory() + "/JHDownLoad/"
				+ app.getString(R.string.app_name) + "2.0" + Md5Util.getMD5Str(url) + "force.apk");
	}

	@Test
	public void unknownAppIsInvalidatedAndCloses() throws Exception {
		// The service knows a different appId, so its reply carries IsValidApp 0.
		startService("another-app", "2", false, APK);
		check(KILLED);
		// The invalid state was stored as well as the process being killed.
		assertFalse(new AppValidSetting(app).isValid());
	}

	@Test
	public void serviceDownKeepsStoredValidity() throws Exception {
		// No server was started, so the check gets no reply: nothing is stored and the app keeps
		// running.
		check(null);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(new AppValidSetting(app).hasValid());

		// Once invalid is stored, a check that cannot reach the service is still enough to close
		// the app.
		new AppValidSetting(app).setValid(false);
		check(KILLED);
	}

	@Test
	public void pushedMessageOffersUpgradeThenInstalls() throws Exception {
		startService(app.getString(R.string.app_id), "2", false, APK);
		// Built here because a pushed message carries its own address instead of asking the
		// service for one.
		String url = "http://localhost:" + service.getAddress().getPort() + "/package/update-2.0.apk";
		app.sendBroadcast(UpdateReceiver.getUpdateIntent(message("2", url)));
		// Broadcast delivery and the dialog both run on the main looper, so a single idle is
		// enough and await is not needed.
		shadowMainLooper().idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("升级", shadowOf(dialog).getTitle());
		// A pushed upgrade asks through a plain alert using the upgrageornot string.
		assertEquals(app.getString(R.string.upgrageornot), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(STARTED);
		// A pushed download saves without app_name: updatev2- followed by the MD5 of the URL.
		assertInstalled(Environment.getExternalStorageDirectory() + "/JHDownLoad/updatev2-"
				+ Md5Util.getMD5Str(url) + ".apk");
	}

	@Test
	public void pushedMessageNotNewerOrWithoutUrlShowsToast() throws Exception {
		// 只收持有本应用签名级权限者发来的广播
		String permission = shadowOf(app).getRegisteredReceivers().get(0).broadcastPermission;
		// The first registered receiver's broadcast permission must be signature-level.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
				app.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
		// Version 1 is not above the installed version, so only the "newest" toast appears.
		app.sendBroadcast(UpdateReceiver.getUpdateIntent(message("1", "http://localhost/a.apk")));
		shadowMainLooper().idle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		// A newer version without a URL gives the manual-update toast instead of a dialog.
		app.sendBroadcast(UpdateReceiver.getUpdateIntent(message("2", null)));
		shadowMainLooper().idle();
		assertEquals(app.getString(R.string.update_fail_please_update_hand), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a push aimed at this app's own package, so the installed version is the one compared.
	 */
	private UpdateMessage message(String versionCode, String url) {
		UpdateMessage message = new UpdateMessage();
		message.setPackageCode(app.getPackageName());
		message.setPackageName("update");
		message.setVersionCode(versionCode);
		message.setUrl(url);
		return message;
	}
}
