package org.fenrinix.techolite;

import java.io.File;

/**
 * A file or folder of the browsers, shown under a display name: the file's own name until
 * setDisplayName gives another, such as the parent entry's. Folders sort before files, each by
 * display name.
 */
public class FileItem implements Comparable<FileItem> {
	private File file;
	private String displayName;

	public FileItem(File file) {
		this.file = file;
		this.displayName = file.getName();
	}

	public File getFile() {
		return file;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public int compareTo(FileItem other) {
		if (file.isDirectory() != other.file.isDirectory()) {
			return file.isDirectory() ? -1 : 1;
		}
		return displayName.compareToIgnoreCase(other.displayName);
	}
}
