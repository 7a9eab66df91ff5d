/*
 * Shows the current time in a TextView in the device's locale time format, setting it at
 * construction and refreshing it whenever a time-tick broadcast arrives.
 */
package com.evritix.ebike.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class SystemTimeTextHodler extends BroadcastReceiver
{
    private TextView mTxtSystemTime;
    private DateFormat mDateFormat;
    
	public SystemTimeTextHodler(Context context, TextView text) 
	{
		// The format follows the device's 12- or 24-hour setting as read here, so a later change
		// of that setting is not picked up.
		mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
		
		mTxtSystemTime = text;
		mTxtSystemTime.setText(mDateFormat.format(new Date()));
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Update system time when receive action 'ACTION_TIME_TICK'.
		if(Intent.ACTION_TIME_TICK.equals(intent.getAction()))
		{
			mTxtSystemTime.setText(mDateFormat.format(new Date()));
		}
	}
}
