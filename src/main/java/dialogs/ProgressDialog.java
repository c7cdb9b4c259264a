/*
 * Adds nothing to Android's ProgressDialog; it only makes that class available in the dialogs
 * package.
 */
package dialogs;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
