package com.cytato.function.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

/**
 * Modal text-input dialog: showDialog() runs the UI thread's message loop until OK (1) or Cancel
 * (0) is pressed, so the caller gets the answer as a return value.
 */
public class EditTextDialog {
	private Context context;
	private String title;
	private boolean cancelable;
	private int result = 0;
	private String text = "";

	public EditTextDialog(Context context, String title, boolean cancelable) {
		this.context = context;
		this.title = title;
		this.cancelable = cancelable;
	}

	/** Thrown by the handler to leave the nested loop once a button is pressed. */
	private static class DialogClosed extends RuntimeException {
	}

	public int showDialog() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new DialogClosed();
			}
		};
		final EditText editText = new EditText(context);
		editText.setText(text);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
				text = editText.getText().toString().trim();
				handler.sendEmptyMessage(0);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setView(editText).setPositiveButton(android.R.string.ok, listener)
				.setCancelable(cancelable);
		if (cancelable) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result = 0;
					handler.sendEmptyMessage(0);
				}
			});
		}
		builder.show();
		try {
			Looper.loop();
		} catch (DialogClosed e) {
			// the dialog was answered
		}
		return result;
	}

	public String getResult() {
		return text;
	}
}
