/*
 * Wraps the caller's DownloadListener so a download on a shared two-thread DownloadService also
 * shows progress in a notification. The notification is removed on success or failure, and only
 * then is the caller's listener told. All callbacks run on the main thread, so the wrapper's
 * fields need no locking.
 */
package com.jh.common.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.jh.exception.JHException;

import java.io.File;

/**
 * 在通知栏显示进度的下载
 */
public class NotifyDownLoadService {

	/**
	 * Up to two notification downloads run at once, on a queue kept apart from AppDownLoader's.
	 */
	private static final DownloadService queue = DownloadService.newDownLoadQueue(2);

	public void downNotifyTask(Context context, String url, String savePath,
			final DownloadListener listener, PendingIntent contentIntent) throws JHException {
		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(new File(savePath).getName())
				.setContentIntent(contentIntent);
		// The id comes from the path, so two downloads to the same path share, and overwrite, one
		// notification.
		final int id = savePath.hashCode();
		queue.download(url, savePath, new DownloadListener() {
			float allSize;
			// A computed percentage is never -1, so the first progress call always posts the
			// notification.
			int percent = -1;

			@Override
			public void setDownAllSize(float downLoadAllSize) {
				allSize = downLoadAllSize;
				listener.setDownAllSize(downLoadAllSize);
			}

			@Override
			public void setDownloadedSize(float downloadedSize) {
				// For example, 3000 of 12000 bytes gives 25; with an unknown total of -1, the
				// value stays 0.
				int now = allSize > 0 ? (int) (downloadedSize * 100 / allSize) : 0;
				// Posting only when the whole percentage changes caps updates at about 101,
				// instead of one for every 8 KiB chunk read.
				if (now != percent) {
					percent = now;
					// The bar is indeterminate while the total is unknown.
					manager.notify(id, builder.setProgress(100, now, allSize <= 0).build());
				}
				listener.setDownloadedSize(downloadedSize);
			}

			@Override
			public void success(String url, String savePath) {
				manager.cancel(id);
				listener.success(url, savePath);
			}

			@Override
			public void failed(String url, Exception exception) {
				manager.cancel(id);
				listener.failed(url, exception);
			}
		});
	}
}
