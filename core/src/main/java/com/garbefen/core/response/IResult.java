/*
 * Outcome of one bex. doBex creates it, the handler sets success or failure, a prompt and a
 * result, and callers then read the forward code, the error code or the JSON form.
 */
package com.garbefen.core.response;

/**
 * bex执行结果
 */
public interface IResult {
	public void successful(String prompt);

	public void failed(String prompt);

	public boolean isSuccessful();

	/**
	 * The handler decides what this is; Results flattens a Collection result when merging.
	 */
	public Object getResult();

	public void setResult(Object result);

	public String getPrompt();

	/**
	 * "success"或"fail"，用于查找bex的跳转
	 */
	public String getForwardCode();

	/**
	 * 全局跳转的查找代码
	 */
	public String getErrorCode();

	public String getErrorMessage();

	/**
	 * {"flag":"1"或"0","prompt":...,"result":...}
	 */
	public String toJson();
}
