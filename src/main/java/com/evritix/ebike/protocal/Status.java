/*
 * Keeps the latest decoded state of the bike: telemetry readings, error flags, mode switches and a
 * short speed history. Updates arrive as Android Handler messages whose what is a command code and
 * whose obj is the already-decoded boxed value, and handleMessage routes each code to a private
 * setter. Every accessor is synchronized on the instance, so one thread can read while the handler
 * thread writes. A CMD_END message marks the state initialized, and CMD_Disconnect resets it
 * through clear().
 */
package com.evritix.ebike.protocal;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedList;

public class Status implements Constants, Handler.Callback {
	private final static String TAG = "EBoxStatus";
	private float mVoltage;
	private float mCurrent;
	private int mBatteryLevel;
	/**
	 * Set only from CMD_Battery_Capacity_AH. Unlike mBatteryLevel, clear() does not reset it.
	 */
	private int mCapacity;
	private int mPowerLevel;
	private float mSpeed;
	/**
	 * Highest speed seen since the last clear(); setSpeed only ever raises it.
	 */
	private float mMAXSpeed;
	private float mOdo;
	private float mTrip;
	private byte mDiameter;
	private byte mCL;
	private boolean mHallError;
	private boolean mThrottleError;
	private boolean mMotorError;
	private boolean mControllerError;
	private boolean mLowVoltageError;
	private boolean mCurrentAbnormal;
	private boolean mBrakeError;
	private boolean mCommunicationError;
	private boolean mHeadLight;
	private boolean mPowerLocker;
	private boolean mBluetoothLocker;
	private boolean mPASMode;
	private boolean mWAMMode;
	private boolean mCCSMode;
	/**
	 * Written only by setOfflineMode; clear() leaves it as it is.
	 */
	private boolean mOfflineMode;
	/**
	 * Becomes true only on CMD_END. Only clear() resets it.
	 */
	private boolean mInitialized;
	private boolean mAskForPrimaryPasswd;

	/**
	 * The last 64 speed samples, oldest first, feeding getAVGSpeed. clear() does not empty it, so
	 * averages can span a disconnect.
	 */
	private LinkedList<Float> mSpeedHistory = new LinkedList<Float>();

	public Status() {
		clear();
	}

	/**
	 * Resets readings, flags and modes to their defaults, with mCL starting at 15 rather than 0.
	 * Called from the constructor and on CMD_Disconnect.
	 */
	public synchronized void clear() {
		Log.d(TAG, "clear");
		
		mInitialized = false;
		mAskForPrimaryPasswd = false;
		
		mHallError = false;
		mThrottleError = false;
		mControllerError = false;
		mLowVoltageError = false;
		mMotorError = false;
		mCurrentAbnormal = false;
		mBrakeError = false;
		mCommunicationError = false;
		
		mDiameter = 0;
		mCurrent = 0;
		mVoltage = 0;
		mBatteryLevel = 0;
		mCL = 15;
		mPowerLevel = 0;
		mSpeed = 0;
		mMAXSpeed = 0;
		mOdo = 0;
		mTrip = 0;
		
		mHeadLight = false;
		mPowerLocker = false;
		mBluetoothLocker = false;
		mPASMode = false;
		mWAMMode = false;
		mCCSMode = false;
	}

	public final synchronized boolean isInitialized() {
		return mInitialized;
	}

	private final synchronized void setInitialized(boolean initialized) {
		mInitialized = initialized;
	}

	public final synchronized boolean isAskForPrimaryPasswd() {
		return mAskForPrimaryPasswd;
	}

	public final synchronized boolean isHallError() {
		return mHallError;
	}

	private final synchronized void setHallError(boolean hallError) {
		this.mHallError = hallError;
	}

	public final synchronized boolean isThrottleError() {
		return mThrottleError;
	}

	private final synchronized void setThrottleError(boolean throttleError) {
		this.mThrottleError = throttleError;
	}

	public final synchronized boolean isControllerError() {
		return mControllerError;
	}

	private final synchronized void setControllerError(boolean controllerError) {
		this.mControllerError = controllerError;
	}

	public final synchronized boolean isLowVoltageError() {
		return mLowVoltageError;
	}

