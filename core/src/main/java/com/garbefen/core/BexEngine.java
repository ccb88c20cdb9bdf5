/*
 * Runs named bexes. doBex looks the name up in the Bexs table to get a handler string and splits
 * it at the last dot into a Spring bean name and a method name. It fetches the bean through
 * SpringContextHelper and calls the method by reflection, passing a parameter map and a fresh
 * Result that the handler fills in. doBexs sends each request of a batch through doBex, either one
 * after another or on a fixed thread pool, and collects the outcomes into a Results in request
 * order. doDict runs the dictionary bex through doBex and reshapes its maps. setBexs must be
 * called before any of these.
 */
package com.garbefen.core;

import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.repository.TransferField;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.repository.Bexs;
import com.garbefen.utils.CHSSpell;
import com.garbefen.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * BEX引擎，Spring中的"core"。bex的处理器配置为"bean名.方法名"，方法签名为
 * (WsHttpServletRequest, WsHttpServletResponse, HashMap mapParam, IResult rs)。
 */
public class BexEngine implements IEntry {
	/**
	 * 字典数据的bex，结果为 字典名 -> (代码 -> 名称)
	 */
	private static final String DICT_BEX = "ws_dict_cache";

	/**
	 * Maps bex names to handler strings. It is read on every doBex call, so it stays null until
	 * setBexs runs.
	 */
	private Bexs bexs;

	public void setBexs(Bexs bexs) {
		this.bexs = bexs;
	}

	/**
	 * 找不到bex或处理器抛出异常时，结果为失败而不抛出
	 */
	public IResult doBex(WsHttpServletRequest request,
			WsHttpServletResponse response, XMLBex xmlBex) {
		// A new Result starts as a failure, so a handler that returns without calling successful
		// still reports failure. The parameter map built next is a shallow copy, so a handler can
		// add entries without changing the request's own params.
		IResult rs = new Result();
		// mapParam中的"xmlbex"是请求的XMLBex对象本身，推送数据时按它定位bex
		HashMap mapParam = new HashMap(xmlBex.getParams());
		mapParam.put("xmlbex", xmlBex);
		String sHandler = bexs.getHandler(xmlBex.getBex());
		try {
			if (sHandler == null) {
				throw new WsException("未找到bex[" + xmlBex.getBex() + "]");
			}
			// Splits at the last dot, so "h.echo" gives bean "h" and method "echo". A handler
			// string with no dot makes substring throw, and the catch below turns that into a
			// failure.
			int iDot = sHandler.lastIndexOf('.');
			Object bean = SpringContextHelper.getBean(sHandler.substring(0, iDot));
			// Only a public method with exactly these four parameter types matches. A method
			// declared with Map instead of HashMap is not found.
			Method method = bean.getClass().getMethod(sHandler.substring(iDot + 1),
					WsHttpServletRequest.class, WsHttpServletResponse.class,
					HashMap.class, IResult.class);
			method.invoke(bean, request, response, mapParam, rs);
		} catch (InvocationTargetException e) {
			LogUtil.error("bex[" + xmlBex.getBex() + "]执行异常:" + e.getTargetException());
			// String.valueOf turns a null message into the text "null", so the prompt is never
			// null.
			rs.failed(String.valueOf(e.getTargetException().getMessage()));
		} catch (Exception e) {
			LogUtil.error("bex[" + xmlBex.getBex() + "]执行失败:" + e);
			rs.failed(String.valueOf(e.getMessage()));
		}
		return rs;
	}

	/**
	 * 结果按请求顺序；threadNum大于1时用同样多的线程同时执行
	 */
	public Results doBexs(final WsHttpServletRequest request,
			final WsHttpServletResponse response, XMLBexs xmlBexs) {
		Results rss = new Results();
		List<XMLBex> listBex = xmlBexs.getBexList();
		// With threadNum of 1 or less, or with at most one bex, the batch runs on the calling
		// thread and no pool is created.
		if (xmlBexs.getThreadNum() <= 1 || listBex.size() <= 1) {
			for (XMLBex xmlBex : listBex) {
				rss.add(xmlBex.getBex(), doBex(request, response, xmlBex));
			}
			return rss;
		}
		// The pool always has threadNum threads, even when there are fewer bexes. All tasks share
		// the same request and response objects.
		ExecutorService executor = Executors.newFixedThreadPool(xmlBexs.getThreadNum());
		try {
			List<Future<IResult>> listFuture = new ArrayList<Future<IResult>>();
			for (final XMLBex xmlBex : listBex) {
				listFuture.add(executor.submit(new Callable<IResult>() {
					public IResult call() {
						return doBex(request, response, xmlBex);
					}
				}));
			}
			// get() is called in list order and blocks until that bex is done, so the output
			// follows request order, not completion order. doBex already turns handler errors into
			// failures, so the catch mainly sees interruption or errors doBex lets through.
			for (int i = 0; i < listBex.size(); i++) {
				rss.add(listBex.get(i).getBex(), listFuture.get(i).get());
			}
		} catch (Exception e) {
			throw new WsException("bex并发执行失败", e);
		} finally {
			// shutdown lets tasks already submitted finish. Each call gets its own pool, which is
			// not reused.
			executor.shutdown();
		}
		return rss;
	}

	/**
	 * 字典来自bex ws_dict_cache；不存在的字典不出现在结果中
	 */
	public HashMap doDict(WsHttpServletRequest request,
			WsHttpServletResponse response, List listField) {
		// A request with no params, so the dictionary handler gets a map holding only "xmlbex".
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(DICT_BEX);
		IResult rs = doBex(request, response, xmlBex);
		HashMap mapResult = new HashMap();
		// A failed or empty dictionary bex gives an empty map instead of an exception.
		if (!rs.isSuccessful() || rs.getResult() == null) {
			LogUtil.error("字典获取失败:" + rs.getPrompt());
			return mapResult;
		}
		Map mapDicts = (Map) rs.getResult();
		// Each element is cast to TransferField, so any other type throws ClassCastException. A
		// dictionary named twice is simply rebuilt and put again.
		for (Object field : listField) {
			String sDict = ((TransferField) field).getDict();
			Map mapDict = (Map) mapDicts.get(sDict);
			if (mapDict == null) {
				continue;
			}
			// LinkedHashMap keeps the codes in the order the source dictionary returns them.
			HashMap mapItems = new LinkedHashMap();
			Iterator<Map.Entry> it = mapDict.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry item = it.next();
				String sCode = String.valueOf(item.getKey());
				String sName = String.valueOf(item.getValue());
				// For example, code "1" with name 男 becomes "1" -> [1, 男, n], where the last
				// element is CHSSpell's head letters.
				mapItems.put(sCode, new ArrayList(Arrays.asList(sCode, sName, CHSSpell.getHeadSpellCode(sName))));
			}
			mapResult.put(sDict, mapItems);
		}
		return mapResult;
	}
}
