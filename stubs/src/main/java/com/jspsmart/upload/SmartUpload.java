/*
 * Stand-in for jspSmartUpload's SmartUpload, which no package registry serves: only the members
 * WsUploadServlet calls, parsing the multipart body with commons-fileupload.
 */
package com.jspsmart.upload;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {
	private HttpServletRequest request;
	private long maxFileSize = -1;
	private Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request,
			HttpServletResponse response) {
		this.request = request;
	}

	/**
	 * A file larger than this makes upload() throw SmartUploadException.
	 */
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void upload() throws SmartUploadException, IOException {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setFileSizeMax(maxFileSize);
		try {
			List<FileItem> items = upload.parseRequest(request);
			for (FileItem item : items) {
				if (!item.isFormField()) {
					files.add(new File(item.getName(), item.getContentType(), item.get()));
				}
			}
		} catch (FileUploadException e) {
			throw new SmartUploadException(e.getMessage());
		}
	}

	public Files getFiles() {
		return files;
	}
}
