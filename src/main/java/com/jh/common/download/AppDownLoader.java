/*
 * Downloads an app package into JHDownLoad on external storage and launches the installer when it
 * is done. A horizontal ProgressDialog follows the bytes, using the DownloadService callbacks,
 * which arrive on the main thread and so can touch the dialog directly. The caller's
 * AppDownLoadListener gets the dialog before it is shown and then hears about success, failure or
 * cancellation.
 */
package com.jh.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.jh.common.app.util.AppInstallUtil;
import com.jh.exception.JHException;

/**
 * 带进度框的应用下载，下载成功后安装
 */
public class AppDownLoader {

	/**
	 * Static and single-threaded, so across all instances one package downloads at a time and
	 * later requests wait in the queue.
	 */
	private static final DownloadService queue = DownloadService.newDownLoadQueue(1);
	private Context context;

	public AppDownLoader(Context context) {
		this.context = context;
	}

	public void showDownLoadProgress(String fileName, String url,
			final AppDownLoadListener listener) {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The listener gets the dialog before show, so changes it makes, such as title or
		// cancelability, take effect when it appears.
		listener.showProgress(progress);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only closes the dialog and informs the listener; the queued download
				// keeps going, and success still opens the installer.
				listener.cancelProgress();
			}
		});
		progress.show();
		try {
			queue.download(url, Environment.getExternalStorageDirectory() + "/JHDownLoad/"
					+ fileName, new DownloadListener() {
				@Override
				public void setDownAllSize(float downLoadAllSize) {
					// The total comes from the response's content length, and the cast truncates
					// it to the dialog's int range.
					progress.setMax((int) downLoadAllSize);
				}

				@Override
				public void setDownloadedSize(float downloadedSize) {
					progress.setProgress((int) downloadedSize);
				}

				@Override
				public void success(String url, String savePath) {
					progress.dismiss();
					// The installer is started before the listener hears about success.
					AppInstallUtil.installApp(context, savePath);
					listener.downloadSuccess(url, savePath);
				}

				@Override
				public void failed(String url, Exception exception) {
					progress.dismiss();
					listener.downloadFailed(url, exception);
				}
			});
		} catch (JHException e) {
			// Thrown at once when the download folder cannot be created; no background work
			// starts, and the failure goes to the same listener method as a failed transfer.
			progress.dismiss();
			listener.downloadFailed(url, e);
		}
	}

	public interface AppDownLoadListener {

		void showProgress(ProgressDialog progress);

		void downloadSuccess(String srcUrl, String saveLocation);

		void downloadFailed(String srcUrl, Exception e);

		void cancelProgress();
	}
}
