/*
 * Formats durations as text in two ways: makeTimeString spells out hours, minutes and seconds with
 * unit words from string resources, and makeShortTimeString gives a clock-style string from
 * milliseconds. makeTimeString stores ctx in a static field and writes through one static
 * Formatter backed by a shared StringBuilder.
 */
package com.galdador.c5music.utility;

import android.content.Context;

import com.galdador.c5music.R;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter {
	static StringBuilder mFormatBuilder = new StringBuilder();
	static Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	static Context context;
	private static String tf_sec = null;
	private static String tf_min = null;
	private static String tf_hr = null;

	/**
	 * Labels are first set to plural seconds, plural minutes and singular hour, so a zero unit
	 * keeps these; e.g. 3600 gives hours 1, minutes 00, seconds 00 with the plural labels.
	 */
	public static String makeTimeString (int secs, Context ctx) {
		context = ctx;
		tf_sec = context.getString(R.string.tf_seconds);
		tf_min = context.getString(R.string.tf_minutes);
		tf_hr = context.getString(R.string.tf_hour);

		String result;
		if(secs<=0){result = "00:00";}
		else{
			long duration;
			duration = secs;
			int seconds = (int)(duration % 60);
			int minutes = (int)(duration / 60 % 60);
			int hours = (int)(duration / 3600);

			{
				// Clearing is needed because the Formatter appends to the shared builder; without
				// it earlier results would prefix this one.
				mFormatBuilder.setLength(0);
				// pick singular or plural unit labels
				if(hours>0)  {
					if (hours > 1) {
						tf_hr = context.getString(R.string.tf_hours);
					} else {
						tf_hr = context.getString(R.string.tf_hour);
					}
				}
				if(minutes>0){
					if (minutes > 1) {
						tf_min = context.getString(R.string.tf_minutes);
					} else {
						tf_min = context.getString(R.string.tf_minute);
					}
				}
				if(seconds>0){
					if (seconds > 1) {
						tf_sec = context.getString(R.string.tf_seconds);
					} else {
						tf_sec = context.getString(R.string.tf_second);
					}
				}

				if (hours > 0){
					result = mFormatter.format("%d " + tf_hr + " %02d " + tf_min + " %02d " + tf_sec, hours, minutes, seconds).toString();
				}else if(minutes>0){
					result = mFormatter.format("%02d " + tf_min + " %02d " + tf_sec, minutes, seconds).toString();
				}else if (seconds > 0){
					result = mFormatter.format("%02d " + tf_sec, seconds).toString();
				}else{
					result =null;
				}
			}
		}
		return result;
	}

	public static String makeShortTimeString(long duration_in_ms) {
		String result ;
		if(duration_in_ms<=0){result = "00:00";}
		else {
			// e.g. 3725000 ms gives 3725 s, so 01:02:05; 95000 ms gives 01:35.
			int totalSeconds = (int)(duration_in_ms/1000);
			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;
			if (hours > 0) {
				result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			} else {
				result = String.format("%02d:%02d",minutes, seconds);
			}
		}
		return result;

	}
}
