/*
 * Stand-in for jspSmartUpload's File, which no package registry serves: one uploaded file held in
 * memory.
 */
package com.jspsmart.upload;

public class File {
	private String fileName;
	private String contentType;
	private byte[] data;

	File(String path, String contentType, byte[] data) {
		// Browsers may send a full client path; only the name after the last separator is kept.
		this.fileName = path == null ? "" : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		this.contentType = contentType;
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public int getSize() {
		return data.length;
	}

	public byte getBinaryData(int index) {
		return data[index];
	}
}