	private final synchronized void setLowVoltageError(boolean lowVoltageError) {
		this.mLowVoltageError = lowVoltageError;
	}

	public final synchronized boolean isMotorError() {
		return mMotorError;
	}

	private final synchronized void setMotorError(boolean motorError) {
		this.mMotorError = motorError;
	}

	public final synchronized boolean isCurrentAbnormal() {
		return mCurrentAbnormal;
	}

	private final synchronized void setCurrentAbnormal(boolean currentAbnormal) {
		mCurrentAbnormal = currentAbnormal;
	}

	public final synchronized boolean isBrakeError() {
		return mBrakeError;
	}

	private final synchronized void setBrakeError(boolean brakeError) {
		this.mBrakeError = brakeError;
	}

	public final synchronized boolean isCommunicationError() {
		return mCommunicationError;
	}

	private final synchronized void setCommunicationError(boolean error) {
		mCommunicationError = error;
	}

	public final synchronized byte getDiameter() {
		return mDiameter;
	}

	private final synchronized void setDiameter(byte diameter) {
		this.mDiameter = diameter;
	}

	/**
	 * Returns the stored byte widened to int, so a stored value above 127 comes back negative.
	 */
	public final synchronized int getCL() {
		return mCL;
	}

	private final synchronized void setCL(byte cl) {
		this.mCL = cl;
	}

	public final synchronized float getCurrent() {
		return mCurrent;
	}

	private final synchronized void setCurrent(float current) {
		this.mCurrent = current;
	}

	public final synchronized float getVoltage() {
		return mVoltage;
	}

	private final synchronized void setVoltage(float voltage) {
		this.mVoltage = voltage;
	}

	public final synchronized int getBatteryLevel() {
		return mBatteryLevel;
	}

	private final synchronized void setBatteryLevel(int batteryLevel) {
		this.mBatteryLevel = batteryLevel;
	}

	public final synchronized int getPowerLevel() {
		return mPowerLevel;
	}

	private final synchronized void setPowerLevel(int powerLevel) {
		this.mPowerLevel = powerLevel;
	}

	public final synchronized float getSpeed() {
		return mSpeed;
	}

	/**
	 * Averages the stored samples, so history 10, 20, 30 gives 20. With no samples recorded it
	 * divides 0 by 0 and returns NaN.
	 */
	public final synchronized float getAVGSpeed() {
		float sum = 0F;
		int max = mSpeedHistory.size();
		for (float speed : mSpeedHistory) {
			sum += speed;
		}

		return sum / max;
	}

	public final synchronized float getMAXSpeed() {
		return mMAXSpeed;
	}

	/**
	 * With 64 samples already stored, a 65th is appended and the oldest removed, which keeps the
	 * window at 64.
	 */
	private final synchronized void setSpeed(float speed) {
		this.mSpeed = speed;
		if (mSpeed > mMAXSpeed)
			mMAXSpeed = mSpeed;
		mSpeedHistory.addLast(mSpeed);
		while (mSpeedHistory.size() > 64)
			mSpeedHistory.removeFirst();
	}

	public final synchronized float getOdo() {
		return mOdo;
	}

	private final synchronized void setOdo(float odo) {
		this.mOdo = odo;
	}

	public final synchronized float getTrip() {
		return mTrip;
	}

	private final synchronized void setTrip(float trip) {
		this.mTrip = trip;
	}

	public final synchronized int getBatteryCapacity() {
		return mCapacity;
	}

	private final synchronized void setBatteryCapacity(int capacity) {
		this.mCapacity = capacity;
	}

	public final synchronized boolean isHeadLightOn() {
		return mHeadLight;
	}

	private final synchronized void setHeadLight(boolean headLight) {
		this.mHeadLight = headLight;
	}

	public final synchronized boolean isPowerLocker() {
		return mPowerLocker;
	}

	private final synchronized void setPowerLocker(boolean powerLocker) {
		this.mPowerLocker = powerLocker;
	}

	public final synchronized boolean isBluetoothLocker() {
		return mBluetoothLocker;
	}

	private final synchronized void setBluetoothLocker(boolean bluetoothLocker) {
		this.mBluetoothLocker = bluetoothLocker;
	}

	public final synchronized boolean isPASMode() {
		return mPASMode;
	}

