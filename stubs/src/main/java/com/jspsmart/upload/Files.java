/*
 * Stand-in for jspSmartUpload's Files, which no package registry serves: the uploaded files in
 * request order.
 */
package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.List;

public class Files {
	private List<File> files = new ArrayList<File>();

	void add(File file) {
		files.add(file);
	}

	public File getFile(int index) {
		return files.get(index);
	}
}
