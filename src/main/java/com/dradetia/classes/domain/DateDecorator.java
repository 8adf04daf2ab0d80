/*
 * Formats a media item's timestamp as a year-month-day string, using the current moment moved back
 * one year when the stored timestamp is zero.
 */
package com.dradetia.classes.domain;

import com.dradetia.classes.model.MediaList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateDecorator {
	private final MediaList media;

	public DateDecorator(MediaList media) {
		this.media = media;
	}

	public String getDate() {
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// A date of 0L, which the one-argument MediaList constructor stores, is treated as missing
		// rather than as the epoch.
		final long date = media.getDate() == 0L ? prepareFakeDate() : media.getDate();

		return dateFormat.format(date);
	}

	private long prepareFakeDate() {
		final Calendar calendar = Calendar.getInstance();
		final int lastYear = calendar.get(Calendar.YEAR) - 1;

		calendar.set(Calendar.YEAR, lastYear);

		return calendar.getTime().getTime();
	}
}
