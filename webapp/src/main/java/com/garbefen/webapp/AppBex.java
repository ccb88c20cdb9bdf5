/*
 * Bex handlers for the web application; each one receives the request, response, parameter map and
 * an IResult, fills the result's rows and marks it successful or failed. Their data comes from
 * state set through the setters: idle timeout, token table, dictionaries and a file folder.
 * add_file_to_server and load_file_from_server share the docid_pagenumber naming, storing the
 * bytes and a properties file side by side. echoOut and load_file_from_server also write to the
 * response themselves, and push sends messages through the transport connection while it runs.
 */
package com.garbefen.webapp;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.JsonUtil;
import com.garbefen.web.servlet.transport.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * 应用的bex处理器，配置见applicationContext.xml
 */
public class AppBex {
	/**
	 * Used in minutes, per the handler's own description; it stays 30 unless set.
	 */
	private int nooprateTimeout = 30;
	/**
	 * tokenid -> the fields of the matching login, returned as one row.
	 */
	private Map<String, Map<String, String>> tokens = new HashMap<String, Map<String, String>>();
	/**
	 * Dictionary name -> (code -> name).
	 */
	private Map<String, Map<String, String>> dicts = new HashMap<String, Map<String, String>>();
	/**
	 * Both file handlers resolve their file names against this folder.
	 */
	private File fileFolder;

	public void setNooprateTimeout(int nooprateTimeout) {
		this.nooprateTimeout = nooprateTimeout;
	}

	public void setTokens(Map<String, Map<String, String>> tokens) {
		this.tokens = tokens;
	}

	public void setDicts(Map<String, Map<String, String>> dicts) {
		this.dicts = dicts;
	}

	public void setFileFolder(String fileFolder) {
		this.fileFolder = new File(fileFolder);
	}

	/**
	 * 空闲超时分钟数，一行nooprateTimeout
	 */
	public void f_getNooprTtimout(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		HashMap row = new HashMap();
		row.put("nooprateTimeout", nooprateTimeout);
		rs.setResult(rows(row));
		rs.successful("");
	}

	/**
	 * 代替登录服务：在令牌表中查tokenid，找到时返回其一行，否则没有行
	 */
	public void getAuthInfo_by_tokenid(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		// An absent or unknown tokenid yields an empty row list, still marked successful.
		Map<String, String> token = tokens.get(mapParam.get("tokenid"));
		// The row is a copy, so the configured token entry is not handed out itself.
		rs.setResult(token == null ? new ArrayList() : rows(new HashMap(token)));
		rs.successful("");
	}

	/**
	 * 字典：字典名 -> (代码 -> 名称)
	 */
	public void ws_dict_cache(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		// Unlike most handlers, the result is a single map of all dictionaries, not a list of
		// rows.
		rs.setResult(new HashMap(dicts));
		rs.successful("");
	}

	/**
	 * 参数dict所指字典的各项，每行code、name
	 */
	public void dictRows(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		// An unknown dictionary name fails with that name in the prompt; otherwise the row order
		// follows the dictionary map's iteration order.
		Map<String, String> dict = dicts.get(mapParam.get("dict"));
		if (dict == null) {
			rs.failed("未找到字典[" + mapParam.get("dict") + "]");
			return;
		}
		List listRow = new ArrayList();
		for (Map.Entry<String, String> item : dict.entrySet()) {
			HashMap row = new HashMap();
			row.put("code", item.getKey());
			row.put("name", item.getValue());
			listRow.add(row);
		}
		rs.setResult(listRow);
		rs.successful("");
	}

	/**
	 * 参数（xmlbex除外）作为一行返回
	 */
	public void echo(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		// The parameter map is copied, so removing xmlbex, which holds the XMLBex object itself,
		// leaves the caller's map intact.
		HashMap row = new HashMap(mapParam);
		row.remove("xmlbex");
		rs.setResult(rows(row));
		rs.successful("echo");
	}

	/**
	 * 同echo，并把该行的JSON以回应已定的字符集写入回应
	 */
	public void echoOut(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws IOException {
		echo(request, response, mapParam, rs);
		// Reusing the response's current character encoding keeps the declared charset equal to
		// the writer's.
		response.setContentType("text/plain;charset=" + response.getCharacterEncoding());
		// The single row produced by echo.
		response.getWriter().print(JsonUtil.toJson(((List) rs.getResult()).get(0)));
	}

	/**
	 * 多个结果集：每个参数一个结果集，其值按逗号分成多行，每行name、value
	 */
	public void multi(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		List listSets = new ArrayList();
		// 按参数加入的顺序
		Iterator<Map.Entry<String, Object>> it = ((XMLBex) mapParam.get("xmlbex")).getParams().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> param = it.next();
			List listRow = new ArrayList();
			// Each value is split on commas, so p=1,2 gives two rows, and a value with no comma
			// gives one. Trailing empty pieces are dropped, so "a," gives one row, and a null
			// value becomes the text "null".
			for (String sValue : String.valueOf(param.getValue()).split(",")) {
				HashMap row = new HashMap();
				row.put("name", param.getKey());
				row.put("value", sValue);
				listRow.add(row);
			}
			listSets.add(listRow);
		}
		// The result is a list of row lists, one per parameter.
		rs.setResult(listSets);
		rs.successful("");
	}

