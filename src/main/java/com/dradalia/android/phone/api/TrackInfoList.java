/*
 * Holds a serializable list of TrackInfo entries together with a logined flag.
 */
package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackInfoList implements Serializable {

	private static final long serialVersionUID = -2580876142247109311L;

	public ArrayList<TrackInfo> trackInfoList = null;
	public boolean logined = false;

}
