package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Details of one radio, with the ids of the tracks it plays.
 */
public class RadioDetails implements Serializable {

	private static final long serialVersionUID = 5930265127743251617L;
	public int create;
	public String intro;
	public int lastUpdate;
	public String name;
	public Owner owner;
	public int status;
	public String id;
	public ArrayList<String> trackIds;
}
