/*
 * Lets the user find and connect to a bike over Bluetooth, or switch to the GPS screen, before
 * handing off to EBoxActivity. On create, if the app already reports a connection, the activity
 * opens EBoxActivity at once and finishes; otherwise it hosts DiscoveryFragment. DiscoveryFragment
 * scans, lists named devices and connects straight away to the last remembered address. Picking a
 * device swaps in ConnectFragment, whose background thread calls the app's connect and posts the
 * result to a main-thread Handler, which then opens EBoxActivity or offers Retry and Cancel. The
 * clock text is refreshed by a minute-tick receiver registered in onResume and removed in onPause.
 */
package com.evritix.ebike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evritix.ebike.widget.SystemTimeTextHodler;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the discovery and connect fragments in layout_content, and is the click listener for both
 * the GPS icon and the enable-GPS dialog.
 */
public class MainActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
    private EBikeApp mApp;
    private TextView mTxtSystemTime;
    private View mViewGPS;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so each registration
     * is matched by one unregistration.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onClick(View v) {
        // In the code shown, only the GPS icon is wired to this listener.
        if (v == mViewGPS) {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS mode needs the GPS provider enabled; otherwise a dialog lets the user open
            // location settings through its positive button.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ba != null) {
                    // Stops any scan started by DiscoveryFragment before this activity finishes
                    // and hands over to the GPS screen.
                    ba.cancelDiscovery();
                }
                startActivity(new Intent(this, GPSActivity.class));
                // Finishing here removes this picker, so Back from GPSActivity does not return to
                // it.
                setResult(RESULT_OK);
                finish();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.need_enable_gps)
                        .setPositiveButton(android.R.string.ok, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    }

    /**
     * Only the enable-GPS dialog uses this as its positive-button listener, so any call means the
     * user chose to open location settings.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mApp = EBikeApp.get(this);

        // custom system time
        mTxtSystemTime = (TextView) findViewById(R.id.txt_system_time);
        String font = "fonts/euzeitgroteskstdlight.ttf";
        mTxtSystemTime.setTypeface(Typeface.createFromAsset(getAssets(), font));

        mViewGPS = findViewById(R.id.img_gps_status);
        mViewGPS.setOnClickListener(this);
        mViewGPS.setOnTouchListener(mApp.TTV);

        // With a live connection the picker is skipped and no fragment is added, because the
        // activity is finishing.
        if (mApp.isConnected()) {
            startActivity(new Intent(this, EBoxActivity.class));
            setResult(RESULT_OK);
            finish();
        } else {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(R.id.layout_content, new DiscoveryFragment()).commit();
        }

        mApp.applyBrightness(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds a fresh receiver from this activity and the time view, registered for
        // ACTION_TIME_TICK, which the system sends once a minute.
        mReceiver = new SystemTimeTextHodler(this, mTxtSystemTime);
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Connects to the one device stored in its arguments on a worker thread, then turns the result
     * into navigation or a retry dialog on the main thread through mHandler.
     */
    public static class ConnectFragment extends Fragment implements Handler.Callback, DialogInterface.OnClickListener {
        private static final String ARG_DEVICE = "arg.DEVICE";
        /**
         * Message codes passed from ConnectThread to handleMessage; for any other what value
         * handleMessage returns false.
         */
        private static final int MSG_SUCCEED = 0x1001;
        private static final int MSG_FAIL = 0x1FFF;
        private EBikeApp mApp;
        private SharedPreferences mPrefs;
        private Handler mHandler;
        /**
         * Kept so onClick can tell this dialog's buttons apart from any other dialog that uses the
         * fragment as its listener.
         */
        private AlertDialog mDialogConnectFail;

        /**
         * The device is stored in the arguments, which is where ConnectThread reads it. Without
         * this factory getArguments() is null, and the resulting exception is reported as
         * MSG_FAIL.
         */
        public static ConnectFragment getInstance(BluetoothDevice device) {
            ConnectFragment f = new ConnectFragment();
            Bundle arg = new Bundle();
            arg.putParcelable(ARG_DEVICE, device);
            f.setArguments(arg);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mApp = EBikeApp.get(getActivity());
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            // The Handler is created in onCreate on the main thread's looper, so messages posted
            // by ConnectThread are handled on the UI thread.
            mHandler = new Handler(this);
            // One connection attempt per fragment; only Retry starts another.
            new ConnectThread().start();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_connect, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TextView) view.findViewById(R.id.txt_connect)).setText("Connecting to EBike ... ");
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A result that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null)
                return true;
            switch (msg.what) {
                case MSG_FAIL:
                    mApp.vibrate();
                    Exception e = (Exception) msg.obj;
                    // getLocalizedMessage may be null. A message containing "Connection refused"
                    // is replaced by the localized connection_refused text; any other message is
                    // shown as it is.
                    String cause = e.getLocalizedMessage();
                    if (cause != null && cause.contains("Connection refused")) {
                        cause = getString(R.string.connection_refused);
                    }
                    // When the fragment is not visible, a failure only vibrates and no Retry
                    // dialog is shown.
                    if (isVisible()) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(R.string.connect_fail);
                        adb.setMessage(cause);
                        // The dialog cannot be cancelled, so the user has to press Retry or
                        // Cancel.
                        adb.setCancelable(false);
                        adb.setPositiveButton(R.string.retry, this);
                        adb.setNegativeButton(android.R.string.cancel, this);
                        mDialogConnectFail = adb.show();
                    }
                    return true;
                case MSG_SUCCEED:
                    mApp.vibrate();
                    // obj is the boxed Boolean from ConnectThread: true when the device address
                    // differs from the remembered last address.
                    boolean first = (boolean) msg.obj;
                    int i = 0;
                    // Checks after each 200 ms sleep and breaks once i++ exceeds 15, so it runs at
                    // most 17 sleeps, about 3.4 s. An interrupt skips the counter and loops again.
                    while (getActivity().getPackageName() == null) {
                        try {
                            Thread.sleep(200);
                            if (i++ > 15) {
                                break;
                            }
                        } catch (InterruptedException e1) {
                            continue;
                        }
                    }

                    Intent toEBoxActivity = new Intent(getActivity(), EBoxActivity.class);
                    // Tells EBoxActivity whether this device differs from the last one connected.
                    toEBoxActivity.putExtra(EBoxActivity.EXTRA_FIRST, first);
                    getActivity().startActivity(toEBoxActivity);
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                    return true;
                default:
                    break;
            }

            return false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Retry starts a new ConnectThread with the same argument device; Cancel finishes the
            // activity with RESULT_CANCELED.
            if (dialog == mDialogConnectFail) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new ConnectThread().start();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        }

        /**
         * Runs the blocking connect off the main thread. Any Exception, including one from a
         * missing argument or a null device, is sent as MSG_FAIL; success is sent as MSG_SUCCEED
         * only after connect returns.
         */
        private class ConnectThread extends Thread {
            private static final String TAG = "ConnectThread";

            @Override
            public void run() {
                try {
                    // With nothing remembered the empty default is used, so first is true for any
                    // non-empty address.
                    String mac = mPrefs.getString(EBikeApp.KEY_LAST_CONNECT, "");
                    BluetoothDevice device = getArguments().getParcelable(ARG_DEVICE);
                    boolean first = !device.getAddress().equals(mac);
                    mApp.connect(device);
                    mHandler.obtainMessage(MSG_SUCCEED, first).sendToTarget();
                } catch (Exception e) {
                    Log.e(TAG, "on connect to device fail", e);
                    mHandler.obtainMessage(MSG_FAIL, e).sendToTarget();
                }
            }
        }
    }

    /**
     * Lists named Bluetooth devices found by discovery, turning Bluetooth on first if it is off,
     * and hands a chosen or remembered device to ConnectFragment.
     */
    public static class DiscoveryFragment extends ListFragment
            implements View.OnClickListener, DialogInterface.OnClickListener {
        private EBikeApp mApp;
        private BluetoothAdapter mBluetoothAdapter;
        private SharedPreferences mPrefs;
        /**
         * Backing list shared with mAdapter: the adapter's add and clear change it, and the
         * receiver reads it to skip duplicates and to check whether it is empty.
         */
        private List<BluetoothDevice> mList;
        private BluetoothDeviceAdapter mAdapter;
        private BluetoothBroadcastReceiver mReceiver;
        private TextView mFooterView, mEmptyView, mTxtResearch;
        /**
         * Shown while Bluetooth is being enabled and dismissed by the state-changed broadcast once
         * the adapter reports it is enabled.
         */
        private ProgressDialog mWaitBluetoothDialog;
        /**
         * Created the first time a scan finishes with no results while visible, and shown again on
         * later empty scans.
         */
        private AlertDialog mGPSDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mApp = EBikeApp.get(getActivity());
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            mList = new ArrayList<>();
            mAdapter = new BluetoothDeviceAdapter(mList);
            mReceiver = new BluetoothBroadcastReceiver();
            mWaitBluetoothDialog = new ProgressDialog(getActivity());
            mWaitBluetoothDialog.setMessage(getString(R.string.wait_bluetooth));
            mWaitBluetoothDialog.setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The footer uses the same row layout as the device rows and works as a rescan button.
            mFooterView = (TextView) inflater.inflate(R.layout.list_itme_bluetooth_device, null);
            return inflater.inflate(R.layout.fragment_discovery, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets()
                    , "fonts/dinmittelschriftstd.ttf");
            ((TextView) view.findViewById(R.id.txt_title)).setTypeface(tf);

            // refresh buttons
            mEmptyView = (TextView) view.findViewById(android.R.id.empty);
            mTxtResearch = (TextView) view.findViewById(R.id.txt_research);
            mFooterView.setText(R.string.research);
            mTxtResearch.setText(R.string.research);
            // The footer is added before the adapter is set, because platform versions before
            // KitKat reject addFooterView after setAdapter.
            getListView().addFooterView(mFooterView);
            setListAdapter(mAdapter);
            mFooterView.setOnClickListener(this);
            mFooterView.setOnTouchListener(mApp.TTV);
            mTxtResearch.setOnClickListener(this);
            mTxtResearch.setOnTouchListener(mApp.TTV);

            // prepare discovery bluetooth and start discovery
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered here and unregistered in onDestroyView, so the receiver lives exactly as
            // long as the view.
            getActivity().registerReceiver(mReceiver, filter);
            // Acts as a rescan click, so the first scan, or the request to enable Bluetooth,
            // starts as soon as the view exists.
            onClick(mFooterView);

            // show gps status
            LocationManager lm = (LocationManager) getActivity().getSystemService(LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                View viewGPS = getActivity().findViewById(R.id.img_gps_status);
                if (viewGPS != null) {
                    // Pulses the activity's GPS icon: CycleInterpolator(8) over 4000 ms gives 8
                    // cycles of about 500 ms each.
                    viewGPS.animate().setInterpolator(new CycleInterpolator(8))
                            .alphaBy(1).alpha(.2f).setDuration(4000).start();
                }
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // There is no header view, so list positions match adapter positions; the footer is
            // handled by its own click listener.
            BluetoothDevice device = mAdapter.getItem(position);
            connect(device);
        }

        @Override
        public void onDestroyView() {
            Activity act = getActivity();
            act.unregisterReceiver(mReceiver);
            super.onDestroyView();
        }

        @Override
        public void onClick(View v) {
            if (v == mFooterView || v == mTxtResearch) {
                // Without a Bluetooth adapter nothing happens. enable() does not wait for
                // Bluetooth to turn on, so the scan is started later by the ACTION_STATE_CHANGED
                // branch of the receiver.
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        discoveryDevices();
                    } else {
                        mBluetoothAdapter.enable();
                        mWaitBluetoothDialog.show();
                    }
                }
            }
        }

        private void discoveryDevices() {
            // Scans only in STATE_ON; while Bluetooth is still turning on, the later state-changed
            // broadcast calls this again.
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                mTxtResearch.setVisibility(View.GONE);
                mEmptyView.setText(R.string.searching);
                // Clearing the adapter also empties mList, so devices found by the new scan are
                // listed again.
                mAdapter.clear();

                if (mBluetoothAdapter.isDiscovering()) {
                    // A scan already running is cancelled so that startDiscovery begins a fresh
                    // one.
                    mBluetoothAdapter.cancelDiscovery();
                }
                mBluetoothAdapter.startDiscovery();
            }
        }

        private void connect(BluetoothDevice device) {
            mApp.vibrate();
            // Scanning stops before the connect attempt begins in ConnectFragment.
            mBluetoothAdapter.cancelDiscovery();
            ConnectFragment fragment = ConnectFragment.getInstance(device);
            // Replacing this fragment destroys its view, and onDestroyView then unregisters
            // mReceiver.
            getFragmentManager().beginTransaction()
                    .remove(this)
                    .replace(R.id.layout_content, fragment).commit();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the OK button of the no-results dialog reaches here; it pulses the GPS icon
            // with 16 cycles over 8000 ms, about 500 ms each.
            if (dialog == mGPSDialog) {
                View viewGPS = getActivity().findViewById(R.id.img_gps_status);
                if (viewGPS != null) {
                    viewGPS.animate().setInterpolator(new CycleInterpolator(16))
                            .alphaBy(1).alpha(.2f).setDuration(8000).start();
                }
            }
        }

        /**
         * Each row shows only the device name; the receiver adds only devices whose name is not
         * empty.
         */
        private class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
            public BluetoothDeviceAdapter(List<BluetoothDevice> list) {
                super(getActivity(), 0, list);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    convertView = inflater.inflate(R.layout.list_itme_bluetooth_device, parent, false);
                }
                BluetoothDevice item = getItem(position);
                ((TextView) convertView).setText(item.getName());
                return convertView;
            }
        }

        private class BluetoothBroadcastReceiver extends BroadcastReceiver {
            private static final String TAG = "BluetoothBroadcastReceiver";

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive");
                String action = intent.getAction();
                // Null when no device has been remembered, and equals(null) is false, so no device
                // is connected automatically in that case.
                String mac = mPrefs.getString(EBikeApp.KEY_LAST_CONNECT, null);

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    Log.d(TAG, "ACTION_FOUND");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices without a name are skipped, both for the list and for the automatic
                    // connect.
                    if (TextUtils.isEmpty(device.getName()))
                        return;

                    // reconnect directly to the last connected device
                    if (device.getAddress().equals(mac)) {
                        connect(device);
                    } else if (!mList.contains(device)) {
                        // BluetoothDevice equality compares addresses, so a device reported twice
                        // in one scan is added only once.
                        mAdapter.add(device);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Every finished scan sets the no_result text, which the empty view shows only
                    // while the list is empty.
                    mEmptyView.setText(R.string.no_result);
                    // If the scan found devices, or the fragment is hidden, neither the rescan
                    // link nor the GPS dialog is shown.
                    if (mList.isEmpty() && isVisible()) {
                        mTxtResearch.setVisibility(View.VISIBLE);
                        if (mGPSDialog == null) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            adb.setTitle(getString(R.string.app_name));
                            adb.setMessage(R.string.use_gps_icon);
                            adb.setPositiveButton(android.R.string.ok, DiscoveryFragment.this);
                            mGPSDialog = adb.show();
                        } else if (!mGPSDialog.isShowing()) {
                            mGPSDialog.show();
                        }
                    }
                }

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Any state change that leaves the adapter enabled dismisses the wait dialog
                    // and starts a scan, including when Bluetooth was turned on from somewhere
                    // else.
                    if (mBluetoothAdapter.isEnabled()) {
                        mWaitBluetoothDialog.dismiss();
                        discoveryDevices();
                    }
                }
            }
        }
    }
}
