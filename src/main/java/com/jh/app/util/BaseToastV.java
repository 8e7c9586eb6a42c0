/*
 * Wraps one context so callers can show long toasts from plain text; each getInstance call makes a
 * new wrapper.
 */
package com.jh.app.util;

import android.content.Context;
import android.widget.Toast;

public class BaseToastV {

	private Context context;

	private BaseToastV(Context context) {
		this.context = context;
	}

	public static BaseToastV getInstance(Context context) {
		return new BaseToastV(context);
	}

	public void showToastLong(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
