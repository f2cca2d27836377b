package com.tallelor.android.util;

import android.os.Environment;

import java.io.File;

/**
 * Tells whether a book is already in Digital Editions and deletes that copy before it is
 * downloaded again.
 */
public class MultiDownloadController {
	private static MultiDownloadController controller;
	// the copy found by the last exists-check
	private File previousFile;

	public static MultiDownloadController getController() {
		if (controller == null) {
			controller = new MultiDownloadController();
		}
		return controller;
	}

	public String getRootDir() {
		return Environment.getExternalStorageDirectory() + "/Digital Editions/";
	}

	public boolean freeBookExistsAtPath(String filename, String rootDir) {
		File book = new File(rootDir, filename);
		previousFile = book.exists() ? book : null;
		return previousFile != null;
	}

	/**
	 * A DRM book is an ePub or PDF whose name before its last '.' is the ACSM's title, the key
	 * PublicBookInfo uses.
	 */
	public boolean drmProtectedFileExistsAtPath(ACSMInfo acsm, String rootDir) {
		previousFile = null;
		File[] files = new File(rootDir).listFiles();
		if (acsm.getTitle() == null || files == null) {
			return false;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if ((name.endsWith(".epub") || name.endsWith(".pdf"))
					&& file.getName().substring(0, file.getName().lastIndexOf('.')).equals(acsm.getTitle())) {
				previousFile = file;
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the copy the last exists-check found; acsm is null for free books.
	 */
	public boolean deletePreviousFile(ACSMInfo acsm) {
		boolean deleted = previousFile != null && previousFile.delete();
		previousFile = null;
		return deleted;
	}
}
