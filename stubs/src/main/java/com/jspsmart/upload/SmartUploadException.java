/*
 * Stand-in for jspSmartUpload's SmartUploadException, which no package registry serves.
 */
package com.jspsmart.upload;

public class SmartUploadException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmartUploadException(String msg) {
		super(msg);
	}
}
