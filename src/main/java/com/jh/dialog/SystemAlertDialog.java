/*
 * Builds AlertDialogs, shows them as system-alert windows and returns each one wrapped so callers
 * can reach it later through getDialog. Every overload fills an AlertDialog.Builder and passes it
 * to show, which creates the dialog, sets the window type and shows it.
 */
package com.jh.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.view.WindowManager;

/**
 * 系统级对话框（TYPE_SYSTEM_ALERT），可由 Application 的 context 弹出
 */
public class SystemAlertDialog {

	private AlertDialog dialog;

	public AlertDialog getDialog() {
		return dialog;
	}

	public static SystemAlertDialog showSystemDialog(Context context, String title,
			String message, OnClickListener okListener) {
		// With a null cancel listener the cancel button is still shown and simply closes the
		// dialog.
		return showSystemDialog(context, title, message, okListener, null);
	}

	public static SystemAlertDialog showSystemDialog(Context context, String title,
			String message, OnClickListener okListener, OnClickListener cancelListener) {
		return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener).setNegativeButton("取消", cancelListener));
	}

	public static SystemAlertDialog showSystemDialog(Context context, String title,
			String message, OnClickListener okListener, boolean cancelable) {
		// Only a confirm button is shown; with cancelable false, neither back nor an outside touch
		// closes the dialog.
		return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener).setCancelable(cancelable));
	}

	/**
	 * 以 layoutView 为对话框内容，按钮由 layoutView 自己的按钮承担
	 */
	public static SystemAlertDialog showSystemDialogWidthLayout(Context context, String title,
			String message, OnClickListener okListener, OnClickListener cancelListener,
			boolean cancelable, String okText, String cancelText, View layoutView, int theme) {
		// The theme is passed to the builder's two-argument constructor, and the buttons come from
		// inside layoutView.
		return show(new AlertDialog.Builder(context, theme).setTitle(title).setView(layoutView)
				.setCancelable(cancelable));
	}

	private static SystemAlertDialog show(AlertDialog.Builder builder) {
		SystemAlertDialog systemDialog = new SystemAlertDialog();
		systemDialog.dialog = builder.create();
		// The window type has to be set before show adds the window. TYPE_SYSTEM_ALERT lets a
		// context that is not an Activity display it, provided the app holds the overlay
		// permission.
		systemDialog.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		systemDialog.dialog.show();
		return systemDialog;
	}
}
