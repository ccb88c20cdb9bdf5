/*
 * Runs the captcha servlet with a config that has no init parameters and expects a four-digit code
 * in the session under the attribute name sname.
 */
package com.garbefen.web.servlet;

import static org.junit.Assert.assertTrue;

import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class WsValidateCodeTest {

	@Test
	public void captchaDeployedWithoutSnameKeepsTheCodeUnderTheDefaultName() throws Exception {
		WsValidateCode servlet = new WsValidateCode();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/WsValidateCode");
		// The servlet sees only the Ws wrappers, yet the assertion reads the session of the
		// unwrapped mock request, so the code must reach the underlying session.
		servlet.service(new WsHttpServletRequestWrapper(request), new WsHttpServletResponseWrapper(new MockHttpServletResponse()));
		assertTrue(String.valueOf(request.getSession().getAttribute("sname")).matches("[0-9]{4}"));
	}
}
