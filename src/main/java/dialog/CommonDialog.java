/*
 * Wraps AlertDialog.Builder. The message and the negative button go to the builder at once. The
 * positive button is held back and only added in create, when the button style is 2. This lets
 * setButtonStyle and setPositiveButton come in any order before create.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with one or two buttons. Button style 2 shows both buttons, 0 only the
 * negative one. A button with a null listener just closes the dialog.
 */
public class CommonDialog {

	public static class DialogBuilder {
		/**
		 * Protected so that subclasses can set further options on the same builder.
		 */
		protected final AlertDialog.Builder builder;
		private int buttonStyle = 2;
		/**
		 * Stays 0 unless setPositiveButton is called.
		 */
		private int positiveText = 0;
		private DialogInterface.OnClickListener positiveListener = null;

		public DialogBuilder(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		public DialogBuilder setMessageRes(int messageRes) {
			builder.setMessage(messageRes);
			return this;
		}

		public DialogBuilder setMessageText(String message) {
			builder.setMessage(message);
			return this;
		}

		public DialogBuilder setButtonStyle(int style) {
			buttonStyle = style;
			return this;
		}

		public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textRes, listener);
			return this;
		}

		public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
			positiveText = textRes;
			positiveListener = listener;
			return this;
		}

		public Dialog create() {
			// Any style other than 2 leaves the positive button out, not just 0.
			if (buttonStyle == 2) {
				builder.setPositiveButton(positiveText, positiveListener);
			}
			return builder.create();
		}
	}
}
