/*
 * Asks the user to enable location and, on OK, opens the system location source settings screen
 * from the stored activity. Cancel has no listener, so it only dismisses the dialog.
 */
package com.evritix.ebike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.evritix.ebike.R;

public class GSPEnableDialog implements DialogInterface.OnClickListener {
	private Activity mActivity;

	private AlertDialog mDelegate;

	public GSPEnableDialog(Activity context) {
		mActivity = context;

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.app_name);
		adb.setMessage(R.string.need_enable_gps);
		adb.setPositiveButton(android.R.string.ok, this);
		// With a null listener the button dismisses the dialog without calling onClick, so only OK
		// reaches the handler below.
		adb.setNegativeButton(android.R.string.cancel, null);

		mDelegate = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			// Only the positive button can arrive here, but the check keeps other button codes
			// from opening settings.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

				mActivity.startActivity(intent);
			}
		}
	}

}
