/*
 * Shows the live ride dashboard (speed, power level, battery, remaining range, trip distance,
 * elapsed time, headlight, WAM and warning state) and handles the password prompts for the
 * connection. mApp delivers protocol messages to handleMessage once onViewCreated registers this
 * fragment as a callback. Each message code picks an update method, and every update method
 * rereads mApp.getStatus() rather than using the message contents. The same handler also runs a
 * self-rescheduling one-second clock tick. A receiver on the phone's own battery makes the battery
 * text blink, and the end of the blink calls back into the activity. Clicks either send commands
 * through mApp or replace the content area with another fragment on the back stack.
 */
package com.evritix.ebike.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.EBoxActivity;
import com.evritix.ebike.R;
import com.evritix.ebike.protocal.Constants;
import com.evritix.ebike.protocal.Status;
import com.evritix.ebike.widget.ResourcePaser;

import java.util.Locale;

public class MeterFragment extends Fragment implements Handler.Callback,
		View.OnClickListener, DialogInterface.OnClickListener, Animator.AnimatorListener {

	/**
	 * Argument key under which getInstance stores the first flag.
	 */
	private static final String KEY_FIRST = "key.FIRST";

	/**
	 * What-code for clock ticks posted to mHandler, dispatched in handleMessage next to the
	 * protocol command codes.
	 */
	private static final int MSG_TIME_TICK = 0xfffe;

	private EBikeApp mApp;

	private SharedPreferences mPrefs;

	private TextView mTxtBattery, mTxtDistance, mTxtLevel, mTxtRest,
			mTxtSpeed, mTxtSpeedUnit, mTxtTime;

	private ImageView mImgBattery, mImgLevel, mImgLight, mImgSpeed, mImgWAM,
			mImgWarning;
	
	private BroadcastReceiver mReceiver;

	/**
	 * Its callback is this fragment; it carries the once-per-second MSG_TIME_TICK chain that
	 * updateTime schedules.
	 */
	private Handler mHandler;

	private EditText mEditPrimaryPassword, mEditSecondaryPassword;

	/**
	 * Built once in onCreate and reused; handleMessage checks isShowing on all three so the
	 * prompts never stack on top of each other.
	 */
	private AlertDialog mDialogPrimaryPasswordRequest,
			mDialogSecondaryPasswordRequest, mDialogPasswordError;

	/**
	 * The flag is stored in the arguments Bundle, so it survives the fragment being re-created by
	 * the framework.
	 */
	public static MeterFragment getInstance(boolean first) {
		MeterFragment f = new MeterFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_FIRST, first);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
		mPrefs = mApp.getSharedPreferences();
		mHandler = new Handler(this);

		// Each password dialog inflates its own copy of the layout so it gets its own EditText.
		// Both are non-cancelable, so only OK or Cancel can close them, and both buttons go to
		// onClick(DialogInterface, int).
		View v = View.inflate(getActivity(), R.layout.dialog_password, null);
		mEditPrimaryPassword = (EditText) v.findViewById(android.R.id.edit);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.input_primary_password);
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.setCancelable(false);
		mDialogPrimaryPasswordRequest = builder.create();

		v = View.inflate(getActivity(), R.layout.dialog_password, null);
		mEditSecondaryPassword = (EditText) v.findViewById(android.R.id.edit);
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.input_password);
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.setCancelable(false);
		mDialogSecondaryPasswordRequest = builder.create();

		// Only an OK button; pressing it disconnects and closes the activity.
		builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setMessage(R.string.password_error);
		builder.setPositiveButton(android.R.string.ok, this);
		mDialogPasswordError = builder.create();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_meter, container, false);
		mTxtTime = (TextView) v.findViewById(R.id.txt_travel_time);
		mTxtDistance = (TextView) v.findViewById(R.id.txt_distance);
		mTxtRest = (TextView) v.findViewById(R.id.txt_rest);
		mTxtLevel = (TextView) v.findViewById(R.id.txt_level);
		mTxtSpeed = (TextView) v.findViewById(R.id.txt_speed);
		mTxtSpeedUnit = (TextView) v.findViewById(R.id.txt_speed_unit);
		mTxtBattery = (TextView) v.findViewById(R.id.txt_battery);
		mImgLight = (ImageView) v.findViewById(R.id.img_light);
		mImgLevel = (ImageView) v.findViewById(R.id.img_power_level);
		mImgSpeed = (ImageView) v.findViewById(R.id.img_speed);
		mImgBattery = (ImageView) v.findViewById(R.id.img_battery);
		mImgWAM = (ImageView) v.findViewById(R.id.img_wam);
		mImgWarning = (ImageView) v.findViewById(R.id.img_err);

		// Speed and battery numbers get one font; labels and the other values get the second.
		AssetManager mgr = getActivity().getAssets();
		Typeface tf = Typeface.createFromAsset(mgr, "fonts/dinengschriftstd.ttf");
		mTxtSpeed.setTypeface(tf);
		mTxtBattery.setTypeface(tf);

		tf = Typeface.createFromAsset(mgr, "fonts/dinmittelschriftstd.ttf");
		TextView txtTimeLabel = (TextView) v.findViewById(R.id.txt_time_lebel);
		txtTimeLabel.setTypeface(tf);
		mTxtTime.setTypeface(tf);
		mTxtSpeedUnit.setTypeface(tf);
		mTxtLevel.setTypeface(tf);
		mTxtDistance.setTypeface(tf);
		TextView txtDistanceLabel = (TextView) v
				.findViewById(R.id.txt_distance_label);
		txtDistanceLabel.setTypeface(tf);
		mTxtRest.setTypeface(tf);
		TextView txtRestLabel = (TextView) v.findViewById(R.id.txt_rest_label);
		txtRestLabel.setTypeface(tf);
		TextView txtBatteryLabel = (TextView) v
				.findViewById(R.id.txt_battery_label);
		txtBatteryLabel.setTypeface(tf);

		// Every tappable view gets both this click listener and the shared mApp.TTV touch
		// listener.
		mTxtBattery.setOnClickListener(this);
		mTxtBattery.setOnTouchListener(mApp.TTV);
		mImgWarning.setOnClickListener(this);
		mImgWarning.setOnTouchListener(mApp.TTV);
		mImgWAM.setOnClickListener(this);
		mImgWAM.setOnTouchListener(mApp.TTV);
		mImgLight.setOnClickListener(this);
		mImgLight.setOnTouchListener(mApp.TTV);
		v.findViewById(R.id.img_level_up).setOnClickListener(this);
		v.findViewById(R.id.img_level_up).setOnTouchListener(mApp.TTV);
		v.findViewById(R.id.img_level_down).setOnClickListener(this);
		v.findViewById(R.id.img_level_down).setOnTouchListener(mApp.TTV);
		v.findViewById(R.id.img_settings).setOnClickListener(this);
		v.findViewById(R.id.img_settings).setOnTouchListener(mApp.TTV);
		v.findViewById(R.id.img_details).setOnClickListener(this);
		v.findViewById(R.id.img_details).setOnTouchListener(mApp.TTV);
		return v;
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registering before the first refresh means a message arriving now is not lost; the
		// update calls below then fill every field from the current status.
		mApp.addCallback(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registered on mApp rather than the activity, so onDestroyView must unregister through
		// mApp as well.
		mApp.registerReceiver(mReceiver = new BatteryStateReceiver(), filter);
		updateBattery();
		updateError();
		updateLevel();
		updateLight();
		updateWAM();
		updateRest();
		updateSpeed();
		// Also starts the one-second tick chain.
		updateTime();
		updateTrip();
		updateUnit();
		
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The blink may end after the fragment has left its activity.
		if (getActivity() != null)
			((EBoxActivity)getActivity()).checkOffline(null, true);
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onDestroyView() {
		try {
			// Any exception here is swallowed so teardown always goes on to remove the callback
			// and stop the clock.
			mApp.unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		mApp.removeCallback(this);
		// The clock stops with the view; onViewCreated starts it again through updateTime.
		mHandler.removeMessages(MSG_TIME_TICK);
		super.onDestroyView();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean used = true;
		switch (msg.what) {
		case Constants.CMD_Power_assist_level_setting:
		case Constants.CMD_Power_Assist_Level_response:
			updateLevel();
			break;
		case Constants.CMD_PAS_mode:
		case Constants.CMD_Cruised:
			// handled, nothing to show
			break;
		case Constants.CMD_Wam_response:
		case Constants.CMD_Wam:
			updateWAM();
			break;
		case Constants.CMD_Disconnect:
			// The remote side ended the session, so IO is closed and the activity finishes.
			mApp.closeIO(false);
			getActivity().finish();
			break;
		case Constants.CMD_Head_Light_Power:
		case Constants.CMD_Head_Light_Status:
			updateLight();
			break;
    	case Constants.CMD_Primary_Password_Request:
    		// primary password requested
    		if(!mDialogPasswordError.isShowing() && !mDialogPrimaryPasswordRequest.isShowing()) {
    			mEditPrimaryPassword.setText("");
    			mDialogPrimaryPasswordRequest.show();
    		}
    		break;
    	case Constants.CMD_Password_Request:
    		// secondary password requested
    		if(!mDialogPasswordError.isShowing() && !mDialogSecondaryPasswordRequest.isShowing()) {
    			mEditSecondaryPassword.setText("");
    			mDialogSecondaryPasswordRequest.show();
    		}
    		break;
    	case Constants.CMD_Password_error:
    		// password rejected
    		if(!mDialogPrimaryPasswordRequest.isShowing() && !mDialogSecondaryPasswordRequest.isShowing() && !mDialogPasswordError.isShowing())
    			mDialogPasswordError.show();
    		break;
		// The eight fault codes each refresh the one combined warning icon.
		case Constants.CMD_Hall_sensor:
		case Constants.CMD_Throttle:
		case Constants.CMD_Controller:
		case Constants.CMD_Low_voltage:
		case Constants.CMD_Motor:
		case Constants.CMD_Current_abnormal:
		case Constants.CMD_brake:
		case Constants.CMD_communication:
			updateError();
			break;
		case Constants.CMD_Speed:
			updateSpeed();
			// speed also changes the remaining range
		case Constants.CMD_Current:
			updateRest();
			break;
		case Constants.CMD_Battery_Capacity:
			updateBattery();
			updateRest();
			break;
		case Constants.CMD_Odo:
			updateTrip();
			break;
		case MSG_TIME_TICK:
			updateTime();
			break;
		default:
			// Unknown codes report false so the message counts as unhandled here.
			used = false;
			break;
		}
		return used;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_settings:
			// Settings, status and detail screens replace layout_content and go on the back stack,
			// so Back returns to this dashboard.
			getFragmentManager().beginTransaction()
					.replace(R.id.layout_content, new SettingsFragment())
					.addToBackStack("settings").commit();
			break;
		case R.id.img_level_up:
			mApp.powerUp();
			break;
		case R.id.img_level_down:
			mApp.powerDown();
			break;
		case R.id.txt_battery:
			((EBoxActivity)getActivity()).checkOffline(null, false);
			break;
		case R.id.img_light:
			mApp.toggleHeadLight();
			break;
		case R.id.img_err:
			getFragmentManager().beginTransaction()
					.replace(R.id.layout_content, new StatusFragment())
					.addToBackStack("status").commit();
			break;
		case R.id.img_wam:
			mApp.toggleWAMMode();
			break;
		case R.id.img_details:
			getFragmentManager().beginTransaction()
					.replace(R.id.layout_content, new DetailFragment())
					.addToBackStack("detail").commit();
			break;
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every dialog button vibrates first, whichever dialog it belongs to.
		mApp.vibrate();
		// The dialog is identified by reference, since all three share this one listener.
		if(mDialogPrimaryPasswordRequest == dialog && DialogInterface.BUTTON_POSITIVE == which) {
			String pwd = mEditPrimaryPassword.getText().toString();
			mApp.sendPrimaryPassword(pwd);
		} else if(mDialogPrimaryPasswordRequest == dialog && DialogInterface.BUTTON_NEGATIVE == which) {
			// Declining the primary password disconnects and leaves the screen.
			mApp.sendDisconnect(false);
			getActivity().finish();
		} else if(mDialogSecondaryPasswordRequest == dialog && DialogInterface.BUTTON_POSITIVE == which) {
			String pwd = mEditSecondaryPassword.getText().toString();
			mApp.sendSecondaryPassword(pwd);
			mApp.setCL(15);
		} else if(mDialogSecondaryPasswordRequest == dialog && DialogInterface.BUTTON_NEGATIVE == which) {
			mApp.sendDisconnect(false);
			getActivity().finish();
		} else if(mDialogPasswordError == dialog) { 
			Log.d("Main","here");
			mApp.sendDisconnect(false);
			mApp.closeIO(false);
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
		
	}

	private void updateLight() {
		int imgOff = R.drawable.spboard_btn_light_off, imgOn = R.drawable.spboard_btn_light_on;
		boolean lightOn = mApp.getStatus().isHeadLightOn();
		mImgLight.setBackgroundResource(lightOn ? imgOn : imgOff);
	}

	private void updateSpeed() {
		// When the GPS-speed preference is set, the speed text and image are not touched here and
		// keep whatever they last showed.
		if (!mPrefs.getBoolean(EBikeApp.KEY_SPEED_FROM_GPS, false)) {
			double value = mApp.getStatus().getSpeed();
			// Distance-unit preference 1 scales km-based values by 0.62137; updateTrip and
			// updateRest do the same.
			if (mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1)
				value *= 0.62137;
			mTxtSpeed.setText(String.format("%.1f", value));
			// The speed image is chosen from the already scaled value.
			int imgSpeed = ResourcePaser.getSpeedImage(getActivity(), value);
			mImgSpeed.setImageResource(imgSpeed);
		}
	}

	private void updateTrip() {
		int distanceUnit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		// The preference is used as an index into EBikeApp.UNITS, so it must stay within that
		// array.
		String distanceUnitStr = EBikeApp.UNITS[distanceUnit];
		float odo = mApp.getStatus().getOdo();
		if (mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1)
			odo *= 0.62137;
		// Odo 10.0 with unit 1 becomes 6.2137 and is shown as "6.2" followed by the unit suffix.
		mTxtDistance.setText(String.format("%.1f%s", odo, distanceUnitStr));
	}

	private void updateTime() {
		// Drops any pending tick first so repeated calls, such as one from onViewCreated, never
		// start a second chain.
		mHandler.removeMessages(MSG_TIME_TICK);
		long timeElapsed = System.currentTimeMillis() - mApp.getStartTime();
		// 3,723,000 ms elapsed gives 1 h, 2 min, 3 s and shows "01:02:03"; hours wrap at 24.
		long hr = timeElapsed / (1000 * 60 * 60) % 24;
		long min = timeElapsed / (1000 * 60) % 60;
		long sec = timeElapsed / 1000 % 60;
		String format = "%02d:%02d:%02d";
		mTxtTime.setText(String.format(format, hr, min, sec));
		// Reschedules itself; onDestroyView removes the pending tick to stop the chain.
		mHandler.sendEmptyMessageDelayed(MSG_TIME_TICK, 1000);
	}

	private void updateBattery() {
		// This is the bike's battery level from the protocol status, not the phone's.
		final int level = mApp.getStatus().getBatteryLevel();
		final int resId = ResourcePaser.getBatteryLevelImage(getActivity(),
				level);
		mImgBattery.setImageResource(resId);
		mTxtBattery.setText(String.format("%d%%", level));
	}

	private void updateError() {
		// Eight fault flags are ORed into one value, so any single fault switches the icon to its
		// error image.
		boolean error = false;
		error |= mApp.getStatus().isBrakeError();
		error |= mApp.getStatus().isCommunicationError();
		error |= mApp.getStatus().isControllerError();
		error |= mApp.getStatus().isCurrentAbnormal();
		error |= mApp.getStatus().isHallError();
		error |= mApp.getStatus().isLowVoltageError();
		error |= mApp.getStatus().isMotorError();
		error |= mApp.getStatus().isThrottleError();
		int imgNoError = R.drawable.spboard_btn_error_a, imgError = R.drawable.spboard_btn_error_b;
		mImgWarning.setImageResource(error ? imgError : imgNoError);
	}

	private void updateLevel() {
		int level = mApp.getStatus().getPowerLevel();
		mTxtLevel.setText(String.valueOf(level));
		int imgLevel = ResourcePaser.getPowerLevelImage(getActivity(), level);
		mImgLevel.setImageResource(imgLevel);
	}

	private void updateRest() {
		int distanceUnit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		String distanceUnitStr = EBikeApp.UNITS[distanceUnit];
		final Status s = mApp.getStatus();
		
		// The four inputs are read while holding the Status object's monitor.
		synchronized (s) {
			final int capacity = s.getBatteryCapacity();
			final int level = s.getBatteryLevel();
			float current = s.getCurrent(), speed = s.getSpeed();

			// fall back to defaults when the bike is standing still
			if (current == 0 || speed == 0) {
				current = 2;
				speed = 6;
			}

			// Capacity 10, level 50, current 2, speed 6: 10 × 0.5 = 5, 5 / 2 = 2.5, 2.5 × 6 =
			// 15.0.
			float rest = (capacity * (level / 100.0f)) / current * speed;
			if (mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1)
				rest *= 0.62137;
			mTxtRest.setText(String.format("%.1f%s", rest, distanceUnitStr));
		}
	}

	private void updateWAM() {
		int imgOff = R.drawable.spboard_btn_wam_a, imgOn = R.drawable.spboard_btn_wam_b;
		mImgWAM.setImageResource(mApp.getStatus().isWAMMode() ? imgOn : imgOff);
	}

	private void updateUnit() {
		int distanceUnit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		// The unit string is uppercased in the default locale and "/H" is appended.
		String distanceUnitStr = EBikeApp.UNITS[distanceUnit];
		mTxtSpeedUnit.setText(new StringBuilder(
				distanceUnitStr.toUpperCase(Locale.getDefault())).append("/H")
				.toString());
	}

	/**
	 * Watches the phone's battery, not the bike's, and makes mTxtBattery blink when it runs low.
	 */
	private class BatteryStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// While the phone is plugged in, no check is made.
				if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0)
					return;
				
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// If level or scale is missing, 50 is used. For example, level 40 of scale 200
				// gives 20.
				int percent = 50;
				if ((level != -1) && (scale != -1))
					percent = (int) ((float) level / scale * 100.0F);
				// The threshold is 0.8 times the status CL value; CL 15 gives 12.0, so 11 percent
				// triggers the blink.
				if (percent < mApp.getStatus().getCL() * 0.8f) {
					Log.w("MF", "CL.8f action");
					// Alpha animates toward 0.2 over 3000 ms, and CycleInterpolator(6) makes it
					// oscillate six times. With this fragment as the listener, onAnimationEnd runs
					// when it finishes.
					mTxtBattery.animate()
							.setInterpolator(new CycleInterpolator(6))
							.alphaBy(1).alpha(0.2f).setDuration(3000)
							.setListener(MeterFragment.this).start();
				}

			}
		}

	}
}
