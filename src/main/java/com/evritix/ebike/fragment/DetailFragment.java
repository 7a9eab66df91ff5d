/*
 * Shows live ride figures from the app's shared Status: current, voltage, battery, speeds,
 * distances, assist level, WAM, CL and an estimated remaining range. When the view is created,
 * every field is filled once from Status. The fragment then registers with the app as a
 * Handler.Callback, so each incoming command code refreshes only the fields it affects.
 * onDestroyView unregisters it, which ties registration to the view's lifetime. Speeds and
 * distances follow the distance-unit preference, read again on every refresh, where 1 means miles.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;
import com.evritix.ebike.protocal.Constants;
import com.evritix.ebike.protocal.Status;

import java.util.Locale;

public class DetailFragment extends Fragment implements Handler.Callback, View.OnClickListener {
	private EBikeApp mApp;
	private SharedPreferences mPrefs;
	private Status mStatus;
	private View mView;
	private TextView mTxtAVGSpeed;
	private TextView mTxtCapacity;
	private TextView mTxtCL;
	private TextView mTxtCurrent;
	private TextView mTxtLevel;
	private TextView mTxtMAXSpeed;
	private TextView mTxtODO;
	private TextView mTxtRangeDistance;
	private TextView mTxtSpeed;
	private TextView mTxtTrip;
	private TextView mTxtVoltage;
	private TextView mTxtWAM;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
		mStatus = mApp.getStatus();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mView = view;
		
		mTxtCurrent = (TextView) view.findViewById(R.id.txt_current);
		mTxtVoltage = (TextView) view.findViewById(R.id.txt_voltage);
		mTxtCapacity = (TextView) view.findViewById(R.id.txt_capacity);
		mTxtSpeed = (TextView) view.findViewById(R.id.txt_speed);
		mTxtODO = (TextView) view.findViewById(R.id.txt_odo);
		mTxtTrip = (TextView) view.findViewById(R.id.txt_trip);
		mTxtLevel = (TextView) view.findViewById(R.id.txt_power_level);
		mTxtWAM = (TextView) view.findViewById(R.id.txt_wam);
		mTxtCL = (TextView) view.findViewById(R.id.txt_cl);
		mTxtAVGSpeed = (TextView) view.findViewById(R.id.txt_avg_speed);
		mTxtMAXSpeed = (TextView) view.findViewById(R.id.txt_max_speed);
		mTxtRangeDistance = (TextView) view.findViewById(R.id.txt_range_distance);
		
		view.setOnClickListener(this);
		view.setOnTouchListener(mApp.TTV);
		
		// Registered only after every TextView is looked up, because handleMessage writes to them;
		// onDestroyView removes it before those views go away.
		mApp.addCallback(this);
		
		updateCapacity();
		updateCL();
		updateCurrent();
		updateLevel();
		updateODO();
		updatePAS();
		updateSpeed();
		updateRest();
		updateTrip();
		updateVoltage();
		updateWAM();
	}
	
	@Override
	public void onDestroyView() {
		mApp.removeCallback(this);
		super.onDestroyView();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Stays false for codes this screen does not react to, so they are reported as unhandled.
		boolean result = false;
		
		// Codes above 0x7F are negative bytes, e.g. CMD_PAS_mode is -115, so msg.what must
		// carry the sign-extended byte, not 141.
		switch (msg.what) {
		// A new current reading also changes the range estimate, which divides by current, so both
		// fields are refreshed.
		case Constants.CMD_Current:
			updateCurrent();
			updateRest();
			result = true;
			break;
			
		case Constants.CMD_Battery_Capacity:
			updateCapacity();
			result = true;
			break;
			
		case Constants.CMD_Speed:
			updateSpeed();
			result = true;
			break;
			
		// Cruise state is marked handled, but no field on this screen shows it.
		case Constants.CMD_Cruised:
			result = true;
			break;
			
		case Constants.CMD_PAS_mode:
			updatePAS();
			result = true;
			break;
			
		case Constants.CMD_Trip:
			updateTrip();
			result = true;
			break;
			
		case Constants.CMD_Power_Assist_Level_response:
		case Constants.CMD_Power_assist_level_setting:
			updateLevel();
			result = true;
			break;
			
		case Constants.CMD_Wam:
		case Constants.CMD_Wam_response:
			updateWAM();
			result = true;
			break;
			
		case Constants.CMD_CL:
		case Constants.CMD_CL_of_Offline_mode:
			updateCL();
			result = true;
			break;
		}
		
		return result;
	}

	public void updateODO() {
		// The same unit value indexes EBikeApp.UNITS for the suffix, so it must be a valid index
		// there. For example, an odometer of 10 km in miles mode becomes 10 * 0.62137 = 6.2137.
		int unit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		float odo = mStatus.getOdo();
		if (unit == 1) {
			// KM To Miles
			odo *= 0.62137;
		}
		// %3.1f keeps one decimal, so 6.2137 shows as 6.2; the 3 is a minimum width, not a limit.
		mTxtODO.setText(String.format("%3.1f%s", odo, EBikeApp.UNITS[unit]));
	}
	
	private void updateCurrent() {
		float current = mStatus.getCurrent();
		// Two decimals, e.g. 1.5 shows as 1.50A.
		mTxtCurrent.setText(String.format("%3.2fA", current));
	}
	
	private void updateVoltage() {
		float voltage = mStatus.getVoltage();
		mTxtVoltage.setText(String.format("%2.2fV", voltage));
	}
	
	private void updateWAM() {
		mTxtWAM.setText(mStatus.isWAMMode() ? "ON" : "OFF");
	}
	
	private void updatePAS() {
	}
	
	private void updateCL() {
		int cl = mStatus.getCL();
		mTxtCL.setText(String.format("%d%%", cl));
	}
	
	private void updateTrip() {
		int unit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		float trip = mStatus.getTrip();
		if (unit == 1) {
			// KM To Miles
			trip *= 0.62137;
		}
		mTxtTrip.setText(String.format("%3.1f%s", trip, EBikeApp.UNITS[unit]));
	}
	
	private void updateCapacity() {
		int level = mStatus.getBatteryLevel();
		mTxtCapacity.setText(String.format(Locale.getDefault(), "%d%%", level));
	}
	
	private void updateLevel() {
		int level = mStatus.getPowerLevel();
		mTxtLevel.setText(String.valueOf(level));
	}
	
	/**
	 * Current, average and maximum speed all use the same unit conversion and the same suffix
	 * followed by /h.
	 */
	private void updateSpeed() {
		int unit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		float speed = mStatus.getSpeed();
		if (unit == 1) {
			// KM To Miles
			speed *= 0.62137;
		}
		mTxtSpeed.setText(String.format("%3.1f%s/h", speed, EBikeApp.UNITS[unit]));
		
		speed = mStatus.getAVGSpeed();
		if (unit == 1) {
			// KM To Miles
			speed *= 0.62137;
		}
		mTxtAVGSpeed.setText(String.format("%3.1f%s/h", speed, EBikeApp.UNITS[unit]));
		
		speed = mStatus.getMAXSpeed();
		if (unit == 1) {
			// KM To Miles
			speed *= 0.62137;
		}
		mTxtMAXSpeed.setText(String.format("%3.1f%s/h", speed, EBikeApp.UNITS[unit]));
	}
	
	/**
	 * Estimates the remaining range as hours of charge left times speed. The battery capacity is
	 * scaled by the battery percentage and divided by the current draw to give hours. The four
	 * values are read while holding the Status object's lock, so they are taken together under
	 * that lock.
	 */
	private void updateRest() {
		int unit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		
		Status status = mApp.getStatus();
		synchronized (status) {
			int capacity = status.getBatteryCapacity();
			int level = status.getBatteryLevel();
			float current = status.getCurrent();
			float speed = status.getSpeed();
			
			// If either the current or the speed is zero, both fall back to 2 and 6. This avoids
			// dividing by zero and still gives a non-zero range while standing still.
			if (current == 0 || speed == 0) {
				current = 2;
				speed = 6;
			}
			
			// level / 100f is float division, so a level of 50 gives 0.5, not 0. For example,
			// capacity 10, level 50, current 2 and speed 6 give 10 * 0.5 / 2 = 2.5 hours, times 6
			// = 15.0.
			float hours = (capacity * (level / 100f) / current);
			float rest = hours * speed;
			
			if (mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1) {
				// KM To Miles
				rest *= 0.62137;
			}
			
			mTxtRangeDistance.setText(String.format("%.1f%s", rest, EBikeApp.UNITS[unit]));
		}
	}

	@Override
	public void onClick(View v) {
		if (mView == v) {
			getFragmentManager().popBackStack();
		}
	}
}
