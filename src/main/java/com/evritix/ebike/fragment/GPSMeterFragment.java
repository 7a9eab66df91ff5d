/*
 * Runs a GPS-only trip meter. Once the view exists, it starts a one-second tick that shows time
 * elapsed since view creation and subscribes to every GPS fix. Each fix updates the speed text and
 * speed image, pulses the activity's GPS indicator, and adds the straight-line distance from the
 * previous fix to a running total kept in meters. Both the tick and the subscription start in
 * onViewCreated and stop in onDestroyView. If the GPS provider is disabled, the host activity is
 * finished.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;
import com.evritix.ebike.widget.ResourcePaser;

@SuppressWarnings("deprecation")
public class GPSMeterFragment extends Fragment implements LocationListener, Handler.Callback {
	private static final int MSG_TICK = 3159126;

	private EBikeApp mApp;
	private Handler mHandler;
	private ImageView mImgSpeed;
	private Location mLast;
	private LocationManager mLocationManager;
	private SharedPreferences mPrefs;
	private TextView mTxtDistance;
	private TextView mTxtSpeed;
	private TextView mTxtSpeedUnit;
	private TextView mTxtTime;
	
	/**
	 * Accumulated distance in meters; it is converted to kilometres only when displayed.
	 */
	private float mTrip;
	private View mViewGPS;
	private long mStart;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gps_meter, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mTxtTime = (TextView) view.findViewById(R.id.txt_travel_time);
		mTxtDistance = (TextView) view.findViewById(R.id.txt_distance);
		mTxtSpeed = (TextView) view.findViewById(R.id.txt_speed);
		mTxtSpeedUnit = (TextView) view.findViewById(R.id.txt_speed_unit);
		mImgSpeed = (ImageView) view.findViewById(R.id.img_speed);

		// The indicator belongs to the activity's layout, not to this fragment's view, and its
		// existing listeners are cleared here.
		mViewGPS = getActivity().findViewById(R.id.img_gps_status);
		mViewGPS.setOnClickListener(null);
		mViewGPS.setOnTouchListener(null);
		
		AssetManager am = getActivity().getAssets();
		Typeface tf = Typeface.createFromAsset(am, "fonts/dinengschriftstd.ttf");
		mTxtSpeed.setTypeface(tf);
		
		tf = Typeface.createFromAsset(am, "fonts/dinmittelschriftstd.ttf");
		TextView txt = (TextView) view.findViewById(R.id.txt_time_lebel);
		txt.setTypeface(tf);
		mTxtTime.setTypeface(tf);
		mTxtSpeedUnit.setTypeface(tf);
		mTxtDistance.setTypeface(tf);
		txt = (TextView) view.findViewById(R.id.txt_distance_label);
		txt.setTypeface(tf);
		
		mStart = System.currentTimeMillis();
		// Placeholder until the first tick, which is posted at once and replaces it with the
		// zero-padded 00:00:00 form.
		mTxtTime.setText("0:00:00");
		
		int rid = ResourcePaser.getSpeedImage(getActivity(), 0.0);
		mImgSpeed.setImageResource(rid);
		
		mHandler = new Handler(this);
		// Zero time and zero distance ask for every fix. Updates and ticks stop in onDestroyView.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		mHandler.sendEmptyMessage(MSG_TICK);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		
		if (msg.what == MSG_TICK) {
			// Clearing pending ticks before posting the next one leaves at most one tick queued.
			mHandler.removeMessages(MSG_TICK);
			
			long elapsed = System.currentTimeMillis() - mStart;
		    // For example, 3,725,000 ms gives hour 1, minute 62 % 60 = 2 and sec 3725 % 60 = 5,
		    // shown as 01:02:05; hours wrap after 24.
		    long hour = elapsed / (3600 * 1000) % 24;
		    long minute = elapsed / (60 * 1000) % 60;
		    long sec = elapsed / 1000 % 60;
		    String text = String.format("%02d:%02d:%02d", hour, minute, sec);
			mTxtTime.setText(text);
			
			mHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);
			result = true;
		}
		
		return result;
	}

	@Override
	public void onLocationChanged(Location location) {
		mViewGPS.animate().setInterpolator(new CycleInterpolator(2)).alphaBy(1).alpha(0.2f).setDuration(1000).start();
		
		// getSpeed is in meters per second, and / 1000 * 3600 turns it into km/h. For example, 5
		// m/s becomes 18.0, or 11.2 in miles mode.
		float speed = location.getSpeed() / 1000f * 3600;
		int unit = mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0);
		if (unit == 1) {
			// KM To Miles
			speed *= 0.62137;
		}
		
		mTxtSpeed.setText(String.format("%3.1f", speed));
		
		// The image is chosen from the already converted value, so in miles mode it follows miles
		// per hour.
		int rid = ResourcePaser.getSpeedImage(getActivity(), speed);
		mImgSpeed.setImageResource(rid);
		
		// The first fix only becomes the reference point; distance starts counting from the second
		// fix.
		if (mLast != null) {
			mTrip += mLast.distanceTo(location);
			// For example, 1500 m becomes 1.5 km, or 1.5 * 0.62137 = 0.93 shown as 0.9 in miles
			// mode.
			float trip = mTrip / 1000;
			if (mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0) == 1) {
				// KM To Miles
				trip *= 0.62137;
			}
			mTxtDistance.setText(String.format("%.1f%s", trip, EBikeApp.UNITS[mPrefs.getInt(EBikeApp.KEY_DISTANCE_UNIT, 0)]));
		}
		
		mLast = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		mViewGPS.animate().setInterpolator(new CycleInterpolator(2)).alphaBy(1).alpha(0.2f).setDuration(1000).start();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			String text = "GPS Disabled";
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			// Finishing the activity tears down this fragment, and its onDestroyView then removes
			// the location updates and the tick.
			getActivity().finish();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Both must stop here, or fixes and ticks would keep writing into the TextViews of a
		// destroyed view.
		mLocationManager.removeUpdates(this);
		mHandler.removeMessages(MSG_TICK);
		super.onDestroyView();
	}
}
