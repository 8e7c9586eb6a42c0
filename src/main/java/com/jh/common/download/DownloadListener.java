/*
 * Progress and result callbacks of one download, with sizes counted in bytes.
 */
package com.jh.common.download;

public interface DownloadListener {

	void setDownAllSize(float downLoadAllSize);

	void setDownloadedSize(float downloadedSize);

	void success(String url, String savePath);

	void failed(String url, Exception exception);
}
