/*
 * Creates the target folder on the caller's thread, then streams a URL into a file on one of its
 * pool threads. Each listener call is posted to a main-looper Handler, so listeners run on the UI
 * thread in this order: the total size, the progress updates, then one success or one failed. An
 * exception before the size is known skips straight to failed.
 */
package com.jh.common.download;

import android.os.Handler;
import android.os.Looper;

import com.jh.exception.JHException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载队列：在 n 个下载线程中下载，监听器在主线程回调
 */
public class DownloadService {

	private ExecutorService executor;

	public static DownloadService newDownLoadQueue(int threads) {
		DownloadService service = new DownloadService();
		// With more than one thread, downloads run in parallel, and keeping their save paths
		// distinct is up to the caller.
		service.executor = Executors.newFixedThreadPool(threads);
		return service;
	}

	public void download(final String url, final String savePath,
			final DownloadListener listener) throws JHException {
		// getParentFile is null for a bare file name, so savePath must include a folder.
		File dir = new File(savePath).getParentFile();
		// The folder is created only when it is absent. A failure here throws before anything is
		// queued, so no listener callback follows.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new JHException("无法创建下载目录：" + dir);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					URLConnection conn = new URL(url).openConnection();
					// The content length is -1 when the server sends none, and listeners then
					// receive -1 as the total.
					final float allSize = conn.getContentLength();
					InputStream in = conn.getInputStream();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.setDownAllSize(allSize);
						}
					});
					OutputStream out = new FileOutputStream(savePath);
					byte[] buffer = new byte[8192];
					// A float counts bytes exactly only up to 2^24, which is 16,777,216; past
					// that, the progress values are rounded.
					float downloaded = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						downloaded += n;
						// Copied into a final local because each posted Runnable has to capture
						// the value of its own iteration.
						final float size = downloaded;
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.setDownloadedSize(size);
							}
						});
					}
					out.close();
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.success(url, savePath);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.failed(url, e);
						}
					});
				}
			}
		});
	}
}
