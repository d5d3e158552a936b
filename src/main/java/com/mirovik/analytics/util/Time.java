package com.mirovik.analytics.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Time
{
	public static long getTimeStamp()
	{
		long unixTimeStampInSecond = 0;
		try
		{
			long time2 = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			// Parsed in UTC+8, where this is the epoch, so the result is Unix seconds in any
			// device time zone. Returns 0 if parsing fails.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			String str = "1970/01/01 08:00:00";
			long time1 = sdf.parse(str).getTime();
			long timeDeviation = Math.abs(time2 - time1);
			unixTimeStampInSecond = timeDeviation / 1000;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return unixTimeStampInSecond;
	}
}
