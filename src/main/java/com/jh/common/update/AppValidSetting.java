/*
 * Keeps one validity flag in the private "app_valid" preferences, so every instance reads and
 * writes the same value.
 */
package com.jh.common.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用最近一次被告知的有效状态
 */
public class AppValidSetting {

	private static final String VALID = "isValid";
	private SharedPreferences preferences;

	public AppValidSetting(Context context) {
		preferences = context.getSharedPreferences("app_valid", Context.MODE_PRIVATE);
	}

	public boolean hasValid() {
		// Tells whether a value was ever stored, since isValid also returns true when nothing is
		// stored.
		return preferences.contains(VALID);
	}

	public boolean isValid() {
		return preferences.getBoolean(VALID, true);
	}

	public void setValid(boolean valid) {
		// commit writes synchronously, so the flag is saved before AppManager kills the process.
		preferences.edit().putBoolean(VALID, valid).commit();
	}
}
