/*
 * Immutable pair of a media string and a millisecond timestamp; the one-argument constructor
 * stores 0, which DateDecorator reads as no date.
 */
package com.dradetia.classes.model;

public class MediaList {

	private final String media;
	private final long date;

	public MediaList(final String media) {
		this(media, 0L);
	}

	public MediaList(final String media, final long date) {
		this.media = media;
		this.date = date;
	}

	public String getMedia() {
		return media;
	}

	public long getDate() {
		return date;
	}
}
