/*
 * A speedometer that uses the phone's GPS and needs no bike connection. The activity shows the
 * clock, holds GPSMeterFragment and asks before leaving at the root. The fragment runs a
 * one-second elapsed-time tick through its own Handler. It gets GPS fixes between onResume and
 * onPause, shows speed in km/h or mph, and adds up trip distance between each pair of fixes in a
 * row. The unit comes from the shared preference KEY_DISTANCE_UNIT.
 */
package com.evritix.ebike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evritix.ebike.widget.ResourcePaser;
import com.evritix.ebike.widget.SystemTimeTextHodler;

public class GPSActivity extends Activity
{
	private TextView mTxtSystemTime;
	private BroadcastReceiver mReceiver;

	@Override
	public void onBackPressed()
	{
		EBikeApp.get(this).vibrate();

		if (getFragmentManager().getBackStackEntryCount() > 0)
			super.onBackPressed();
		else
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.app_name);
			adb.setMessage(R.string.power_off_confirm);
			adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Calls Activity.onBackPressed directly and skips this override, so the
					// activity finishes.
					GPSActivity.super.onBackPressed();
				}
			});
			// A null listener means No just closes the dialog.
			adb.setNegativeButton(android.R.string.no, null);
			adb.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mTxtSystemTime = (TextView) findViewById(R.id.txt_system_time);
		String font_path = "fonts/euzeitgroteskstdlight.ttf";
		Typeface tf = Typeface.createFromAsset(getAssets(), font_path);
		mTxtSystemTime.setTypeface(tf);

		// Uses the same activity_main layout as EBoxActivity, with the fragment put in
		// layout_content.
		getFragmentManager().beginTransaction().replace(R.id.layout_content, new GPSMeterFragment()).commit();
		EBikeApp.get(this).applyBrightness(getWindow());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mReceiver = new SystemTimeTextHodler(this, mTxtSystemTime);
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	public static class GPSMeterFragment extends Fragment implements LocationListener, Handler.Callback
	{
		private EBikeApp mApp;
		private TextView mTxtSpeed;
		private TextView mTxtSpeedUnit;
		private TextView mTxtTime;
		private TextView mTxtDistance;
		private ImageView mImgSpeed;
		/**
		 * Reset each time the view is created, so elapsed time starts over then.
		 */
		private long mStart;
		private Handler mHandler;
		private View mViewGPS;
		/**
		 * The previous fix; null until the first one arrives.
		 */
		private Location mLast;
		/**
		 * Meters added up between fixes in a row; it stays 0 until a second fix comes in.
		 */
		private float mTrip;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mApp = EBikeApp.get(getActivity());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_gps_meter, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			mTxtTime = (TextView) view.findViewById(R.id.txt_travel_time);
			mTxtDistance = (TextView) view.findViewById(R.id.txt_distance);
			mTxtSpeed = (TextView) view.findViewById(R.id.txt_speed);
			mTxtSpeedUnit = (TextView) view.findViewById(R.id.txt_speed_unit);
			mImgSpeed = (ImageView) view.findViewById(R.id.img_speed);
			// The GPS indicator belongs to the activity layout; clearing its listeners makes taps
			// on it do nothing on this screen.
			mViewGPS = getActivity().findViewById(R.id.img_gps_status);
			mViewGPS.setOnClickListener(null);
			mViewGPS.setOnTouchListener(null);

			AssetManager mgr = getActivity().getAssets();
			String path = "fonts/dinengschriftstd.ttf";
			Typeface tf = Typeface.createFromAsset(mgr, path);
			mTxtSpeed.setTypeface(tf);
			path = "fonts/dinmittelschriftstd.ttf";
			tf = Typeface.createFromAsset(mgr, path);
			((TextView) view.findViewById(R.id.txt_time_lebel)).setTypeface(tf);
			mTxtTime.setTypeface(tf);
			mTxtSpeedUnit.setTypeface(tf);
			mTxtDistance.setTypeface(tf);
			((TextView) view.findViewById(R.id.txt_distance_label)).setTypeface(tf);

			mStart = System.currentTimeMillis();
			mTxtTime.setText("0:00:00");
			int rid = ResourcePaser.getSpeedImage(getActivity(), 0);
			mImgSpeed.setImageResource(rid);

			mHandler = new Handler(this);
			// The first tick runs at once, and then every second.
			mHandler.sendEmptyMessage(0);
		}

		/**
		 * The tick reschedules itself only while the fragment is added. The first tick comes
		 * before the window is attached, so isVisible() would stop the loop at once. Once removed,
		 * the loop stops and is not restarted here. removeMessages keeps at most one tick pending.
		 * For example, 3,725,000 ms shows 01:02:05, and hours are taken modulo 24.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean handled = false;
			if (isAdded())
			{
				long trip = System.currentTimeMillis() - mStart;
				long hour = trip / (3600 * 1000) % 24;
				long minute = trip / (60 * 1000) % 60;
				long second = trip / 1000 % 60;
				String str = "%02d:%02d:%02d";
				mTxtTime.setText(String.format(str, hour, minute, second));
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 1000);
				handled = true;
			}
			return handled;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// CycleInterpolator(2) blinks the indicator through two cycles within 1000 ms on each
			// fix.
			mViewGPS.animate().setInterpolator(new CycleInterpolator(2))
					.alphaBy(1f)
					.alpha(0.2f)
					.setDuration(1000)
					.start();
			SharedPreferences sp = mApp.getSharedPreferences();
			// getSpeed is in m/s, and dividing by 1000 then multiplying by 3600 gives km/h. For
			// example, 5 m/s is 18 km/h; in miles that becomes 11.18, shown as 11.2.
			float speed = location.getSpeed() / 1000 * 3600;
			if (sp.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1) // 1: mi
				speed *= 0.62137;
			mTxtSpeed.setText(String.format("%3.1f", speed));
			// The image is chosen from the speed already converted to the chosen unit.
			int rid = ResourcePaser.getSpeedImage(getActivity(), speed);
			mImgSpeed.setImageResource(rid);

			if (mLast != null)
			{
				// distanceTo gives meters. For example, 2500 m shows as 2.5km, or as 1.6mi since
				// 2.5 × 0.62137 is 1.55.
				mTrip += mLast.distanceTo(location);
				float km = mTrip / 1000;
				if (sp.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1) // 1: mi
					km *= 0.62137;
				// The same preference value picks the unit suffix.
				String unit = EBikeApp.UNITS[sp.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0)]; // 0:km
				mTxtDistance.setText(String.format("%.1f%s", km, unit));
			}

			// Saved after use, so the first fix only sets the starting point and adds no distance.
			mLast = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			mViewGPS.animate().setInterpolator(new CycleInterpolator(2))
					.alphaBy(1f)
					.alpha(0.2f)
					.setDuration(1000)
					.start();
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// Only losing the GPS provider closes the screen; other providers are ignored.
			if (LocationManager.GPS_PROVIDER.equals(provider))
			{
				String str = "GPS Disabled";
				Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();
			LocationManager lm = mApp.getLocationManager();
			// With a minimum time of 0 and a minimum distance of 0, every fix is delivered; since
			// the request is made on the main thread, the callbacks run there.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}

		@Override
		public void onPause()
		{
			// Location updates stop when paused and start again in onResume. The service is
			// started so its notification stays up.
			EBikeService.start(mApp);
			mApp.getLocationManager().removeUpdates(this);
			super.onPause();
		}
	}
}
