/*
 * Reads a URL-encoded XML message from the request body, decodes it as UTF-8 and parses it.
 * Children of "bexproperty" become a name-to-text map, and children of "bexparam" become typed
 * values or beans according to their "clazz" attribute. The resulting parameter map goes to
 * ServiceBean.doService, and the result is written as JSON. loadClass limits which classes may be
 * built for both top-level params and nested bean fields; beanClasses, filled by init, is the list
 * it checks for non-java classes.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.core.service.ServiceBean;
import com.garbefen.utils.FormatUtil;
import com.garbefen.utils.LogUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WsKesbServlet extends WsHttpServlet {

	private static final long serialVersionUID = -3290012461312460879L;

	/**
	 * Empty unless the "bean-classes" init parameter is set; while it is empty, only java value
	 * types can be loaded.
	 */
	private Set<String> beanClasses = new HashSet<String>();

	@Override
	public void init() throws ServletException {
		// bean-classes：请求中可以构造的bean类，逗号分隔
		String sBeanClasses = getInitParameter("bean-classes");
		if (sBeanClasses != null) {
			// Trims, then splits on commas with any surrounding whitespace, e.g. " a.B , c.D "
			// gives {"a.B", "c.D"}.
			beanClasses.addAll(Arrays.asList(sBeanClasses.trim().split("\\s*,\\s*")));
		}
	}

	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		// The whole body is buffered in memory, read in 1024-byte chunks.
		ServletInputStream inputStream = request.getInputStream();
		int count = -1;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] byteBuff = new byte[1024];
		while((count = inputStream.read(byteBuff, 0, byteBuff.length))!=-1){
			byteStream.write(byteBuff, 0, count);
		}
		// toString() with no argument uses the platform default charset. Only the logging lines
		// use this result; parsing uses the UTF-8 URL-decoded text below.
		String result = byteStream.toString();
		LogUtil.info("流按照utf-8接收="+byteStream.toString("utf-8"));
		LogUtil.info("流按照GBK接收="+byteStream.toString("GBK"));
		LogUtil.info("接收到的报文="+result);
		LogUtil.info("utf-8解码报文="+URLDecoder.decode(result,"utf-8"));
		LogUtil.info("GBK解码报文="+URLDecoder.decode(result,"GBK"));
		LogUtil.info("模拟强制乱码还原=="+new String(URLDecoder.decode(result,"utf-8").getBytes("GBK"),"utf-8"));
		StringBuffer sRequestXML = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// URL decoding turns "%3C" into "<" and "+" into a space. The decoded body is appended
		// straight after the prepended XML declaration.
		sRequestXML.append(URLDecoder.decode(result, "utf-8"));

		LogUtil.info("------------------http request------------------");
		LogUtil.info(sRequestXML);
		
		// Stays the default Result, marked failed, when a listed exception stops the work before
		// doService returns.
		IResult oSrcResult =new Result();
				
		try {
			// 禁止DOCTYPE声明，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(sRequestXML.toString()));
			HashMap mapParam = new HashMap();
			HashMap mapBexProperty = new HashMap();

			Element root = doc.getRootElement();
			Element eleBexProperty = root.element("bexproperty");
			if (eleBexProperty != null) {
				Iterator it = eleBexProperty.elementIterator();
				while (it.hasNext()) {
					Element eleNode = (Element) it.next();
					String sName = eleNode.getName();
					String text = eleNode.getText();
					mapBexProperty.put(sName, text);
				}
			}
			// Always stored, even as an empty map when the "bexproperty" element is missing.
			mapParam.put("bexproperty", mapBexProperty);
			Element eleBexParam = root.element("bexparam");
			if (eleBexParam != null) {
				Iterator it = eleBexParam.elementIterator();
				while (it.hasNext()) {
					Element eleNode = (Element) it.next();
					String sName = eleNode.getName();
					String className = eleNode.attributeValue("clazz");
					// Throws ClassNotFoundException for any name loadClass does not allow, which
					// ends the whole request with a failed result.
					Class clazz = loadClass(className);
					if (className.startsWith("java")) {
						String sValue=getElementValue(eleNode);
						if (sValue != null) {							
							
							Object oValue = FormatUtil.getParam(sValue, clazz);
							mapParam.put(sName, oValue);
						} else {
							// An empty value is stored as "" and is not converted to the declared
							// class.
							mapParam.put(sName, "");
						}

					} else {
						// A bean is built with its no-arg constructor, then filled from its child
						// elements.
						Object oValue = clazz.newInstance();
						XmlToObject(eleNode, oValue);
						mapParam.put(sName, oValue);
					}
				}
			}
			
			
			ServiceBean baseService = new ServiceBean();
			oSrcResult = baseService.doService(mapParam);
		} catch (ClassNotFoundException e) {
			// Each listed exception type sets its own failed message. Other unchecked exceptions
			// are not caught here.
			e.printStackTrace();
			oSrcResult.failed("ClassNotFoundException, parser request failed.");
		} catch (InstantiationException e) {
			e.printStackTrace();
			oSrcResult.failed("InstantiationException, parser request failed.");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			oSrcResult.failed("IllegalAccessException, parser request failed.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			oSrcResult.failed("IllegalArgumentException, parser request failed.");
		} catch (IntrospectionException e) {
			e.printStackTrace();
			oSrcResult.failed("IntrospectionException, parser request failed.");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			oSrcResult
					.failed("InvocationTargetException, parser request failed.");
		} catch (WsException e) {
			e.printStackTrace();
			oSrcResult
					.failed("WsException, parser request failed.");
		} catch (DocumentException e) {
			e.printStackTrace();
			oSrcResult
					.failed("DocumentException, parser request failed.");
		} catch (SAXException e) {
			e.printStackTrace();
			oSrcResult
					.failed("SAXException, parser request failed.");
		}
		// 构造返回结果
		StringBuffer sResult = new StringBuffer();
		sResult.append( oSrcResult.toJson());
		// The size is counted with default-charset bytes, while the body is sent as UTF-8.
		LogUtil.info("data size:"+sResult.toString().getBytes().length);
		LogUtil.info(sResult);
		
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(sResult);
	}

	/**
	 * 只载入值类型(字符串、数字、布尔、日期)和bean-classes中的类，其他类按未找到处理
	 */
	private Class loadClass(String className) throws ClassNotFoundException {
		// A "java" name is loaded first and then accepted only if it is String, Boolean, a Number
		// subtype or a Date subtype: "java.lang.Integer" passes, "java.io.File" is rejected. Any
		// other name must appear exactly in beanClasses.
		if (className.startsWith("java")) {
			Class clazz = Class.forName(className);
			if (clazz == String.class || clazz == Boolean.class
					|| Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz)) {
				return clazz;
			}
		} else if (beanClasses.contains(className)) {
			return Class.forName(className);
		}
		throw new ClassNotFoundException(className);
	}

	/**
	 * With child elements present, only the first child's XML is returned, e.g.
	 * <p><a>1</a><b/></p> gives "<a>1</a>". Otherwise the element's text is returned. An empty
	 * result becomes null.
	 */
	private String getElementValue(Element eleNode) {
		String sValue = null;
		Iterator itChild = eleNode.elementIterator();
		if (itChild.hasNext()) {
			Element eleChild = (Element) itChild.next();
			sValue = eleChild.asXML();
		}else{
			sValue = eleNode.getText();
		}
		if ("".equals(sValue)) {
			sValue = null;
		}
		return sValue;
	}

	/**
	 * Fills oValue depth first: each child element names a property, and its value is set through
	 * the JavaBeans setter. PropertyDescriptor needs a matching getter and setter, or it throws
	 * IntrospectionException. Nested beans are built and filled recursively before being set.
	 */
	private void XmlToObject(Element eleNode, Object oValue)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IntrospectionException,
			IllegalArgumentException, InvocationTargetException, WsException {
		Iterator it = eleNode.elementIterator();
		while (it.hasNext()) {
			Element eleField = (Element) it.next();
			String fieldName = eleField.getName();
			String className = eleField.attributeValue("clazz");
			Class clazz = loadClass(className);
			if (className.startsWith("java")) {
				String sValue=getElementValue(eleField);
				// An empty value leaves the property untouched instead of setting it.
				if (sValue != null) {
					Object fieldValue = FormatUtil.getParam(sValue, clazz);
					PropertyDescriptor propertyDescriptor = new PropertyDescriptor(
							fieldName, oValue.getClass());
					Method setMethod = propertyDescriptor.getWriteMethod();
					setMethod.invoke(oValue, fieldValue);
				}
			} else {
				Object oFieldValue = clazz.newInstance();
				XmlToObject(eleField, oFieldValue);
				PropertyDescriptor propertyDescriptor = new PropertyDescriptor(
						fieldName, oValue.getClass());
				propertyDescriptor.getWriteMethod().invoke(oValue, oFieldValue);
			}

		}
	}

}
