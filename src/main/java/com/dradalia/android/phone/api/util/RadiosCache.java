package com.dradalia.android.phone.api.util;

import com.dradalia.android.phone.api.Radios;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the list of radios in a file, so the radio screen can show it without the network.
 */
public class RadiosCache {

	/** The saved list, or null when the file is missing or unreadable. */
	public static Radios getRadiosFromSDFile(String path) {
		if (!new File(path).exists()) return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return (Radios) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean saveRadiosToSDFile(String path, Radios radios) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(radios);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
