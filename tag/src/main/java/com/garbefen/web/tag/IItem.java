/*
 * Contract for tags that count dictionaries: addDict records one, getDict returns the total.
 */
package com.garbefen.web.tag;

public interface IItem 
{
	public void addDict();
	public int  getDict();
}
