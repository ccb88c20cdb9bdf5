/*
 * Checks that a bexs request envelope built from XMLBex.toXML output is read back by XMLBexs, and
 * that a Results holding two named Result objects is rendered in JSON and XML, either keyed by bex
 * name or merged into one answer. The second test fixes the exact output strings, so any change in
 * key order, flag values or the XML header shows up here.
 */
package com.garbefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.Results;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RequestResponseTest {
	@Test
	public void xmlBexsReadsWhatXmlBexWrites() {
		// The value of p mixes an ampersand and angle brackets, and q holds a non-ASCII character,
		// so the assertions below only pass if toXML escapes them and XMLBexs decodes them back
		// unchanged.
		XMLBex first = BexEngineTest.bex("a", "p", "1 & <2>", "q", "中");
		String request = "<bexs format=\"xml\" merge=\"true\">" + first.toXML() + BexEngineTest.bex("b").toXML() + "</bexs>";
		XMLBexs xmlBexs = new XMLBexs(request);
		assertEquals("xml", xmlBexs.getFormat());
		assertTrue(xmlBexs.needMerge());
		assertFalse(xmlBexs.onlyOne());
		// Bex names are joined with commas in document order, a before b.
		assertEquals("a,b", xmlBexs.getBexNames());
		// getBex() answers here with the parameters of the first bex, a.
		assertEquals("1 & <2>", xmlBexs.getBex().getParamString("p"));
		assertEquals("中", xmlBexs.getBex().getParamString("q"));

		XMLBexs plain = new XMLBexs("<bexs><bex name=\"x\"/></bexs>");
		// With no format or merge attribute the format defaults to json and merging is off, and a
		// single bex makes onlyOne true.
		assertEquals("json", plain.getFormat());
		assertFalse(plain.needMerge());
		assertTrue(plain.onlyOne());
		try {
			// A document type declaration must be refused before any entity is expanded. The
			// AssertionError on the next line is not a WsException, so it escapes the catch and
			// fails the test if parsing succeeds.
			new XMLBexs("<!DOCTYPE bexs [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><bexs><bex name=\"&e;\"/></bexs>");
			throw new AssertionError("DOCTYPE must be refused");
		} catch (WsException e) {
			assertTrue(e.getMessage().contains("DOCTYPE"));
		}
	}

	@Test
	public void resultsAnswerByBexNameOrMerged() {
		Result ok = new Result();
		ok.setResult(Arrays.asList(Collections.singletonMap("a", "1")));
		ok.successful("fine");
		Result bad = new Result();
		bad.setResult(Arrays.asList(Collections.singletonMap("a", "2")));
		bad.failed("wrong");
		Results results = new Results();
		results.add("one", ok);
		results.add("two", bad);
		// Each Result is keyed by the name given to add, in adding order; flag is "1" after
		// successful and "0" after failed.
		assertEquals("{\"one\":{\"flag\":\"1\",\"prompt\":\"fine\",\"result\":[{\"a\":\"1\"}]},\"two\":{\"flag\":\"0\",\"prompt\":\"wrong\",\"result\":[{\"a\":\"2\"}]}}", results.toJson());
		// The XML form declares GBK encoding, names each bex in an attribute, and writes each row
		// as col elements named after the map keys.
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<response><bex name=\"one\"><flag>1</flag><prompt>fine</prompt><result><row><col name=\"a\">1</col></row></result></bex>"
				+ "<bex name=\"two\"><flag>0</flag><prompt>wrong</prompt><result><row><col name=\"a\">2</col></row></result></bex></response>", results.toXml());
		// In the merged form the rows of both results follow each other in adding order, while
		// flag and prompt here are those of the failed result, two.
		assertEquals("{\"flag\":\"0\",\"prompt\":\"wrong\",\"result\":[{\"a\":\"1\"},{\"a\":\"2\"}]}", results.toJson2());
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<response><flag>0</flag><prompt>wrong</prompt><result><row><col name=\"a\">1</col></row><row><col name=\"a\">2</col></row></result></response>",
				results.toXml2());
	}
}
