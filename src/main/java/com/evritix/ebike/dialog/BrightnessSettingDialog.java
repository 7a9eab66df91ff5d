/*
 * Shows a dialog with a slider and an automatic checkbox that edit one stored brightness value and
 * apply it to the activity's window immediately. The stored float is either -1 for automatic or a
 * fraction from 0 to 1 taken from the slider's 0–100 progress. Each change is written to the
 * default shared preferences before applyBrightness is called for the window captured in the
 * constructor. The only state is what the preferences and the two widgets hold, because this
 * object is the listener for both.
 */
package com.evritix.ebike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class BrightnessSettingDialog implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private SharedPreferences mPrefs;
	private Window mWindow;

	private EBikeApp mApp;

	private AlertDialog mDelegate;

	private SeekBar mSeekBrightness;
	private CheckBox mCheckAutoBrightness;

	public BrightnessSettingDialog(Activity context) {
		mApp = EBikeApp.get(context);
		mWindow = context.getWindow();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// -1 means automatic brightness
		float brightness = mPrefs.getFloat(EBikeApp.KEY_BRIGHTNESS, -1.0f);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(R.string.brightness_adjustment);
		adb.setCancelable(true);

		View view = View.inflate(context, R.layout.dialog_brightness, null);
		adb.setView(view);

		mSeekBrightness = (SeekBar) view.findViewById(R.id.seek_brightness);
		mSeekBrightness.setMax(100);
		// A stored 0.5 becomes progress 50. The automatic value -1 gives -100, which the SeekBar
		// clamps to 0.
		mSeekBrightness.setProgress((int) (100.0f * brightness));
		mCheckAutoBrightness = (CheckBox) view.findViewById(R.id.check_auto_brightness);

		if (brightness == -1.0f) {
			mSeekBrightness.setEnabled(false);
			mCheckAutoBrightness.setChecked(true);
		} else {
			mSeekBrightness.setEnabled(true);
			mCheckAutoBrightness.setChecked(false);
		}

		// Listeners are attached after the initial setProgress and setChecked calls, so setting up
		// the widgets writes no preference and does not reapply brightness.
		mSeekBrightness.setOnSeekBarChangeListener(this);
		mCheckAutoBrightness.setOnCheckedChangeListener(this);

		mDelegate = adb.create();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mCheckAutoBrightness == buttonView) {
			mSeekBrightness.setEnabled(!isChecked);

			// Checked means automatic and stores -1. Unchecked takes the slider's current
			// position, so progress 40 stores 0.4.
			float brightness = -1.0f;
			if (!isChecked) {
				brightness = mSeekBrightness.getProgress() / 100.0f;
			}

			// The value is committed before applyBrightness runs, so the new setting is saved
			// before the window is updated.
			mPrefs.edit().putFloat(EBikeApp.KEY_BRIGHTNESS, brightness).commit();

			mApp.applyBrightness(mWindow);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mSeekBrightness == seekBar) {
			// This runs for every progress change, whatever fromUser says. Progress 75 stores
			// 0.75, and each drag step writes once and reapplies once.
			float brightness = progress / 100.0f;

			mPrefs.edit().putFloat(EBikeApp.KEY_BRIGHTNESS, brightness).commit();

			mApp.applyBrightness(mWindow);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Method
	// ///////////////////////////////////////////////////////////////////////////
	public void show() {
		mDelegate.show();
	}

}
