package com.dradalia.android.phone.ui.view;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator sorting files by last modification date, oldest first
 * 
 */
class FileLastModifSort implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		// Compares the longs directly; casting their difference to int could overflow.
		return (file1.lastModified() > file2.lastModified() ? 1
				: (file1.lastModified() == file2.lastModified() ? 0 : -1));
	}
}
