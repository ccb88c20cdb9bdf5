/*
 * Stores uploaded files. A multipart request is split into form fields and file items, and the
 * document attributes come from those fields or else from ordinary request parameters. Each file
 * with a name is saved by the add_file_to_server bex and then passed to an optional callback bex.
 * A single paramMap is shared by every step and every file, so each file overwrites the previous
 * file's name, size, type and data, while all of them share one docid. Success ends with a
 * single-quoted JSON-like reply carrying that docid.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class WsFileUploadServlet extends WsHttpServlet {

	/**
	 * GET requests are handed to doPost.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		HashMap paramMap = new HashMap();
		String docname = ""; // 文档名字
		String extname = ""; // 文件扩展名
		String typeno = ""; // 文档类型
		String pagenumber = ""; // 文档页数
		String owner = ""; // 文档所有者(多个用逗号连接)
		String funcid = ""; // 文档所在功能id
		String businessid = ""; // 业务主题id
		String callbackbex = ""; // 回调bex
		String docid = ""; // 文档id
		long filesize = 0;
		List fileList = new ArrayList();

		// 先转化普通参数
		paramMap = parseRequestMap(request, fileList);
		LogUtil.info("从前台接收到的普通参数:");

		// Each value below prefers the multipart field and falls back to getParameter. The
		// fallback covers non-multipart requests, where parsing found nothing.
		if (paramMap.get("callbackbex") == null) {
			if (request.getParameter("callbackbex") != null) {
				callbackbex = request.getParameter("callbackbex");
				LogUtil.info("==callbackbex:" + callbackbex);
			}
		} else {
			callbackbex = paramMap.get("callbackbex").toString();
		}
		docid = paramMap.get("docid") != null ? paramMap.get("docid").toString() : request.getParameter("docid");
		LogUtil.info("==docid:" + docid);
		// An absent or empty docid gets a random UUID, so every upload has an id to report back.
		if (docid == null || "".equals(docid)) {
			docid = UUID.randomUUID().toString();
		}
		paramMap.put("docid", docid);
		// typeno, funcid and businessid are required: when one is missing from both sources, the
		// method logs and returns without writing any response. pagenumber defaults to "1" and
		// owner to an empty string.
		if (paramMap.get("typeno") == null) {
			if (request.getParameter("typeno") == null) {
				LogUtil.info("==缺少参数typeno");
				return;
			} else {
				typeno = request.getParameter("typeno");
				LogUtil.info("==typeno:" + typeno);
			}
			paramMap.put("typeno", typeno);
		}
		if (paramMap.get("pagenumber") == null) {
			if (request.getParameter("pagenumber") != null) {
				pagenumber = request.getParameter("pagenumber");
				LogUtil.info("==pagenumber:" + pagenumber);
			} else {
				pagenumber = "1";
			}
			paramMap.put("pagenumber", pagenumber);
		}
		if (paramMap.get("owner") == null) {
			if (request.getParameter("owner") != null) {
				owner = request.getParameter("owner");
				LogUtil.info("==owner:" + owner);
			}
			paramMap.put("owner", owner);
		}
		if (paramMap.get("funcid") == null) {
			if (request.getParameter("funcid") == null) {
				LogUtil.info("==缺少参数funcid");
				return;
			} else {
				funcid = request.getParameter("funcid");
				LogUtil.info("==funcid:" + funcid);
			}
			paramMap.put("funcid", funcid);
		}
		if (paramMap.get("businessid") == null) {
			if (request.getParameter("businessid") == null) {
				LogUtil.info("==缺少参数businessid");
				return;
			} else {
				businessid = request.getParameter("businessid");
				LogUtil.info("==businessid:" + businessid);
			}
			paramMap.put("businessid", businessid);
		}

		// 获取操作用户
		String uploaduser = request.getSession().getAttribute("wsuser")
				.toString();
		paramMap.put("uploaduser", uploaduser);

		Iterator<FileItem> it = fileList.iterator();
		while (it.hasNext()) {
			FileItem item = it.next();
			if (!item.isFormField()) {
				docname = item.getName();
				paramMap.put("docname", docname);

				// 取文件信息
				filesize = item.getSize();
				paramMap.put("filesize", filesize);
				String type = item.getContentType();
				paramMap.put("type", type);
				LogUtil.info(filesize + " " + type);

				if (docname == null || docname.trim().equals("")) {
					continue;
				} else {
					// The extension is the text after the last dot, so "report.final.pdf" gives
					// "pdf". A name without a dot sets no new extname.
					if (docname.lastIndexOf(".") >= 0) {
						extname = docname
								.substring(docname.lastIndexOf(".") + 1);
						paramMap.put("extname", extname); //后缀名
					}
				}

				// 取出文件的流
				try {
					byte byt[] = item.get();
					paramMap.put("data", byt);

					IEntry entry = (IEntry) SpringContextHelper
							.getBean("core");
					XMLBex xmlBex = new XMLBex();
					xmlBex.putBex("add_file_to_server");
					xmlBex.addMap(paramMap);
					// The store bex runs with a null request and response, so it sees only
					// paramMap. The callback gets the real ones and can write to the response.
					IResult rs = entry.doBex(null, null, xmlBex);

					if (rs.isSuccessful()) {
						if (callbackbex != null && !"".equals(callbackbex)) {
							xmlBex = new XMLBex();
							xmlBex.putBex(callbackbex);
							xmlBex.addMap(paramMap);
							entry.doBex(request, response, xmlBex);
						}
					} else {
						LogUtil.info(rs.getErrorMessage());
						// A failed store, or any exception while storing or calling back, ends the
						// loop with a ServletException. The files after it are not processed, and
						// no success reply is written.
						throw new ServletException("上传失败"); // 提示上传失败
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new ServletException("上传失败"); // 提示上传失败
				}
			}
		}

		LogUtil.info("上传成功");
		response.setContentType("text/plain;charset=UTF-8");
		// The reply is written only after every file is handled, and also when the request had no
		// file items at all.
		response.getWriter()
				.print(
						"{'original':'','url':'','title':'','docid':'" + WsUploadServlet.jsString(docid)
								+ "','state':'SUCCESS'}"); // 在前台页面显示上传成功
	}

	/**
	 * Parses the multipart body with default disk-backed item settings, decoding field and file
	 * names as utf-8. Form fields go into the returned map, where a repeated name keeps its last
	 * value, and file items are appended to fileList. If parsing fails, for example on a
	 * non-multipart request, the exception is swallowed and whatever was gathered so far is
	 * returned.
	 */
	private HashMap parseRequestMap(HttpServletRequest request, List fileList) {

		HashMap paramMap = new HashMap();
		try {
			DiskFileItemFactory fac = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(fac);
			upload.setHeaderEncoding("utf-8");
			// 获取解析的内容
			List formItemList = upload.parseRequest(request);
			// 循环读取表单的每一项
			Iterator<FileItem> it = formItemList.iterator();
			while (it.hasNext()) {
				FileItem item = it.next();
				if (item.isFormField()) {
					String name = item.getFieldName();
					String value = getParameterValue(item.getInputStream());
					paramMap.put(name, value);
					LogUtil.info("从请求流里面获取到" + name + ":" + value);
				}else{
					fileList.add(item);
				}
			}
		} catch (Exception e) {
			// 获取流失败，重新处理普通参数
		}

		return paramMap;
	}

	private String getParameterValue(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String result = "";
		char[] buff = new char[1024];
		try {
			// Reads the field as UTF-8 in 1024-char chunks. An empty field gives "", and a read
			// error returns the text read so far.
			for (int n; (n = reader.read(buff)) != -1;) {
				result += new String(buff, 0, n);
			}
		} catch (Exception e) {
			// 读取流内容失败
		}
		return result;
	}
}
