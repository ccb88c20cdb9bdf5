/*
 * Collects the outcomes of a batch in request order and renders them four ways: one entry per bex
 * in JSON (toJson) or XML (toXml), or merged into one Result (toJson2 and toXml2). Both XML forms
 * build a response document through newResponse and write each value with the recursive addValue.
 */
package com.garbefen.core.response;

import com.garbefen.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 多个bex的结果，按请求顺序保存
 */
public class Results {
	/**
	 * Parallel lists: index i of names and index i of results belong to the same bex.
	 */
	private List<String> names = new ArrayList<String>();
	private List<IResult> results = new ArrayList<IResult>();

	public void add(String bexName, IResult rs) {
		names.add(bexName);
		results.add(rs);
	}

	/**
	 * {"bex1":{"flag":..,"prompt":..,"result":..},"bex2":{...}}
	 */
	public String toJson() {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < results.size(); i++) {
			if (i > 0)
				sb.append(",");
			// The name is quoted by Gson. A bex requested twice appears twice as a key.
			sb.append(JsonUtil.toJson(names.get(i))).append(":").append(results.get(i).toJson());
		}
		return sb.append("}").toString();
	}

	/**
	 * <response><bex name="bex1"><flag/><prompt/><result/></bex>...</response>
	 */
	public String toXml() {
		Document doc = newResponse();
		for (int i = 0; i < results.size(); i++) {
			IResult rs = results.get(i);
			// One bex element per result, each holding flag, prompt and result children.
			Element eleBex = doc.getRootElement().addElement("bex").addAttribute("name", names.get(i));
			addResult(eleBex, rs.isSuccessful(), rs.getPrompt(), rs.getResult());
		}
		return doc.asXML();
	}

	/**
	 * 合并结果：全部成功才成功，提示取第一个失败的（都成功时取最后一个），结果按顺序连接
	 */
	public String toJson2() {
		return merge().toJson();
	}

	/**
	 * Same merge as toJson2, but written as flag, prompt and result directly under response.
	 */
	public String toXml2() {
		Result merged = merge();
		Document doc = newResponse();
		addResult(doc.getRootElement(), merged.isSuccessful(), merged.getPrompt(), merged.getResult());
		return doc.asXML();
	}

	/**
	 * Example: A succeeds with prompt "a" and result [1,2], B fails with "b" and result 3, C
	 * succeeds with "c". The merged result fails with prompt "b" and result [1,2,3]. With no
	 * results at all it succeeds with a null prompt and an empty list.
	 */
	private Result merge() {
		Result merged = new Result();
		List<Object> listResult = new ArrayList<Object>();
		IResult failed = null;
		String prompt = null;
		for (IResult rs : results) {
			prompt = rs.getPrompt();
			if (!rs.isSuccessful() && failed == null)
				failed = rs;
			// Collections are flattened one level. Maps and other values are added as single
			// elements, and null results are skipped.
			if (rs.getResult() instanceof Collection)
				listResult.addAll((Collection) rs.getResult());
			else if (rs.getResult() != null)
				listResult.add(rs.getResult());
		}
		if (failed == null)
			merged.successful(prompt);
		else
			merged.failed(failed.getPrompt());
		merged.setResult(listResult);
		return merged;
	}

	private static Document newResponse() {
		Document doc = DocumentHelper.createDocument();
		// Only the XML declaration names GBK; asXML returns characters, so the writer of this
		// string decides the real byte encoding.
		doc.setXMLEncoding("GBK");
		doc.addElement("response");
		return doc;
	}

	private static void addResult(Element parent, boolean success, String prompt, Object result) {
		parent.addElement("flag").setText(success ? "1" : "0");
		// A null prompt becomes an empty prompt element rather than being left out.
		parent.addElement("prompt").setText(prompt == null ? "" : prompt);
		addValue(parent.addElement("result"), result);
	}

	/**
	 * Map写成<col name="键">，集合写成<row>，其余写成文本
	 */
	private static void addValue(Element element, Object value) {
		// Example: {"a":[1,2]} becomes <col name="a"><row>1</row><row>2</row></col>. Nesting goes
		// as deep as the value.
		if (value instanceof Map) {
			Iterator<Map.Entry> it = ((Map) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = it.next();
				addValue(element.addElement("col").addAttribute("name", String.valueOf(entry.getKey())), entry.getValue());
			}
		} else if (value instanceof Collection) {
			for (Object item : (Collection) value) {
				addValue(element.addElement("row"), item);
			}
		} else if (value != null) {
			// A null value leaves the element empty.
			element.setText(String.valueOf(value));
		}
	}
}
