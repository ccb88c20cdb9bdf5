/*
 * Opens and tracks streaming HTTP connections that push data to a browser as script blocks. Each
 * block calls a client-side function with the connection id and a JSON payload. openConnection
 * reads the callback names and an optional client-chosen id from request parameters, wraps the
 * response stream in a writer and stores the connection in a shared pool keyed by id, where
 * getConnection finds it later. Each send builds a script tag, pads it to a block size and writes
 * and flushes it. close can fire the close callback, then marks the connection closed and drops it
 * from the pool.
 */
package com.garbefen.web.servlet.transport;

import com.garbefen.utils.JsonUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransportConnectionManager {
	/**
	 * Counter for generated ids; it starts at 0 and is advanced only inside the synchronized
	 * generateID.
	 */
	private long id = 0;
	/**
	 * Maps connection id to open connection; every access locks on the map itself because HashMap
	 * is not thread-safe.
	 */
	private Map pool = new HashMap();// 链接池
	private boolean isDebug = false;

	private static TransportConnectionManager instance = new TransportConnectionManager();

	/**
	 * Script output sent to IE clients is padded up to a multiple of this many characters.
	 */
	private final static int blockSize = 256;// ie无反映要补位

	private final static String JS_OPENFUNC_PARAM = "__onopen",
			JS_RESPFUNC_PARAM = "__onresp", JS_CLOSEFUNC_PARAM = "__onclose",
			// 为了保证返回结果能定位具体的transport链接,需要在前台和后台之间传回链接的id
			// 前台必须把__connectseq参数原样传入服务器,后台会用这个id取代生成的id
			CONNECT_SEQ = "__connectseq";

	// 回调函数名会直接写入脚本,只接受形如 a.b.c 的标识符
	private final static Pattern JS_NAME = Pattern
			.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	public static TransportConnectionManager getInstance() {
		return instance;
	}

	// 调试模式
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * 打开连接
	 * 
	 * @param req
	 * @param resp
	 * @return
	 * @throws TransportException
	 */
	public ITransportConnection openConnection(HttpServletRequest req,
			HttpServletResponse resp) throws TransportException {
		// An id is drawn from the counter even when the client supplies its own, so the counter
		// advances on every open.
		String id = generateID();
		// 前台传回了连接id时使用该id
		if (req.getParameter(CONNECT_SEQ) != null
				&& !"".equals(req.getParameter(CONNECT_SEQ))) {
			// The client's id replaces the generated one, so two opens with the same value share
			// one pool key and the later connection overwrites the earlier entry.
			id = req.getParameter(CONNECT_SEQ);
		}

		DefaultTransportConnection conn = new DefaultTransportConnection();

		String openFunc = req.getParameter(JS_OPENFUNC_PARAM);
		String respFunc = req.getParameter(JS_RESPFUNC_PARAM);
		String closeFunc = req.getParameter(JS_CLOSEFUNC_PARAM);

		// A callback name that is absent, empty or not a dotted identifier such as a.b.c is
		// ignored, and the default parent.* name is kept.
		if (openFunc != null && !"".equals(openFunc) && isSafeJsName(openFunc))
			conn.openFunc = openFunc;
		if (respFunc != null && !"".equals(respFunc) && isSafeJsName(respFunc))
			conn.respFunc = respFunc;
		if (closeFunc != null && !"".equals(closeFunc) && isSafeJsName(closeFunc))
			conn.closeFunc = closeFunc;

		conn.id = id;
		conn.request = req;
		conn.response = resp;
		// Padding is always switched on, so every message is padded.
		conn.isIEClient = true;
		try {
			// The writer uses the response's character encoding; if opening the stream fails, the
			// writer stays null and later writes surface as TransportException.
			conn.writer = new OutputStreamWriter(resp.getOutputStream(), resp
					.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 放到pool内
		connectionInPool(conn);

		if (isDebug) {
			System.out.println(">>打开新的连接:ID=" + id);
		}

		return conn;
	}

	private static boolean isSafeJsName(String name) {
		return JS_NAME.matcher(name).matches();
	}

	// 转义后放入脚本中的单引号字符串
	private static String escapeJsString(String s) {
		if (s == null)
			return s;
		// Backslash is replaced first so the backslashes added for quotes are not doubled again;
		// for example a'b<c becomes a\'b\x3cc, which stays inside the single-quoted argument.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
	}

	// 生成id
	private synchronized String generateID() {
		// Post-increment, so the first id returned is "0", then "1", and so on.
		return String.valueOf(this.id++);
	}

	public ITransportConnection getConnection(String id) {
		synchronized (pool) {
			return (ITransportConnection) pool.get(id);
		}
	}

	private void connectionInPool(DefaultTransportConnection conn) {
		synchronized (pool) {
			pool.put(conn.id, conn);
		}
	}

	private void connectionOutPool(DefaultTransportConnection conn) {
		synchronized (pool) {
			pool.remove(conn.id);
		}
	}

	/**
	 * One open push connection; all fields are set by openConnection before it is published to the
	 * pool.
	 */
	private class DefaultTransportConnection implements ITransportConnection {
		boolean isClosed;
		String id;
		HttpServletRequest request;
		HttpServletResponse response;
		/**
		 * 是否是ie返回
		 */
		boolean isIEClient;
		Writer writer;
		String openFunc = "parent.connOpened";
		String respFunc = "parent.callback";
		String closeFunc = "parent.connClosed";

		public Writer getWriter() {
			return writer;
		}

		public String getId() {
			return id;
		}

		public String getRespFunc() {
			return this.respFunc;
		}

		public void sendData(Object data) throws TransportException {
			sendData(this.id, data, respFunc);
		}

		/**
		 * Repeated calls do nothing; the finally block marks the connection closed and removes it
		 * from the pool even when firing the close event fails and the catch returns early.
		 */
		public void close(boolean fireEvent) throws TransportException {
			if (isClosed)
				return;

			try {
				// 触发onclose事件
				if (fireEvent) {
					// The close callback receives the connection id both as its first argument
					// and, serialized to JSON, as its data.
					sendData(this.id, id, closeFunc);
				}
			} catch (TransportException e) {
				// 有可能通道已经关闭了,所以这里不抛异常
				return;
			} finally {
				isClosed = true;
				connectionOutPool(this);

				if (isDebug) {
					System.out.println(">>关闭连接:ID=" + id);
				}
			}
		}

		public HttpServletRequest getRequest() {
			return request;
		}

		public HttpServletResponse getResponse() {
			return response;
		}

		public boolean isClosed() {
			return this.isClosed;
		}

		/**
		 * Builds one script block of the form func('id',json); the id is escaped as a JS string
		 * and the JSON has '<' rewritten, so neither can end the script tag early.
		 */
		private void sendData(String connect_id, Object data, String jsFunc)
				throws TransportException {
			if (isClosed) {
				throw new TransportException("transport连接已关闭!");
			}

			// '<' becomes \u003c, which decodes to the same character, so the JSON cannot close
			// the script tag.
			String msg = JsonUtil.toJson(data).replace("<", "\\u003c");
			// 写入数据
			StringBuffer strBuf = new StringBuffer();
			// 开发用或者测试用才不屏蔽异常
			if (isDebug) {
				strBuf.append("<script type='text/javascript'>").append(jsFunc)
						.append("(").append("'").append(escapeJsString(connect_id)).append("'")
						.append(",").append(msg).append(");</script>");
			} else {
				strBuf.append(
						"<script type='text/javascript'> try{").append(jsFunc)
						.append("(").append("'").append(escapeJsString(connect_id)).append(
								"'").append(",").append(msg).append(
								");}catch(e){}</script>");
			}
			if (isIEClient) {
				// ie支持256的倍数字节的数据.否则显示不出来
				int actualLen = strBuf.length();
				// Pads up to the next multiple: a 300-character block gives 256 - 300 % 256 = 212
				// spaces, for 512 in total.
				int appendLen = blockSize - actualLen % blockSize;
				// 长度刚好是256的倍数时不用补了
				if (appendLen != blockSize) {
					while (appendLen-- > 0) {
						strBuf.append(" ");
					}
				}
			}

			String res = strBuf.toString();
			// 返回的结果
			if (isDebug) {
				System.out.print(">>(id=" + id + "):");
				System.out.println(res);
			}
			try {
				writer.write(res);
				// Flushing after every message pushes it to the browser at once instead of leaving
				// it in the writer's buffer.
				writer.flush();
			} catch (Throwable e) {
				throw new TransportException("IO异常:可能是浏览器非正常退出！", e);
			}
		}
	}
}
