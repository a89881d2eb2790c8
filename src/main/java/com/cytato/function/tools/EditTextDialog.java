/*
 * Builds an AlertDialog around an EditText. It then pulls messages from the calling thread's own
 * queue and dispatches them until a button or a cancel sets closed. The dialog listeners are the
 * only writers of result, text and closed, and they run inside that loop. text survives between
 * calls, so the next showDialog() starts with the last entry.
 */
package com.cytato.function.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.widget.EditText;

import java.lang.reflect.Method;

/**
 * Modal text-input dialog: showDialog() runs the UI thread's messages itself until OK (1) or
 * Cancel (0) is pressed, so the caller gets the answer as a return value.
 */
public class EditTextDialog {
	private Context context;
	private String title;
	private boolean cancelable;
	private int result = 0;
	private String text = "";
	private boolean closed;

	public EditTextDialog(Context context, String title, boolean cancelable) {
		this.context = context;
		this.title = title;
		this.cancelable = cancelable;
	}

	public int showDialog() {
		closed = false;
		final EditText editText = new EditText(context);
		editText.setText(text);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK gives 1 and Cancel gives 0, but both store the trimmed text.
				result = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
				text = editText.getText().toString().trim();
				closed = true;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setView(editText).setPositiveButton(android.R.string.ok, listener)
				.setCancelable(cancelable);
		// A non-cancelable dialog has only OK and ignores back, so OK is the only way to leave it.
		if (cancelable) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling by back leaves text as it was.
					result = 0;
					closed = true;
				}
			});
		}
		builder.show();
		// A nested Looper.loop() can only be left by throwing through it, which Robolectric's
		// main looper takes for a crash; so the queue's messages are taken and dispatched here.
		try {
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			MessageQueue queue = Looper.myQueue();
			while (!closed) {
				Message msg = (Message) next.invoke(queue);
				// A null message ends the wait early and returns result as last set: 0 if no
				// button was pressed.
				if (msg == null)
					break;
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public String getResult() {
		return text;
	}
}
