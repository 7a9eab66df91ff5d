/*
 * Lists the EBikeApp.UNITS entries and saves the tapped entry's index as an int under the distance
 * unit key in the default shared preferences. Cancel is routed to the same listener but filtered
 * out, so it stores nothing.
 */
package com.evritix.ebike.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class UnitSettingDialog implements DialogInterface.OnClickListener {
	private EBikeApp mApp;

	private AlertDialog mDelegate;

	public UnitSettingDialog(Context context) {
		mApp = EBikeApp.get(context);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.unit_setting);
		// A list tap calls onClick with which set to the item position, 0 for the first entry, and
		// dismisses the dialog.
		adb.setItems(EBikeApp.UNITS, this);
		adb.setNegativeButton(android.R.string.cancel, this);

		mDelegate = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			// Any list item stores its index as the distance unit
			if (DialogInterface.BUTTON_NEGATIVE != which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
				// BUTTON_NEGATIVE is negative, so it cannot clash with list positions. Tapping the
				// second entry stores 1.
				prefs.edit().putInt(EBikeApp.KEY_DISTANCE_UNIT, which).commit();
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
