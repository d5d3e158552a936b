package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * class which is used to properties of a "Track"(a song downloaded);
 */
public class TrackInfo implements Serializable {

	private static final long serialVersionUID = 3116620019022213303L;
	/** title information of a of the track */
	public String title;
	/** album of the track */
	public String album;
	/** artist who sing the track */
	public String artist;
	/** album cover of the song */
	public ArrayList<ImageItem> albumCover;
	/** a singer cover */
	public ArrayList<ImageItem> artistImage;
	/** lyric information list */
	public ArrayList<Lyric> lyric;
	public int lastUpdate;

	public static class ImageItem implements Serializable {
		public String imgUrl_h;
		public String imgUrl_m;
		public String imgUrl_l;
	}

	public static class Lyric implements Serializable {
		/** lyric length */
		public int length;
		/** lyric url */
		public String url;
		/** lyric editor */
		public String editor;

	}
}