	/**
	 * 把上传的字节(data)按docid、pagenumber存入fileFolder，并记下docname和type
	 */
	public void add_file_to_server(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		// Here data must already be a byte array, unlike uploadInfo, which reads it as a stream.
		byte[] data = (byte[]) mapParam.get("data");
		String docid = (String) mapParam.get("docid");
		if (data == null || docid == null || docid.equals("")) {
			rs.failed("缺少文件数据或docid");
			return;
		}
		try {
			fileFolder.mkdirs();
			// For docid d1 and pagenumber 1 the files are d1_1 and d1_1.properties; a missing
			// pagenumber gives d1_null.
			String sName = docid + "_" + mapParam.get("pagenumber");
			Files.write(new File(fileFolder, sName).toPath(), data);
			Properties info = new Properties();
			info.setProperty("docname", String.valueOf(mapParam.get("docname")));
			// Absent docname or type values are stored as the text "null".
			info.setProperty("type", String.valueOf(mapParam.get("type")));
			OutputStream out = new FileOutputStream(new File(fileFolder, sName + ".properties"));
			try {
				info.store(out, null);
			} finally {
				out.close();
			}
			// Success carries no rows, only the prompt.
			rs.successful("上传成功");
		} catch (IOException e) {
			rs.failed("文件保存失败:" + e.getMessage());
		}
	}

	/**
	 * 把docid、pagenumber对应的文件以其类型写入回应；没有该文件时回应404
	 */
	public void load_file_from_server(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws IOException {
		String sName = mapParam.get("docid") + "_" + mapParam.get("pagenumber");
		File file = new File(fileFolder, sName);
		File infoFile = new File(fileFolder, sName + ".properties");
		// The bytes and their properties file must both exist; otherwise the answer is a 404
		// carrying the failure prompt.
		if (!file.isFile() || !infoFile.isFile()) {
			rs.failed("未找到文件[" + sName + "]");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, rs.getPrompt());
			return;
		}
		Properties info = new Properties();
		InputStream in = new FileInputStream(infoFile);
		try {
			info.load(in);
		} finally {
			in.close();
		}
		byte[] data = Files.readAllBytes(file.toPath());
		// The stored type becomes the content type, and the length is that of the bytes just read.
		response.setContentType(info.getProperty("type"));
		response.setContentLength(data.length);
		response.getOutputStream().write(data);
		// The stored document name is returned as the prompt.
		rs.successful(info.getProperty("docname"));
	}

	/**
	 * 导入文件(csv)的各行
	 */
	public void importRows(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws IOException {
		File file = new File((String) mapParam.get("importFileServerAbsolutePath"));
		// Each line of the file, read as UTF-8, becomes one string in the result.
		rs.setResult(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		rs.successful(file.getName());
	}

	/**
	 * 上传文件(data流)的filename、filetype和字节数size
	 */
	public void uploadInfo(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws IOException {
		// data is a stream here; it is read to its end in 4096-byte chunks only to count its
		// bytes, and it is not closed by this method.
		InputStream in = (InputStream) mapParam.get("data");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int count;
		while ((count = in.read(buff)) != -1) {
			data.write(buff, 0, count);
		}
		HashMap row = new HashMap();
		row.put("filename", mapParam.get("filename"));
		row.put("filetype", mapParam.get("filetype"));
		// The byte count, e.g. 5 for "hello".
		row.put("size", data.size());
		rs.setResult(rows(row));
		rs.successful("");
	}

	/**
	 * 经传输连接推送"pushed:参数p"；有参数hold时每100毫秒推送"tick"，直到连接关闭（最多100次）
	 */
	public void push(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws InterruptedException {
		// This first send is outside the try, so only the sends inside the loop turn a
		// TransportException into a failed result.
		response.send(mapParam, "pushed:" + mapParam.get("p"));
		try {
			// With hold present it sends up to 100 ticks at 100 ms each, about 10 seconds. Once
			// the connection is closed, send throws and the result fails with no rows.
			for (int i = 0; mapParam.get("hold") != null && i < 100; i++) {
				Thread.sleep(100);
				response.send(mapParam, "tick");
			}
		} catch (TransportException e) {
			rs.failed("连接已关闭");
			return;
		}
		rs.setResult(rows(new HashMap(Collections.singletonMap("p", mapParam.get("p")))));
		rs.successful("");
	}

	/**
	 * Wraps one row into the single-row list most handlers return.
	 */
	private static List rows(HashMap row) {
		List listRow = new ArrayList();
		listRow.add(row);
		return listRow;
	}
}
