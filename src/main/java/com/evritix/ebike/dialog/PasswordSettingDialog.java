/*
 * Collects a new password of at most 8 characters, sends it to the bike through the app and waits
 * for the change-status reply. Two dialogs share one click listener: the entry dialog, and a
 * result dialog that reports a length error or a failure. The result dialog's Retry reopens the
 * entry dialog with the typed text still present. This object is registered as an app callback
 * only while a reply is awaited and removes itself on the first status message.
 */
package com.evritix.ebike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;
import com.evritix.ebike.protocal.Constants;

public class PasswordSettingDialog implements Handler.Callback, DialogInterface.OnClickListener {
	private Activity mActivity;

	private EBikeApp mApp;

	private AlertDialog mDelegate;
	/**
	 * Shared by both error paths. Its message is set just before each show.
	 */
	private AlertDialog mResult;

	private EditText mEditPassword;

	public PasswordSettingDialog(Activity context) {
		mApp = EBikeApp.get(context);
		mActivity = context;

		View view = View.inflate(context, R.layout.dialog_password, null);

		mEditPassword = (EditText) view.findViewById(android.R.id.edit);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.change_password);
		adb.setView(view);
		adb.setPositiveButton(android.R.string.ok, this);
		adb.setNegativeButton(android.R.string.cancel, this);

		mDelegate = adb.create();

		// Result dialog, offers a retry
		adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.change_password);
		adb.setPositiveButton(R.string.retry, this);
		adb.setNegativeButton(android.R.string.cancel, null);

		mResult = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDelegate == dialog) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				String pw = mEditPassword.getText().toString();

				if (TextUtils.isEmpty(pw)) {
					pw = "";
				}

				// Lengths 0 to 8 are sent, including an empty string. Nine characters show the
				// length error without contacting the bike.
				if (pw.length() > 8) {
					mResult.setMessage(mActivity.getString(R.string.password_length_wrong));
					mResult.show();
					return;
				}

				// The callback is registered before the request goes out, so the status reply has
				// a listener.
				mApp.addCallback(this);
				mApp.sendChangePassword(pw);
			} else if (DialogInterface.BUTTON_NEGATIVE == which) {
				// Cancel clears the field so the next show starts empty. OK keeps the text for a
				// retry.
				mEditPassword.setText("");
			}
		} else if (mResult == dialog) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				mDelegate.show();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;

		switch (msg.what) {
		case Constants.CMD_Password_Change_status:
			// Password change result
			do {
				// Unregisters on the first status reply, whether it reports success or failure.
				mApp.removeCallback(this);

				// msg.obj must hold a Byte. It is unboxed and compared with SET_SUCCESSFUL.
				byte status = (Byte) msg.obj;
				if (Constants.SET_SUCCESSFUL == status) {
					// OK;
				} else {
					mResult.setMessage(mActivity.getString(R.string.password_change_fail));
					mResult.show();
				}
			} while (false);
			break;

		default:
			// Any other command is reported as not handled by this callback.
			ret = false;
			break;
		}

		return ret;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

}
