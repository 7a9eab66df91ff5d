/*
 * Keeps the one shared Status for the bike and turns screen actions into commands for the
 * controller over the current Connection. connect builds that Connection around this app's
 * Handler. Each message it posts comes back through handleMessage, which sends it on to every
 * screen that has registered with addCallback. The toggle methods read the current flag from
 * Status and send the opposite value, and setPowerLevel clamps before sending. A battery receiver
 * registered in onCreate calls checkWakeUp, which reopens the meter screen after offline mode once
 * the battery rule stops holding. The command methods use mConnection, so connect must come first.
 */
package com.evritix.ebike;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evritix.ebike.protocal.Connection;
import com.evritix.ebike.protocal.Constants;
import com.evritix.ebike.protocal.Status;
import com.evritix.ebike.protocal.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA only starts sending crash reports once ACRA.init runs in onCreate.
 */
@ReportsCrashes(formKey = "", formUri = "https://acrareporter.example/acrareport",

formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", // HTTP basic auth username
formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD" )
public class EBikeApp extends Application implements Callback, Constants
{
	public final static String KEY_BRIGHTNESS = "key_brightness";
	public final static String KEY_VIBRATE = "key_vibrate";
	public final static String KEY_LAST_CONNECT = "key_last_connect";
	public final static String KEY_SPEED_FROM_GPS = "key_speed_from_gps";
	/**
	 * Holds an int that indexes UNITS: 0 means km and 1 means mi.
	 */
	public final static String KEY_DISTANCE_UNIT = "key_distance_unit";
	public final static String[] UNITS = new String[] { "km", "mi" };

	private final static String TAG = EBikeApp.class.getSimpleName();

	private SharedPreferences mPrefs;
	private Vibrator mVibrator;
	/**
	 * One touch listener shared by any view that should buzz when pressed.
	 */
	public final TouchVibrate TTV = new TouchVibrate();

	/**
	 * Created once and never replaced; each Connection is given this same object, and closeIO
	 * clears it rather than swapping it.
	 */
	private final Status mStatus;
	/**
	 * A synchronized list, so that add and remove cannot interleave with the toArray copy made in
	 * handleMessage.
	 */
	private final List<Callback> mCallbacks;
	/**
	 * Null until connect runs, and set back to null by closeIO.
	 */
	private Connection mConnection;
	private Handler mHandler;
	/**
	 * Wall-clock milliseconds taken in connect; it stays 0 until the first connect.
	 */
	private long mStartTime;

	public EBikeApp()
	{
		mStatus = new Status();
		mCallbacks = Collections.synchronizedList(new ArrayList<Handler.Callback>());
	}

	public static EBikeApp get(Context context)
	{
		// Works when given an activity, a service or the app itself; the cast needs EBikeApp to be
		// the application class.
		return (context instanceof EBikeApp) ? (EBikeApp) context : (EBikeApp) context.getApplicationContext();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		ACRA.init(this);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Built in onCreate on the main thread, so connection messages and every registered
		// callback run on the main looper.
		mHandler = new Handler(this);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		IntentFilter i = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so checkWakeUp runs once straight after
		// registration and then on each later change.
		registerReceiver(new BatteryStateReceiver(), i);
	}

	/**
	 * Status sees each message before the callbacks, so they read already updated state. The |=
	 * does not short-circuit, so every callback runs even after one has returned true. A copy of
	 * the list is walked, since a callback may remove itself while it handles the message.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = false;
		handled |= mStatus.handleMessage(msg);
		for (Callback cb : mCallbacks.toArray(new Callback[0]))
			handled |= cb.handleMessage(msg);
		return handled;
	}

	public void applyBrightness(Window w)
	{
		// With no value saved, -1 is applied, which tells the window to follow the system
		// brightness. A saved 0 is raised to 0.01 so the window never gets exactly zero
		// brightness.
		float v = mPrefs.getFloat(KEY_BRIGHTNESS, -1);
		if (v == 0)
			v = 0.01f;
		WindowManager.LayoutParams lp = w.getAttributes();
		// The button backlight gets the same value as the screen.
		lp.screenBrightness = lp.buttonBrightness = v;
		w.setAttributes(lp);
	}

	public void vibrate()
	{
		// Vibration is on when the preference was never set, and each buzz lasts 100 ms.
		if (mPrefs.getBoolean(KEY_VIBRATE, true))
			mVibrator.vibrate(100);
	}

	public void addCallback(Callback cb)
	{
		mCallbacks.add(cb);
	}

	public void removeCallback(Callback cb)
	{
		mCallbacks.remove(cb);
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public Status getStatus()
	{
		return mStatus;
	}

	public boolean isOfflineMode()
	{
		return mStatus.isOfflineMode();
	}

	public void toggleHeadLight()
	{
		int v;
		// Status is not changed here; the new headlight state shows up only after messages update
		// Status.
		if (mStatus.isHeadLightOn())
			v = 0;
		else
			v = 1;
		mConnection.getController().sendHeadLight((byte) v);
	}

	public void powerUp()
	{
		setPowerLevel(mStatus.getPowerLevel() + 1);
	}

	public void powerDown()
	{
		setPowerLevel(mStatus.getPowerLevel() - 1);
	}

	public void setPowerLevel(int level)
	{
		// With the level already at MAX_POWER_LEVEL, powerUp asks for one more, the clamp brings
		// it back, and the same level is sent again.
		if (level > MAX_POWER_LEVEL)
			level = MAX_POWER_LEVEL;
		if (level < MIN_POWER_LEVEL)
			level = MIN_POWER_LEVEL;

		mConnection.getController().sendAssistLevel((byte) level);
	}

	public void toggleCCSMode()
	{
		int v;
		if (mStatus.isCCSMode())
			v = 0;
		else
			v = 1;
		mConnection.getController().sendCCSMode((byte) v);
	}

	public void togglePASMode()
	{
		int v;
		if (mStatus.isPASMode())
			v = 0;
		else
			v = 1;
		mConnection.getController().sendPASMode((byte) v);
	}

	public void toggleWAMMode()
	{
		int v;
		if (mStatus.isWAMMode())
			v = 0;
		else
			v = 1;
		mConnection.getController().sendWAMMode((byte) v);
	}

	public void clearTrip()
	{
		mConnection.getController().sendClearTrip();
	}

	public void sendDiameter(byte diameter)
	{
		mConnection.getController().sendDiameter(diameter);
	}

	public void sendChangePassword(String text)
	{
		// All three password senders put the text through normalizePassword before handing the
		// bytes to the controller.
		byte[] buff = Tools.normalizePassword(text);
		mConnection.getController().sendChangePassword(buff);
	}

	public void sendSecondaryPassword(String text)
	{
		byte[] buff = Tools.normalizePassword(text);
		mConnection.getController().sendSecondaryPassword(buff);
	}

	public void sendPrimaryPassword(String text)
	{
		byte[] buff = Tools.normalizePassword(text);
		mConnection.getController().sendPrimaryPassword(buff);
	}

	public void setCL(int cl)
	{
		// The byte cast keeps only the low 8 bits, so 300 is sent as 44. offlineCondition compares
		// the battery percent with the value Status returns from getCL.
		mConnection.getController().sendCL((byte) cl);
	}

	public void setPowerLock(boolean v)
	{
		mConnection.getController().sendPowerLock((byte) (v ? 1 : 0));
	}

	public void setBluetoothLock(boolean v)
	{
		mConnection.getController().sendBluetoothLock((byte) (v ? 1 : 0));
	}

	public void setOfflineMode(boolean v)
	{
		// Recorded in Status too, so that the battery receivers can wake the app up later.
		mStatus.setOfflineMode(v);
		mConnection.getController().sendOfflineMode((byte) (v ? 1 : 0));
	}

	public void sendDisconnect(boolean fromSetting)
	{
		// This is the one command that does nothing when there is no connection, so it can run
		// after closeIO.
		if (mConnection != null)
		{
			mConnection.getController().sendDisconnectRequest((byte) (fromSetting ? 1 : 0));
		}
	}

	public void checkDisconnectBroadcast(BluetoothDevice device)
	{
		// report the lost device to the callbacks
		if (mConnection != null && mConnection.getDevice().equals(device))
			mHandler.sendEmptyMessage(CMD_Disconnect);
	}

	public void connect(BluetoothDevice device) throws IOException
	{
		Log.d(TAG, "connect");
		// Holds up the calling thread for 200 ms before the connection is built.
		SystemClock.sleep(200);

		// Any earlier connection is overwritten here without being closed; closeIO is the method
		// that closes one.
		mConnection = new Connection(mStatus, device);
		mConnection.setHandler(mHandler);
		// isConnected uses isAlive on this started connection.
		mConnection.start();
		mStartTime = System.currentTimeMillis();
		String addr = device.getAddress();
		// commit writes the address before returning, keyed by KEY_LAST_CONNECT.
		mPrefs.edit().putString(KEY_LAST_CONNECT, addr).commit();
		// Keeps the service notification up for as long as the connection lasts.
		EBikeService.start(this);
	}

	/**
	 * With offline true, Status keeps its values and the service keeps running for the wake-up.
	 * Otherwise the values are cleared and the service is stopped.
	 */
	public void closeIO(boolean offline)
	{
		Log.d(TAG, "closeIO");
		if (mConnection != null)
		{
			mConnection.close();
			mConnection = null;
		}
		if (!offline)
		{
			getStatus().clear();
			EBikeService.stop(this);
		}
	}

	public boolean isConnected()
	{
		// After the connection ends on its own but before closeIO runs, this is false even though
		// mConnection is not null.
		return mConnection != null && mConnection.isAlive();
	}

	private class TouchVibrate implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				vibrate();
			// Returning false lets the touch go on to the view's own click handling.
			return false;
		}

	}

	public void checkWakeUp(Intent batteryStatus)
	{
		// Fires only while offline mode is set and the low-battery rule no longer holds, meaning
		// the phone is charging or at or above CL. NEW_TASK is needed because the start comes from
		// the application context. CLEAR_TOP brings back an existing EBoxActivity and drops
		// whatever is above it.
		if (isOfflineMode() && !offlineCondition(batteryStatus))
		{
			EBikeService.start(this);
			Intent i = new Intent(this, EBoxActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	public boolean offlineCondition(Intent batteryStatus)
	{
		// An intent that is not a battery intent is replaced by the last sticky battery broadcast,
		// read with a null receiver.
		if (batteryStatus == null || !Intent.ACTION_BATTERY_CHANGED.equals(batteryStatus.getAction()))
			batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// Any plug source counts as charging, and charging always makes the result false.
		boolean charging = plugged > 0;

		if (!charging)
		{
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// 50 is used when level or scale is missing. For example, level 15 with scale 100
			// gives 15, which returns true when CL is 20. Level 150 with scale 200 gives 75.
			int percent = 50;
			if (level != -1 && scale != -1)
				percent = (int) ((float) level / scale * 100);
			Log.w("App", "percent: " + percent);
			if (percent < getStatus().getCL())
				return true;
		}
		return false;
	}

	public LocationManager getLocationManager()
	{
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	public SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Lives as long as the app, unlike the receiver each EBoxActivity registers.
	 */
	private class BatteryStateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "BatteryStateReceiver.onReceive");
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				checkWakeUp(intent);
			}
		}

	}

}
