/*
 * Bex layer over a transport connection. getRequestBex parses the request into a list of XMLBex
 * entries and keeps them in order in a cache, so each entry's position acts as its index. sendData
 * wraps each payload in a BexMessage carrying that index, which tells the client which bex the
 * reply belongs to. Every call that sends or closes through the underlying connection locks on it,
 * so messages from concurrent bex threads are not interleaved.
 */
package com.garbefen.web.servlet.transport.bex;

import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.web.servlet.transport.ITransportConnection;
import com.garbefen.web.servlet.transport.TransportException;

import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BexConnection implements IBexConnection {
    private ITransportConnection conn;

    /**
     * Holds the entries in the order they were parsed; that position is the index used in
     * parameter names and in BexMessage.
     */
    private List xmlBexCache = new LinkedList();

    public String getId() {
        return conn.getId();
    }

    public String getRespFunc() {
        return conn.getRespFunc();
    }

    public Writer getWriter() {
        return conn.getWriter();
    }

    public BexConnection(ITransportConnection conn) {
        this.conn = conn;
    }

    @Override
    public XMLBexs getRequestBex() throws TransportException {
        XMLBexs bexs = new XMLBexs();
        HttpServletRequest req = this.getRequest();
        // 解析request
        String bexsParam = req.getParameter("bexs");
        String threadNum = req.getParameter("threadNum");
        int thrdNum = 1;
        if (bexsParam == null || bexsParam.equals("")) {
            throw new TransportException("参数bexs不存在");
        } else {
            if (threadNum != null) {
                try {
                    thrdNum = Integer.parseInt(threadNum);
                } catch (NumberFormatException e) {
                    thrdNum = 1;
                }
            }

            bexs.setThreadNum(thrdNum);

            // For example, bexs=a###b creates two entries, a at index 0 and b at index 1.
            String[] bexnames = bexsParam.split("###");
            for (int i = 0; i < bexnames.length; i++) {
                XMLBex bex = new XMLBex();
                bex.putBex(bexnames[i]);
                xmlBexCache.add(bex);
                bexs.addBex(bex);
            }

            Enumeration enu = req.getParameterNames();
            Map bexParamMap = new HashMap();
            while (enu.hasMoreElements()) {
                String paramName = (String) enu.nextElement();
                // Parameter names of the form index###anything###name attach a value to one entry:
                // 1###x###city adds param city to the entry at index 1, and the middle part is
                // ignored.
                int firstSep = paramName.indexOf("###");
                if (firstSep > -1) {
                    int secondSep = paramName.indexOf("###", firstSep + 3);
                    if (secondSep > -1) {
                        int index = -1;
                        try {
                            index = Integer.parseInt(paramName.substring(0, firstSep));
                        } catch (NumberFormatException nfe) {
                            index = -1;
                        }
                        // Names whose prefix is not a number are skipped; names with fewer than
                        // two ### separators never reach this point.
                        if (index == -1) {
                            continue;
                        }
                        XMLBex bex = (XMLBex) xmlBexCache.get(index);
                        bex.addParam(paramName.substring(secondSep + 3), req.getParameter(paramName));
                    }
                }
            }
        }
        return bexs;
    }

    public void sendData(Object data, Map bexContext) throws TransportException {
        // The entry is looked up by equals on the object stored under the key xmlbex in the
        // context; an unknown entry throws rather than being sent with the wrong index.
        int index = xmlBexCache.indexOf(bexContext.get("xmlbex"));
        if (index < 0) {
            throw new TransportException("");
        }
        BexMessage bexMsg = new BexMessage(index, data);
        synchronized (conn) {
            conn.sendData(bexMsg);
        }
    }

    public void close(boolean fireEvent) throws TransportException {
        synchronized (conn) {
            conn.close(fireEvent);
        }
    }

    public boolean isClosed() {
        return conn.isClosed();
    }

    public void sendData(Object data) throws TransportException {
        // Data sent without a bex context always goes out tagged with index 0.
        BexMessage bexMsg = new BexMessage(0, data);
        synchronized (conn) {
            conn.sendData(bexMsg);
        }
    }

    public HttpServletRequest getRequest() {
        return conn.getRequest();
    }

    public HttpServletResponse getResponse() {
        return conn.getResponse();
    }

    /**
     * 包装客户端回调对象
     */
    public static class BexMessage {
        /**
         * Position of the bex in the request's bexs list, so the client can route the reply.
         */
        private int index;
        private Object msg;

        BexMessage(int index, Object msg) {
            this.index = index;
            this.msg = msg;
        }

        public int getIndex() {
            return this.index;
        }

        public Object getMsg() {
            return msg;
        }
    }
}
