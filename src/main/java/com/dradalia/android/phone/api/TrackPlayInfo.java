package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playable track: its names, its stream urls and its lyrics.
 */
public class TrackPlayInfo implements Serializable {

	private static final long serialVersionUID = -2650373590617478201L;
	public String id;
	public String name;
	public ArrayList<ArtistBrief> artistList;
	public AlbumBrief album;
	public int duration;
	public int status;
	public int lastUpdate;
	public String quality;
	public String type;
	public int expired;
	public ArrayList<String> url;
	public ArrayList<Lyric> lrc;

	public String getId() {
		return id;
	}

	/** The first stream url, or null when the track has none. */
	public String getUrl() {
		return url == null || url.isEmpty() ? null : url.get(0);
	}
}
