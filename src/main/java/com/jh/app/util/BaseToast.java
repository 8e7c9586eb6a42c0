/*
 * Builds a short toast from a string resource without showing it.
 */
package com.jh.app.util;

import android.content.Context;
import android.widget.Toast;

public class BaseToast {

	public static Toast getInstance(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}
}
