package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Brief - This class is used to present the Album Brief Information; The album
 *        information contains the following items: The album name : String name
 *        The album id : String id The artists who sing the album :
 *        ArrayList<ArtistBrief> artistList The item status : int status The last
 *        update : int lastUpdate
 */
public class AlbumBrief implements Serializable {
	private static final long serialVersionUID = 6530839653620291398L;

	public String id = "";// album id
	public String name = "";// album name
	public ArrayList<ArtistBrief> artistList = null;// artists who sing
	public int status = 1;
	public int lastUpdate = 0;

}
