/*
 * Mutable IResult whose success flag drives the forward code, the flag value and whether
 * getErrorMessage returns the prompt.
 */
package com.garbefen.core.response;

import com.garbefen.utils.JsonUtil;

import java.util.LinkedHashMap;

public class Result implements IResult {
	/**
	 * Starts as a failure, so a handler must call successful for the bex to count as successful.
	 */
	private boolean success = false;
	private String prompt;
	private Object result;
	private String errorCode;

	public Result() {
	}

	public void successful(String prompt) {
		this.success = true;
		this.prompt = prompt;
		// Clears any code left by an earlier failed call, so a result can be flipped back to
		// success.
		this.errorCode = null;
	}

	public void failed(String prompt) {
		this.success = false;
		this.prompt = prompt;
		// Every failure gets code "0", the key GlobalForward.getGlobalForward looks up.
		this.errorCode = "0";
	}

	public boolean isSuccessful() {
		return success;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getForwardCode() {
		return success ? "success" : "fail";
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		// For example, after failed("boom") this returns "boom"; after successful it returns null.
		return success ? null : prompt;
	}

	private String getFlag() {
		return success ? "1" : "0";
	}

	public String toJson() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("flag", getFlag());
		map.put("prompt", prompt);
		// Gson leaves out null fields, so a failure with no result comes out as
		// {"flag":"0","prompt":"boom"}.
		map.put("result", result);
		return JsonUtil.toJson(map);
	}
}