	private final synchronized void setPASMode(boolean pasMode) {
		mPASMode = pasMode;
	}

	public final synchronized boolean isWAMMode() {
		return mWAMMode;
	}

	private final synchronized void setWAMMode(boolean wamMode) {
		mWAMMode = wamMode;
	}

	public final synchronized boolean isCCSMode() {
		return mCCSMode;
	}

	private final synchronized void setCCSMode(boolean ccsMode) {
		mCCSMode = ccsMode;
	}

	public final synchronized boolean isOfflineMode() {
		return mOfflineMode;
	}

	/**
	 * Public, unlike the other setters, so callers set this flag directly.
	 */
	public final synchronized void setOfflineMode(boolean offline) {
		this.mOfflineMode = offline;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean rval = true;
		switch (msg.what) {
		// Codes above 0x7F are also the command bytes Controller sends; some share a field with
		// a second code.
		case CMD_Power_assist_level_setting:
		case CMD_Power_Assist_Level_response:
			setPowerLevel((Integer) msg.obj);
			break;
		case CMD_diameter_setting:
			setDiameter((Byte) msg.obj);
			break;
		case CMD_PAS_mode:
			// Mode and lock flags are true only for payload 1; any other value, 2 included, reads
			// as off.
			setPASMode(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_CL_of_Offline_mode:
		case CMD_CL:
			setCL((Byte) msg.obj);
			break;
		case CMD_Bluetooth_Locker:
			setBluetoothLocker(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_Power_Locker:
			setPowerLocker(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_Wam_response:
		case CMD_Wam:
			setWAMMode(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_Disconnect:
			Log.i(TAG, "CMD_Disconnect");
			clear();
			break;
		case CMD_Head_Light_Power:
			setHeadLight(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_Hall_sensor:
			// Error flags are true only when the payload equals SENSOR_FAIL and false for any
			// other value, so each report overwrites the previous state.
			setHallError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Throttle:
			setThrottleError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Controller:
			setControllerError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Low_voltage:
			setLowVoltageError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Motor:
			setMotorError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Current_abnormal:
			setCurrentAbnormal(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_brake:
			setBrakeError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_communication:
			setCommunicationError(((Byte) msg.obj).byteValue() == SENSOR_FAIL);
			break;
		case CMD_Head_Light_Status:
			// Headlight status reported inverted: 0 means on
			setHeadLight(((Byte) msg.obj).byteValue() == STATUS_ON);
			break;
		case CMD_Current:
			setCurrent((Float) msg.obj);
			break;
		case CMD_Voltage:
			setVoltage((Float) msg.obj);
			break;
		case CMD_Battery_Capacity:
			// CMD_Battery_Capacity feeds the battery level, while getBatteryCapacity is fed by
			// CMD_Battery_Capacity_AH below.
			setBatteryLevel((Integer) msg.obj);
			break;
		case CMD_Speed:
			setSpeed((Float) msg.obj);
			break;
		case CMD_Odo:
			setOdo((Float) msg.obj);
			break;
		case CMD_Trip:
			setTrip((Float) msg.obj);
			break;
		case CMD_Cruised:
			setCCSMode(((Byte) msg.obj).byteValue() == 1);
			break;
		case CMD_Battery_Capacity_AH:
			setBatteryCapacity((Integer) msg.obj);
			break;
		case CMD_END:
			Log.i(TAG, "CMD_END");
			setInitialized(true);
			break;
		default:
			String format = "Unhandle message: %s, OBJ=%s";

			// Look up the command's constant name for logging
			byte cmd = (byte) msg.what;
			String key = "Unknow";
			// Scans every public CMD_ constant. A field that cannot be read as a byte throws, and
			// the exception is logged. If several constants share the value, the last one scanned
			// wins.
			for (Field field : Constants.class.getFields()) {
				if (field.getName().startsWith("CMD_")) {
					try {
						if (field.getByte(null) == cmd) {
							key = field.getName();
						}
					} catch (Exception e) {
						Log.e("Const", "cmd2String: cmd=" + cmd, e);
					}
				}
			}

			Log.w(TAG, String.format(format, key, msg.obj));
			rval = false;
			break;
		}

		return rval;
	}

}
