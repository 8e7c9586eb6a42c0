/*
 * The update service's reply. Gson fills these private fields from JSON keys with the same
 * capitalised names; the class only has getters.
 */
package com.jh.common.bean;

import java.io.Serializable;

/**
 * 升级响应：IsValidApp 0 无效应用，1 普通升级，2 强制升级
 */
public class UpdateReponse implements Serializable {

	/**
	 * A reply without this key leaves false, because Gson keeps the defaults of missing fields.
	 */
	private boolean IsSuccess;
	private String NewVersion;
	/**
	 * A missing key leaves 0, which the class comment reads as an invalid app.
	 */
	private int IsValidApp;
	private float PackageSize;
	private String DownLoadUrl;
	private String Description;

	public boolean isIsSuccess() {
		return IsSuccess;
	}

	public String getNewVersion() {
		return NewVersion;
	}

	public int getIsValidApp() {
		return IsValidApp;
	}

	public float getPackageSize() {
		return PackageSize;
	}

	public String getDownLoadUrl() {
		return DownLoadUrl;
	}

	public String getDescription() {
		return Description;
	}
}
