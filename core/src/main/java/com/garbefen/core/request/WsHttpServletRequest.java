/*
 * Request type in the handler signature, which getMethod matches exactly.
 */
package com.garbefen.core.request;

import javax.servlet.http.HttpServletRequest;

public interface WsHttpServletRequest extends HttpServletRequest {
}
