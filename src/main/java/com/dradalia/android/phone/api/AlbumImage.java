package com.dradalia.android.phone.api;

/**
 * @Brief - This class is used to present the Album Image;
 */
public class AlbumImage {
	public String hdpiUrl = ""; // high density pic
	public String mdpiUrl = ""; // medium density pic
	public String ldpiUrl = ""; // low density pic
}
