/*
 * Contract for a long-lived push connection tied to one request and response pair. Callers send
 * objects to the client through it and close it; it also exposes its id, its response callback
 * name and its raw writer.
 */
package com.garbefen.web.servlet.transport;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ITransportConnection {

    public HttpServletRequest getRequest();

    public HttpServletResponse getResponse();

    /**
     * 发送数据
     * 
     * @param data
     * @throws TransportException
     */
    public void sendData(Object data) throws TransportException;

    /**
     * 
     * @param fireEvent 是否fire onclose事件
     * @throws TransportException
     */
    public void close(boolean fireEvent) throws TransportException;

    public String getId();

    /**
     * Name of the client-side function that receives data pushed with sendData.
     */
    public String getRespFunc();

    public Writer getWriter();

    /**
     * Once true, further sends fail with a TransportException in the default implementation.
     */
    public boolean isClosed();
}
