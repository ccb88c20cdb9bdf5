package com.garbefen.webapp;

import static com.garbefen.webapp.WebApp.BOUNDARY;
import static com.garbefen.webapp.WebApp.get;
import static com.garbefen.webapp.WebApp.multipart;
import static com.garbefen.webapp.WebApp.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class FileJobsTest {
	static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;
	static final byte[] HELLO = "hello".getBytes();
	static final String ROWS = "\"result\":[\"a,b\",\"1,\\\"x,y\\\"\"]";
	static final String H = "%23%23%23";

	static String upload(String query, String... fields) throws Exception {
		return send("/WsFileUploadServlet?tokenid=T1" + query, MULTIPART, multipart("hello.txt", "text/plain", HELLO, fields), null).text();
	}

	@Test
	public void fileUploadStoresTheFileRunsTheCallbackAndDownloadReturnsIt() throws Exception {
		String answer = upload("&callbackbex=echoOut", "typeno", "t1", "funcid", "f1", "businessid", "b1");
		assertTrue(answer.contains("\"typeno\":\"t1\""));
		Matcher m = Pattern.compile("\\{'original':'','url':'','title':'','docid':'([-0-9a-f]+)','state':'SUCCESS'\\}").matcher(answer);
		assertTrue(answer, m.find());
		WebApp.Reply file = get("/WsFileDownloadServlet?docid=" + m.group(1) + "&pagenumber=1", null);
		assertArrayEquals(HELLO, file.bytes);
		assertEquals("text/plain", file.header("Content-Type"));
		assertEquals(404, get("/WsFileDownloadServlet?docid=none", null).status);
		String fromForm = upload("", "callbackbex", "echoOut", "typeno", "t1", "funcid", "f1", "businessid", "b1");
		assertTrue(fromForm, fromForm.contains("\"typeno\":\"t1\"") && fromForm.matches("(?s).*'docid':'[-0-9a-f]{36}'.*"));
		WebApp.Reply quoted = send("/WsFileUploadServlet?tokenid=T1&docid=a'b", MULTIPART, multipart("hello.txt", "text/plain", HELLO, "typeno", "t1", "funcid", "f1", "businessid", "b1"), null);
		assertEquals("text/plain;charset=utf-8", quoted.header("Content-Type"));
		assertTrue(quoted.text().contains("'docid':'a\\u0027b'"));
	}

	@Test
	public void fileUploadWithoutTypenoAnswersAndStoresNothing() throws Exception {
		File folder = new File(System.getProperty("java.io.tmpdir"), "garbefen-files");
		int stored = folder.exists() ? folder.list().length : 0;
		assertEquals("", upload("", "funcid", "f1", "businessid", "b1"));
		assertEquals(stored, folder.exists() ? folder.list().length : 0);
	}

	static byte[] workbook(Workbook workbook) throws Exception {
		Row row = workbook.createSheet().createRow(0);
		row.createCell(0).setCellValue("a");
		row.createCell(1).setCellValue("b");
		row = workbook.getSheetAt(0).createRow(1);
		row.createCell(0).setCellValue(1);
		row.createCell(1).setCellValue("x,y");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	static String importFile(String query, String name, byte[] data) throws Exception {
		return send("/WsImportServlet?" + query, MULTIPART, multipart(name, "application/octet-stream", data), null).text("UTF-8");
	}

	@Test
	public void importServletHandsCsvXlsAndXlsxToTheBexAsCsvRows() throws Exception {
		String csv = importFile("bex=importRows", "in.csv", "a,b\n1,\"x,y\"\n".getBytes());
		assertTrue(csv, csv.startsWith("<textarea>{\"importRows\":{\"flag\":\"1\"") && csv.endsWith(ROWS + "}}</textarea>"));
		assertTrue(importFile("bex=importRows", "in.xls", workbook(new HSSFWorkbook())).contains(ROWS));
		assertTrue(importFile("bex=importRows", "in.xlsx", workbook(new XSSFWorkbook())).contains(ROWS));
		assertEquals("", importFile("bex=importRows", "in.txt", HELLO));
	}

	@Test
	public void uploadServletPassesTheFileAndRefusesOneOverTenMegabytes() throws Exception {
		String info = send("/WsUploadServlet?bex=uploadInfo", MULTIPART, multipart("hello.txt", "text/plain", HELLO), null).text();
		assertEquals("<textarea>{\"uploadInfo\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":[{\"filetype\":\"text/plain\",\"filename\":\"hello.txt\",\"size\":5}]}}</textarea>", info);
		byte[] big = multipart("big.bin", "application/octet-stream", new byte[10 * 1024 * 1024 + 1]);
		assertEquals("", send("/WsUploadServlet?bex=uploadInfo", MULTIPART, big, null).text());
	}

	@Test
	public void transportServletStreamsEachPushThenTheResultsThenTheClose() throws Exception {
		String stream = get("/TransportServlet?pathInfo=open_conn&bexs=push" + H + "push&0" + H + "x" + H + "p=v&1" + H + "x" + H + "p=w&threadNum=2&__onresp=cb&__connectseq=t1", null).text("UTF-8");
		assertTrue(stream.contains("<script type='text/javascript'> try{cb('t1',{\"index\":0,\"msg\":\"pushed:v\"});}catch(e){}</script>"));
		assertTrue(stream.contains("<script type='text/javascript'> try{cb('t1',{\"index\":1,\"msg\":\"pushed:w\"});}catch(e){}</script>"));
		int results = stream.indexOf("<script type='text/javascript'>try{cb('t1',{\"push\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":[{\"p\":\"v\"}]},\"push\"");
		assertEquals(512, results);
		assertTrue(stream.trim().endsWith("<script type='text/javascript'> try{parent.connClosed('t1',\"t1\");}catch(e){}</script>"));
		assertTrue(get("/TransportServlet?pathInfo=open_conn&bexs=push&__onresp=a-b", null).text().contains("try{parent.callback('"));
		String lt = get("/TransportServlet?pathInfo=open_conn&bexs=push&0" + H + "x" + H + "p=1%3C2&__onresp=cb&__connectseq=a%3Cb", null).text("UTF-8");
		assertTrue(lt.contains("{\"index\":0,\"msg\":\"pushed:1\\u003c2\"}") && lt.contains("try{cb('a\\u003cb',{\"push\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":[{\"p\":\"1\\u003c2\"}]}});"));
		assertTrue(lt.trim().endsWith("try{parent.connClosed('a\\x3cb',\"a\\u003cb\");}catch(e){}</script>"));
	}

	@Test
	public void transportServletClosesAnOpenConnection() throws Exception {
		WebApp.Reply unknown = get("/TransportServlet?pathInfo=close_conn&conn_id=zzz", null);
		assertEquals("200:", unknown.status + ":" + unknown.text());
		CompletableFuture<String> held = CompletableFuture.supplyAsync(() -> {
			try {
				return get("/TransportServlet?pathInfo=open_conn&bexs=push&0" + H + "x" + H + "hold=1&__connectseq=held", null).text("UTF-8");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		for (int i = 0; i < 20 && !held.isDone(); i++) {
			Thread.sleep(500);
			assertEquals(200, get("/TransportServlet?pathInfo=close_conn&conn_id=held", null).status);
		}
		String stream = held.get(5, TimeUnit.SECONDS);
		assertTrue(stream.contains("\"msg\":\"tick\""));
		assertTrue(stream.contains("{\"push\":{\"flag\":\"0\",\"prompt\":\"连接已关闭\"}}"));
		assertFalse(stream.contains("connClosed"));
	}

	@Test
	public void importAndUploadOpenConnAnswerThroughTheCallback() throws Exception {
		String imported = importFile("pathInfo=open_conn&bexs=importRows&__onresp=cb&__connectseq=i1", "in.csv", "a,b\n1,\"x,y\"\n".getBytes());
		assertTrue(imported.startsWith("<script type='text/javascript'>try{cb('i1',{\"importRows\":{\"flag\":\"1\"") && imported.contains(ROWS));
		WebApp.Reply importClosed = get("/WsImportServlet?pathInfo=close_conn&conn_id=i1", null);
		assertEquals("200:", importClosed.status + ":" + importClosed.text());
		String uploaded = send("/WsUploadServlet?pathInfo=open_conn&bexs=uploadInfo&__onresp=cb&__connectseq=u1", MULTIPART, multipart("hello.txt", "text/plain", HELLO), null).text();
		assertTrue(uploaded.startsWith("<script type='text/javascript'>try{cb('u1',{\"uploadInfo\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":[{\"filetype\":\"text/plain\",\"filename\":\"hello.txt\",\"size\":5}]}});}catch(e){}</script>"));
		WebApp.Reply uploadClosed = get("/WsUploadServlet?pathInfo=close_conn&conn_id=u1", null);
		assertEquals("200:", uploadClosed.status + ":" + uploadClosed.text());
	}
}
