/*
 * Runs a bex from a plain parameter map: it takes the bex name out of the "bexproperty" map,
 * passes all other entries on as params, and calls the engine bean "core" through doBex.
 */
package com.garbefen.core.service;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务调用：mapParam中"bexproperty"的"bex"为bex名，其余各项为bex参数
 */
public class ServiceBean {
	public IResult doService(HashMap mapParam) {
		Map mapBexProperty = (Map) mapParam.get("bexproperty");
		// A missing bexproperty map and a missing bex name lead to the same rejection below, as do
		// blank names.
		String sBex = mapBexProperty == null ? null : (String) mapBexProperty.get("bex");
		if (sBex == null || sBex.trim().equals("")) {
			throw new WsException("bexproperty中缺少bex");
		}
		// Works on a copy, so the caller's map still holds bexproperty afterwards.
		HashMap mapBexParam = new HashMap(mapParam);
		mapBexParam.remove("bexproperty");
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(sBex.trim());
		// Values keep their types, so an Integer param reaches the handler as an Integer.
		xmlBex.addMap(mapBexParam);
		IEntry entry = (IEntry) SpringContextHelper.getBean("core");
		// There is no servlet request or response here, so any handler reached this way must
		// accept nulls for both.
		return entry.doBex(null, null, xmlBex);
	}
}
