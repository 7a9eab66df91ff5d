/*
 * Lets the user edit the CL value as a signed integer. The field is prefilled from the app's
 * current status, parsed when OK is pressed, and passed to setCL on the app. Cancel is routed to
 * the same listener and does nothing. Text that cannot be parsed shows a short toast and leaves
 * the value unchanged.
 */
package com.evritix.ebike.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class OfflineSettingDialog implements DialogInterface.OnClickListener {
	private EBikeApp mApp;

	private AlertDialog mDelegate;

	private EditText mEditCL;

	public OfflineSettingDialog(Context context) {
		mApp = EBikeApp.get(context);

		View view = View.inflate(context, R.layout.dialog_edittext, null);

		mEditCL = (EditText) view.findViewById(android.R.id.edit);
		// A signed number keyboard allows values such as -5. It does not guarantee parsable text,
		// so parsing below still has to catch errors.
		int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		mEditCL.setInputType(type);
		// The field is prefilled with the current value, so pressing OK without editing sends the
		// same value back.
		mEditCL.setText(String.valueOf(mApp.getStatus().getCL()));

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.offline_mode_setting);
		adb.setView(view);

		adb.setPositiveButton(android.R.string.ok, this);
		adb.setNegativeButton(android.R.string.cancel, this);

		mDelegate = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				String temp = mEditCL.getText().toString();

				int cl;

				try {
					// Empty text, a lone "-" or a value outside int range such as 3000000000
					// throws, and the catch below handles it.
					cl = Integer.parseInt(temp);
				} catch (Exception e) {
					// The app context is used because the button click already dismisses the
					// dialog; the user has to reopen it to try again.
					Toast.makeText(mApp, R.string.input_format_wrong, Toast.LENGTH_SHORT).show();
					return;
				}

				mApp.setCL(cl);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

}
