package com.dradalia.android.phone.api;

import java.io.Serializable;

/**
 * 软件更新
 */
public class Liveupdate implements Serializable {

	public String app = "";
	public long ver = 0;// update version
	public String url = ""; // download url
	public String checksum = "";
}
