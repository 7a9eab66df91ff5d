/*
 * Shows three on/off switches: vibration feedback, power lock and Bluetooth lock. onViewCreated
 * sets each switch image from its current state. onClick flips that state and its image, and a tap
 * on the background leaves the screen. Vibration lives in the default SharedPreferences under
 * EBikeApp.KEY_VIBRATE. The two locks are read from mApp.getStatus() and changed through mApp
 * setters.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class PowerSettingFragment extends Fragment implements View.OnClickListener {

	private EBikeApp mApp;

	private SharedPreferences mPrefs;

	/**
	 * The root view is kept so onClick can tell a tap on the background from a tap on a switch.
	 */
	private View mView;

	private ImageView mImgVibrate, mImgPowerLock, mImgBluetoothLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_power_setting, container,
				false);
		return v;
	}

	@Override
	public void onViewCreated(View view,
			final Bundle savedInstanceState) {
		mView = view;

		mImgVibrate = (ImageView) view.findViewById(R.id.img_vibrate_feedback);
		mImgPowerLock = (ImageView) view.findViewById(R.id.img_power_lock);
		mImgBluetoothLock = (ImageView) view.findViewById(R.id.img_bluetooth_lock);

		AssetManager mgr = getActivity().getAssets();
		Typeface tf = Typeface.createFromAsset(mgr,
				"fonts/dinmittelschriftstd.ttf");
		TextView text = (TextView) view.findViewById(R.id.txt_title);
		text.setTypeface(tf);
		text = (TextView) view.findViewById(R.id.txt_vibrate_feedback);
		text.setTypeface(tf);
		text = (TextView) view.findViewById(R.id.txt_power_lock);
		text.setTypeface(tf);
		text = (TextView) view.findViewById(R.id.txt_bluetooth_lock);
		text.setTypeface(tf);

		view.setOnClickListener(this);
		view.setOnTouchListener(mApp.TTV);
		mImgVibrate.setOnClickListener(this);
		mImgVibrate.setOnTouchListener(mApp.TTV);
		mImgPowerLock.setOnClickListener(this);
		mImgPowerLock.setOnTouchListener(mApp.TTV);
		mImgBluetoothLock.setOnClickListener(this);
		mImgBluetoothLock.setOnTouchListener(mApp.TTV);

		int imgOn = R.drawable.btn_switch_on, imgOff = R.drawable.btn_switch_off;
		// Vibration is assumed on when the preference has never been written.
		boolean on = mPrefs.getBoolean(EBikeApp.KEY_VIBRATE, true);
		mImgVibrate.setImageResource(on ? imgOn : imgOff);
		on = mApp.getStatus().isPowerLocker();
		mImgPowerLock.setImageResource(on ? imgOn : imgOff);
		on = mApp.getStatus().isBluetoothLocker();
		mImgBluetoothLock.setImageResource(on ? imgOn : imgOff);
	}

	@Override
	public void onClick(View v) {
		boolean on;
		int imgOn = R.drawable.btn_switch_on, imgOff = R.drawable.btn_switch_off;
		switch (v.getId()) {
		case R.id.img_vibrate_feedback:
			on = mPrefs.getBoolean(EBikeApp.KEY_VIBRATE, true);
			// commit writes synchronously; the image is then set from the old value inverted
			// rather than reread.
			mPrefs.edit().putBoolean(EBikeApp.KEY_VIBRATE, !on).commit();
			mImgVibrate.setImageResource(on ? imgOff : imgOn);
			break;
		case R.id.img_power_lock:
			on = mApp.getStatus().isPowerLocker();
			// The switch image flips at once from the old status value, without waiting for the
			// status to report the new lock state.
			mApp.setPowerLock(!on);
			mImgPowerLock.setImageResource(on ? imgOff : imgOn);
			break;
			case R.id.img_bluetooth_lock:
				on = mApp.getStatus().isBluetoothLocker();
				mApp.setBluetoothLock(!on);
				mImgBluetoothLock.setImageResource(on ? imgOff : imgOn);
			break;
		default:
			// The root view also has this listener, so a tap outside the switches pops this
			// fragment off the back stack.
			if (mView == v)
				getFragmentManager().popBackStack();
			break;
		}
	}
}
