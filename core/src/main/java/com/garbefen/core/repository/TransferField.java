/*
 * Carries the dictionary name that doDict reads to choose which dictionaries to return.
 */
package com.garbefen.core.repository;

/**
 * 需要转换的字段，dict为字典名
 */
public class TransferField {
	private String dict;

	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}
}
