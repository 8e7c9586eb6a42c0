/*
 * Serializable bean for a pushed update: the target package, version code, display name and
 * download address. The tests broadcast it through UpdateReceiver.getUpdateIntent.
 */
package com.jh.common.messagecenter;

import java.io.Serializable;

/**
 * 消息中心推送的升级消息
 */
public class UpdateMessage implements Serializable {

	private String packageCode;
	/**
	 * Held as text, such as "2" in the tests, although PacketManagerImp.isNewest compares int
	 * version codes.
	 */
	private String versionCode;
	private String packageName;
	/**
	 * May be null; for a newer version without a URL, UpdateJobsTest expects a toast asking for a
	 * manual update.
	 */
	private String url;

	public String getPackageCode() {
		return packageCode;
	}

	public void setPackageCode(String packageCode) {
		this.packageCode = packageCode;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
