/*
 * Maps speed, power and battery readings to drawable ids by building a resource name and looking
 * it up in the app's own package.
 */
package com.evritix.ebike.widget;

import android.content.Context;
import android.content.res.Resources;

public class ResourcePaser 
{
	public static int getSpeedImage(Context context, double speed)
	{
		int index = (int)(speed / 2);
		
		// 0 ~ 19
		if(index > 19)
			index = 19;
		
		// Speed 7.5 gives index 3, pre-incremented to 4, so names run from spboard_speed_01 to
		// spboard_speed_20.
		return getDrawable(context, String.format("spboard_speed_%02d", ++index));		
	}
	
	public static int getPowerLevelImage(Context context, int powerLevel)
	{
		return getDrawable(context, "spboard_powerlevel_" + powerLevel);
	}
	
	public static int getBatteryLevelImage(Context context, int batteryLevel)
	{
		// Battery 50 gives 8*50/100 = 4; values above 100 would exceed 8, hence the clamp.
		int index = (int)(8 * batteryLevel / 100f);
		
		// 0 ~ 8
		if(index > 8)
			index = 8;
		
		return getDrawable(context, "spboard_battery_" + index);		
	}
	
    public static int getDrawable(Context context, String name)
    {
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		
		// Returns 0 when no drawable of that name exists.
		int resId = res.getIdentifier(name, "drawable", pkgName);
		return resId;
    }
    
	private ResourcePaser() {
	}
}
