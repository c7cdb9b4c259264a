/*
 * Adds a title and an optional message resource to CommonDialog's builder. The inherited setters
 * return the base builder type, so setTitle and setMessage must come before them in a chain.
 */
package dialogs;

import android.content.Context;

import dialog.CommonDialog;

/**
 * A titled dialog with a negative and a positive button.
 */
public class AppDialog {

	public static class DialogBuilder extends CommonDialog.DialogBuilder {

		public DialogBuilder(Context context) {
			super(context);
		}

		public DialogBuilder setTitle(int titleRes) {
			builder.setTitle(titleRes);
			return this;
		}

		/** 0 means no message. */
		public DialogBuilder setMessage(int messageRes) {
			if (messageRes != 0) {
				setMessageRes(messageRes);
			}
			return this;
		}
	}
}
