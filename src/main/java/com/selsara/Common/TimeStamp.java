/*
 * Holds a time snapshot and an orientation value; updateToNow captures the current time, and
 * formatTime renders it as year:month:day hour:minute:second, adding one to the zero-based month.
 */
package com.selsara.Common;

import android.text.format.Time;

import java.util.Locale;

public class TimeStamp
{
	public TimeStamp()
	{
		time = new Time();		
	}
	public String formatTime()
	{
		return String.format(Locale.getDefault(),"%04d:%02d:%02d %02d:%02d:%02d",
				time.year,
				time.month+1,time.monthDay,
				time.hour,time.minute, time.second );
	}
	
	public int getOrientation()
	{
		return orientation;
	}
	
	public void updateToNow()
	{
		time.setToNow();
	}

	int orientation;
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}
	Time time;
}
