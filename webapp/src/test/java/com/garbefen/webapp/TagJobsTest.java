/*
 * Checks the custom JSP tags by requesting pages that use them and matching fragments of the
 * rendered text, read with the GBK default.
 */
package com.garbefen.webapp;

import static com.garbefen.webapp.WebApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagJobsTest {
	@Test
	public void resultTagsPrintTheForwardedResultAndRoutes() throws Exception {
		String page = get("/echo.do?tokenid=T1&a=1&b=2", null).text();
		// The first tag prints the single forwarded row as JSON under "row".
		assertTrue(page.contains("var first = {\"row\":{\"a\":\"1\",\"b\":\"2\",\"tokenid\":\"T1\"}};"));
		// The rows and route tags end their value with a newline before the closing "};".
		assertTrue(page.contains("var rows = {'rows':[{'a':'1','b':'2','tokenid':'T1'}]\n};"));
		assertTrue(page.contains("var route = {'route':{'mode':'view','a':'1','b':'2'}\n};"));
	}

	@Test
	public void pageTagsRunBexesAndListTheirRowsAndDicts() throws Exception {
		String page = get("/jsp/tags.jsp?tokenid=T1&b=x", null).text();
		// forlist is expected to print the loop index; forMulList tags each y value with its
		// position after @.
		assertTrue(page.contains("forlist: a=1 b=x i=0;"));
		assertTrue(page.contains("forMulList: y=3@0;y=4@1;y=5@2;"));
		assertTrue(page.contains("var wsdict={'StudentStatus':[['01','在校','zx'],['02','离校','lx']],'Sex':[['1','男','n'],['2','女','n']]};"));
		assertTrue(page.contains("var kd={'StudentStatus':[['01','在校','zx'],['02','离校','lx']]};"));
		assertTrue(page.contains("<select name=\"sex\"><option value=\"-1\">--全部--<option value=\"1\">男<option value=\"2\">女</select>"));
	}

	@Test
	public void dobexWithoutBexFailsThePage() throws Exception {
		// Logs in first, so nobex.jsp runs inside a session and fails only because the dobex tag
		// lacks its bex attribute.
		String cookie = get("/jsp/session.jsp?tokenid=T1", null).cookie();
		WebApp.Reply reply = get("/jsp/nobex.jsp", cookie);
		assertEquals(500, reply.status);
		assertTrue(reply.text().contains("JspTagException: [tag:dobex][bex]"));
	}
}
