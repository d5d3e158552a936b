/*
 * Serializable container for a song search result: a provider string plus a list of SongItem
 * records whose public fields callers fill in directly. SongItem.toString joins its non-empty text
 * fields into one line.
 */
package com.dradalia.android.phone.common.musicsearch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicInfoSongList implements Serializable
{

	public static class SongItem implements Serializable
	{
		private static final long serialVersionUID = -6040876725416120298L;

		public String Id;
		public String Name;
		public String Artist;
		public String ArtistId;
		public String Album;
		public String AlbumId;
		public String Duration;
		public int DurationInSecond;
		public boolean HasFullLyrics;
		public boolean HasSimilarSongs;
		public boolean HasRecommendation;
		public boolean CanBeDownloaded;
		public boolean CanBeStreamed;
		public HashMap<String, String> OtherInfo;
		
		/**
		 * Joins Name, Artist, Album and Duration in that order, skipping null or empty ones and
		 * putting a single space only between parts; for example Name "Song", Artist empty, Album
		 * "LP" and Duration empty gives "Song LP", and all four empty gives "".
		 */
		public String toString() {
			StringBuilder strbuilder = new StringBuilder();
			if (!TextUtils.isEmpty(Name)) {
				strbuilder.append(Name);
			}
			if (!TextUtils.isEmpty(Artist)) {
				if (strbuilder.length() != 0) {
					strbuilder.append(' ');
				}
				strbuilder.append(Artist);
			}
			if (!TextUtils.isEmpty(Album)) {
				if (strbuilder.length() != 0) {
					strbuilder.append(' ');
				}
				strbuilder.append(Album);
			}
			if (!TextUtils.isEmpty(Duration)) {
				if (strbuilder.length() != 0) {
					strbuilder.append(' ');
				}
				strbuilder.append(Duration);
			}
			return strbuilder.toString();
		}
	}
	
	private static final long serialVersionUID = -7268713028766918675L;

	public String Provider;

	public ArrayList<SongItem> Songs = new ArrayList<SongItem>();

}
