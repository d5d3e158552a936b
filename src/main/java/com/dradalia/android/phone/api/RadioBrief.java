package com.dradalia.android.phone.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is used to present the Radio Brief information; This is a
 * non-container class; the radio information contain: The Radio's owner : Owner
 * owner The radio image : RadioImage radioImg The Tag of Radio : ArrayList<String>
 * tag The radio introduction: String intro The radio name : String name The
 * radio id : String id The item status : int status
 */
public class RadioBrief implements Serializable {

	private static final long serialVersionUID = -7075851478599975460L;
	/** the radio owner */
	public Owner owner;
	/** the radio image */
	public RadioImage radioImg;
	/** radio introduction */
	public String intro;
	/** radio name */
	public String name;
	/** radio id */
	public String id;
	public int status;
	public int lastUpdate;
	public int isLoved;
	public ArrayList<String> tag;

}
