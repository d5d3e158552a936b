package com.dradalia.android.phone.api;

import java.io.Serializable;

/**
 * @brief ArtistBrief is a non-container class; it would be the model class to
 *        display the brief information of the Artist; The artist information
 *        contains the following items: The artist name : String name The
 *        artist id : String id The item status : int status The last update :
 *        int lastUpdate
 */
public class ArtistBrief implements Serializable {

	private static final long serialVersionUID = -3053707596313121622L;
	public String id = "";// artist id
	public String name = "";// artist name
	public int status = 1;
	public int lastUpdate = 0;
}
