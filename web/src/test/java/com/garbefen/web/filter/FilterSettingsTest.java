/*
 * Starts two filters with mock configs only, so the code paths taken when the application's
 * settings and beans are absent are exercised.
 */
package com.garbefen.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The filters where the web application's settings and beans are absent: no provider jar, no
 * timeout lookup.
 */
public class FilterSettingsTest {

	@Test
	public void bexOdaAdapterFilterStartsWithoutItsJarAndClearsTheRequestAfterTheChain() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		// The jar path points to a file that does not exist, so init must still succeed without
		// it.
		config.addInitParameter("BEX_SP_JAR", "/WEB-INF/none.jar");
		BexOdaAdapterFilter filter = new BexOdaAdapterFilter();
		filter.init(config);
		// init sets the provider class system property even though the jar could not be loaded.
		assertEquals("org.eclipse.birt.report.data.oda.bex.provider.servlet.ServletProvider", System.getProperty("BEX_SP_CLASS"));
		filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
		// After the chain returns, the static request holder is empty, so a request is not kept
		// past its own doFilter call.
		assertNull(BexOdaAdapterFilter.getRequest());
	}

	@Test
	public void userSessionFilterPassesALoggedInSessionWhenTheTimeoutLookupFailed() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		// login-control and dir-control are regular expressions, and relogin-page is the path used
		// for sending users back to log in.
		config.addInitParameter("login-control", "^login\\.jsp$");
		config.addInitParameter("dir-control", "^error$");
		config.addInitParameter("relogin-page", "/login.jsp");
		UserSessionFilter filter = new UserSessionFilter();
		filter.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/jsp/a.jsp");
		MockHttpSession session = new MockHttpSession();
		// A last-operation time of 1 is as old as it can be, yet the chain is expected to run
		// because no timeout can be looked up in this setting.
		session.setAttribute("lastoprtime", 1L);
		session.setAttribute("loginflag", "true");
		request.setSession(session);
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain records a request only when the filter passed it on.
		assertNotNull(chain.getRequest());
	}
}
