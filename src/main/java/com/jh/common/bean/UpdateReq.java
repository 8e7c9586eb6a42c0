/*
 * Body of the version check. Gson writes the private fields under these capitalised names, and
 * UpdateJobsTest reads AppId and CurrentVersion back from the received JSON.
 */
package com.jh.common.bean;

import java.io.Serializable;

/**
 * 升级请求参数
 */
public class UpdateReq implements Serializable {

	private String AppId;
	private String HostType;
	/**
	 * UpdateJobsTest expects "1" here. The service side parses it as an integer and compares it
	 * with its release's versionCode.
	 */
	private String CurrentVersion;
	private String SystemVersion;
	private String NetworkType;
	private String PhoneModel;
	/**
	 * Gson leaves out null fields by default, so a null user id is absent from the JSON instead of
	 * being sent as null.
	 */
	private String UserId;

	public void setAppId(String appId) {
		AppId = appId;
	}

	public void setHostType(String hostType) {
		HostType = hostType;
	}

	public void setCurrentVersion(String currentVersion) {
		CurrentVersion = currentVersion;
	}

	public void setSystemVersion(String systemVersion) {
		SystemVersion = systemVersion;
	}

	public void setNetworkType(String networkType) {
		NetworkType = networkType;
	}

	public void setPhoneModel(String phoneModel) {
		PhoneModel = phoneModel;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}
}
