/*
 * Defines the contract that callers such as ServiceBean use once they fetch the engine as bean
 * "core": run one bex, run a batch, or resolve dictionaries for a list of fields.
 */
package com.garbefen.core;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;

import java.util.HashMap;
import java.util.List;

/**
 * BEX引擎入口。request和response可为null（过滤器等在请求之外调用时）。
 */
public interface IEntry {
	/**
	 * In BexEngine this does not throw for a missing bex or a failing handler; it returns a failed
	 * result instead.
	 */
	public IResult doBex(WsHttpServletRequest request,
			WsHttpServletResponse response, XMLBex xmlBex);

	/**
	 * In BexEngine the results keep request order, and a failure in the concurrent run is rethrown
	 * as WsException.
	 */
	public Results doBexs(WsHttpServletRequest request,
			WsHttpServletResponse response, XMLBexs xmlBexs);

	/**
	 * listField为TransferField列表；返回 字典名 -> (代码 -> [代码,名称,拼音首字母])
	 */
	public HashMap doDict(WsHttpServletRequest request,
			WsHttpServletResponse response, List listField);
}
