/*
 * Handles broadcasts for the app. Bluetooth link-disconnect events pass their device to the app's
 * disconnect check. Each battery change starts EBikeService and, in offline mode, passes the
 * battery intent to the app's wake-up check.
 */
package com.evritix.ebike;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = MyReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        EBikeApp app = EBikeApp.get(context);

        String action = intent.getAction();
        // Both a requested and a completed link disconnect go to the same check.
        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            try {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                app.checkDisconnectBroadcast(device);
            } catch (Exception e) {
            }
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            EBikeService.start(context);
            if (app.isOfflineMode()) {
                app.checkWakeUp(intent);
            }
        }
    }
}
