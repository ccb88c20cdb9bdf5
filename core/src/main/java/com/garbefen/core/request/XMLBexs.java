/*
 * Parses a bexs request document into a list of XMLBex objects, plus a format and a merge flag for
 * whoever renders the Results. BexEngine.doBexs runs the list. The no-argument constructor with
 * addBex builds the same thing in code.
 */
package com.garbefen.core.request;

import com.garbefen.core.exception.WsException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 一组bex请求，报文形如
 * <bexs format="json" merge="false"><bex name="NAME"><param name="P">V</param></bex></bexs>
 */
public class XMLBexs {
	private List<XMLBex> bexs = new ArrayList<XMLBex>();
	/**
	 * Only a format attribute equal to "xml", in any case, changes this; any other value or a
	 * missing attribute keeps "json".
	 */
	private String format = "json";
	private boolean merge = false;
	/**
	 * The XML is never read for this value; only setThreadNum changes it from 1.
	 */
	private int threadNum = 1;

	public XMLBexs() {
	}

	/**
	 * Every parse error, including a rejected DOCTYPE, is rethrown as WsException that keeps the
	 * original cause.
	 */
	public XMLBexs(String sRequest) {
		try {
			// 禁止DOCTYPE声明，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(sRequest));
			Element root = doc.getRootElement();
			if ("xml".equalsIgnoreCase(root.attributeValue("format"))) {
				format = "xml";
			}
			// Only "true", in any case, turns merging on.
			merge = "true".equalsIgnoreCase(root.attributeValue("merge"));
			// Only bex elements that are direct children of the root are read. A bex without a
			// name attribute gets a null name.
			Iterator itBex = root.elementIterator("bex");
			while (itBex.hasNext()) {
				Element eleBex = (Element) itBex.next();
				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex(eleBex.attributeValue("name"));
				Iterator itParam = eleBex.elementIterator("param");
				while (itParam.hasNext()) {
					Element eleParam = (Element) itParam.next();
					// The param's text becomes a string value; a param with no name attribute is
					// stored under a null key.
					xmlBex.addParam(eleParam.attributeValue("name"), eleParam.getText());
				}
				addBex(xmlBex);
			}
		} catch (Exception e) {
			throw new WsException("bex请求报文解析失败:" + e.getMessage(), e);
		}
	}

	public void addBex(XMLBex xmlBex) {
		bexs.add(xmlBex);
	}

	/**
	 * 第一个bex
	 */
	public XMLBex getBex() {
		// Returns null for an empty request instead of throwing.
		return bexs.isEmpty() ? null : bexs.get(0);
	}

	public List<XMLBex> getBexList() {
		return bexs;
	}

	/**
	 * 以逗号连接的bex名
	 */
	public String getBexNames() {
		// For bexes "a" and "b" this gives "a,b".
		StringBuffer names = new StringBuffer();
		for (XMLBex xmlBex : bexs) {
			if (names.length() > 0)
				names.append(",");
			names.append(xmlBex.getBex());
		}
		return names.toString();
	}

	public boolean needMerge() {
		return merge;
	}

	public boolean onlyOne() {
		return bexs.size() == 1;
	}

	public String getFormat() {
		return format;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
}
