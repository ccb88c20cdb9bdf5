/*
 * Transport connection that also parses the request into bex entries and can tag outgoing data
 * with the bex it answers.
 */
package com.garbefen.web.servlet.transport.bex;

import com.garbefen.core.request.XMLBexs;
import com.garbefen.web.servlet.transport.ITransportConnection;
import com.garbefen.web.servlet.transport.TransportException;

import java.util.Map;

public interface IBexConnection extends ITransportConnection {
    /**
     * The map is a bex call's context, from which the implementation finds which entry the data
     * answers.
     */
    void sendData(Object data, Map bexContext) throws TransportException;

    XMLBexs getRequestBex() throws TransportException;
}
