/*
 * Tests the servlets through real HTTP requests to the embedded server, each request logged in
 * either by token T1 or by a client-chosen session cookie. The dispatch tests follow .do addresses
 * into result pages, the Ajax tests post bexs documents, and the kesb tests wrap typed parameters
 * in a URL-encoded request envelope. The captcha tests check the image size, then read the session
 * back through a JSP page to find the stored code.
 */
package com.garbefen.webapp;

import static com.garbefen.webapp.WebApp.get;
import static com.garbefen.webapp.WebApp.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ServletJobsTest {
	/**
	 * Only the start of the route script: the page puts a newline before its closing "};", as
	 * TagJobsTest shows.
	 */
	static final String ROUTE = "var route = {'route':{'mode':'view','a':'1','b':'2'}";

	/**
	 * The bexs XML is sent as UTF-8, but the reply is read with the GBK default of Reply.text().
	 */
	static String ajax(String bexs) throws Exception {
		return send("/WsAjaxServlet.ka?tokenid=T1", "text/xml", bexs.getBytes("UTF-8"), null).text();
	}

	@Test
	public void dispatchServletForwardsRoutesChainsAndFallsBackToTheGlobalPage() throws Exception {
		String page = get("/echo.do?tokenid=T1&a=1&b=2", null).text();
		assertTrue(page.contains("data = {\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"a\":\"1\",\"b\":\"2\",\"tokenid\":\"T1\"}]}"));
		assertTrue(page.contains(ROUTE));
		assertTrue(get("/chain.do?tokenid=T1&a=1&b=2", null).text().contains(ROUTE));
		// A failing bex is expected to land on the global error page showing its doEmpty! prompt.
		assertTrue(get("/fail.do?tokenid=T1", null).text().contains("error: doEmpty!"));
		assertTrue(get("/goto.do?tokenid=T1&page=/jsp/result.jsp&a=1", null).text().contains("data = {\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"a\":\"1\""));
		// Without a page parameter goto has nowhere to forward, and a 404 is expected.
		assertEquals(404, get("/goto.do?tokenid=T1", null).status);
	}

	@Test
	public void wsAjaxServletAnswersEachBexByNameAsJsonXmlOrMerged() throws Exception {
		String two = "<bex name=\"echo\"><param name=\"a\">1</param></bex><bex name=\"echo\"><param name=\"a\">2</param></bex>";
		// Two bexes with different names are expected back as one JSON object keyed by bex name,
		// each holding its own flag and prompt.
		assertEquals("{\"echo\":{\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"a\":\"中\"}]},\"fail\":{\"flag\":\"0\",\"prompt\":\"doEmpty!\"}}",
				ajax("<bexs><bex name=\"echo\"><param name=\"a\">中</param></bex><bex name=\"fail\"/></bexs>").trim());
		// With format="xml", two bexes of the same name become two bex elements inside one
		// response element, in request order.
		assertTrue(ajax("<bexs format=\"xml\">" + two + "</bexs>").contains(
				"<response><bex name=\"echo\"><flag>1</flag><prompt>echo</prompt><result><row><col name=\"a\">1</col></row></result></bex><bex name=\"echo\">"));
		// merge="true" joins the rows of both echo calls into one result: rows a=1 and a=2.
		assertEquals("{\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"a\":\"1\"},{\"a\":\"2\"}]}", ajax("<bexs merge=\"true\">" + two + "</bexs>").trim());
	}

	@Test
	public void formAndDownloadServletsRunTheNamedBexThatWritesTheResponse() throws Exception {
		assertTrue(get("/WsFormServlet?bex=echoOut&x=1", null).text("UTF-8").contains("\"x\":\"1\""));
		assertTrue(get("/WsDownloadServlet?bex=echoOut&x=2", null).text("UTF-8").contains("\"x\":\"2\""));
		// A missing bex parameter is expected to fail both servlets with status 500.
		assertEquals(500, get("/WsFormServlet?x=1", null).status);
		assertEquals(500, get("/WsDownloadServlet?x=1", null).status);
	}

	@Test
	public void wsKesbServletTypesItsParamsAndRunsTheBex() throws Exception {
		// Every element names its Java type in clazz, and a nested Customer holds another Customer
		// as referrer.
		String customer = "<customer clazz=\"com.garbefen.webapp.Customer\"><name clazz=\"java.lang.String\">Li</name>"
				+ "<referrer clazz=\"com.garbefen.webapp.Customer\"><age clazz=\"java.lang.Integer\">40</age></referrer></customer>";
		assertEquals("{\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"count\":5,\"customer\":{\"name\":\"Li\",\"referrer\":{\"age\":40}}}]}",
				kesb("<count clazz=\"java.lang.Integer\">5</count>" + customer));
		assertEquals("{\"flag\":\"0\",\"prompt\":\"ClassNotFoundException, parser request failed.\"}", kesb("<c clazz=\"no.Such\">5</c>"));
		// An existing class, AppBex, gets the same failure prompt as the unknown class no.Such.
		assertEquals("{\"flag\":\"0\",\"prompt\":\"ClassNotFoundException, parser request failed.\"}", kesb("<c clazz=\"com.garbefen.webapp.AppBex\"/>"));
		// Newlines and indentation between the elements are expected not to change the typed
		// result.
		assertEquals("{\"flag\":\"1\",\"prompt\":\"echo\",\"result\":[{\"customer\":{\"name\":\"Li\"}}]}",
				kesb("\n <customer clazz=\"com.garbefen.webapp.Customer\">\n  <name clazz=\"java.lang.String\">Li</name>\n </customer>\n"));
	}

	/**
	 * Wraps the params in a request envelope that runs echo; the whole document is URL-encoded and
	 * posted as a text/plain body.
	 */
	static String kesb(String bexparam) throws Exception {
		String request = "<request><bexproperty><bex>echo</bex></bexproperty><bexparam>" + bexparam + "</bexparam></request>";
		return send("/WsKesbServlet", "text/plain", URLEncoder.encode(request, "UTF-8").getBytes("UTF-8"), null).text("UTF-8");
	}

	@Test
	public void captchasDrawAPngOfTheirSizeAndKeepTheCodeInTheSession() throws Exception {
		// Each captcha runs under its own client-chosen session id, so the stored codes cannot
		// mix.
		captcha("/WsValidateCode", "cap1", 70, 22, "validcode=[0-9]{4}");
		captcha("/WsValidateCodeCHS", "cap2", 80, 24, "validcodechs=[^\\s]{4}");
	}

	static void captcha(String path, String session, int width, int height, String code) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(get(path, "JSESSIONID=" + session).bytes));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		// Logging in by token within the same session makes session.jsp list the captcha's stored
		// attribute.
		String attributes = get("/jsp/session.jsp?tokenid=T1", "JSESSIONID=" + session).text();
		// (?s) lets .* span lines and \b, \s bound the attribute, so "validcode=1234" followed by
		// whitespace matches; the attribute text is the failure message.
		assertTrue(attributes, attributes.matches("(?s).*\\b" + code + "\\s.*"));
	}

	@Test
	public void wsEmptyBexAnswersSuccessAndFail() throws Exception {
		assertEquals("{\"success\":{\"flag\":\"1\",\"prompt\":\"doEmpty!\"},\"fail\":{\"flag\":\"0\",\"prompt\":\"doEmpty!\"}}",
				ajax("<bexs><bex name=\"success\"/><bex name=\"fail\"/></bexs>").trim());
	}
}
