/*
 * Lets a tag receive named string parameters, as DoBex and DoDictBex collect them.
 */
package com.garbefen.web.tag;

public interface IParam 
{
	public void addParam(String name, String value);
}
