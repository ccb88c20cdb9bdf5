/*
 * Tests BexEngine and ServiceBean against a small Spring context. A Handlers bean supplies the
 * handler methods, the Bexs table maps bex names to them, and the engine is registered as bean
 * "core" so ServiceBean can find it. Registering SpringContextHelper and refreshing the context
 * fills its static context before any test runs.
 */
package com.garbefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.repository.TransferField;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.core.service.ServiceBean;
import com.garbefen.esb.repository.Bexs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class BexEngineTest {
	/**
	 * A barrier for two parties: each await returns only when the other thread has also arrived.
	 */
	static final CyclicBarrier BOTH = new CyclicBarrier(2);
	static BexEngine engine = new BexEngine();

	/**
	 * Registered as bean "h", so handler strings such as "h.echo" resolve to these public
	 * four-argument methods.
	 */
	public static class Handlers {
		public void echo(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
			// Returning the whole map lets the test see its own params and the "xmlbex" entry
			// doBex adds.
			rs.setResult(mapParam);
			rs.successful("ok");
		}

		public void boom(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
			throw new IllegalStateException("boom");
		}

		/** finishes only when the other bex runs at the same time */
		public void meet(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws Exception {
			// If the two calls ran one after another, the first would time out after five seconds
			// and break the barrier, and both would come back as failures.
			BOTH.await(5, TimeUnit.SECONDS);
			rs.setResult(mapParam.get("n"));
			rs.successful("");
		}

		public void dicts(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
			HashMap sex = new HashMap();
			sex.put("1", "男");
			// Answers the ws_dict_cache bex with a single dictionary, Sex, holding code "1".
			rs.setResult(new HashMap(java.util.Collections.singletonMap("Sex", sex)));
			rs.successful("");
		}
	}

	@BeforeClass
	public static void context() {
		Bexs bexs = new Bexs();
		Map<String, String> handlers = new HashMap<String, String>();
		for (String name : new String[] { "echo", "boom", "meet" })
			handlers.put(name, "h." + name);
		handlers.put("ws_dict_cache", "h.dicts");
		bexs.setHandlers(handlers);
		engine.setBexs(bexs);
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("h", Handlers.class);
		// The supplier hands Spring this existing engine, so getBean("core") returns the instance
		// configured above.
		context.registerBean("core", IEntry.class, () -> engine);
		context.registerBean(SpringContextHelper.class);
		// refresh creates the beans and calls setApplicationContext on SpringContextHelper, which
		// makes its static getBean usable.
		context.refresh();
	}

	static XMLBex bex(String name, String... params) {
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(name);
		// Params are read as name/value pairs, so ("a", "1") adds param a = "1".
		for (int i = 0; i < params.length; i += 2)
			xmlBex.addParam(params[i], params[i + 1]);
		return xmlBex;
	}

	@Test
	public void doBexCallsTheHandlerAndTurnsUnknownOrThrowingBexesIntoFailures() {
		XMLBex xmlBex = bex("echo", "a", "1");
		IResult rs = engine.doBex(null, null, xmlBex);
		assertTrue(rs.isSuccessful());
		assertEquals("1", ((Map) rs.getResult()).get("a"));
		// assertSame shows the map entry is the request object itself, not a copy.
		assertSame(xmlBex, ((Map) rs.getResult()).get("xmlbex"));

		IResult unknown = engine.doBex(null, null, bex("nope"));
		assertFalse(unknown.isSuccessful());
		assertEquals("fail", unknown.getForwardCode());
		assertTrue(unknown.getErrorMessage().contains("nope"));
		IResult thrown = engine.doBex(null, null, bex("boom"));
		// Gson leaves out the null result field, so only flag and prompt remain.
		assertEquals("{\"flag\":\"0\",\"prompt\":\"boom\"}", thrown.toJson());
	}

	@Test
	public void doBexsRunsOnThreadNumThreadsAndKeepsRequestOrder() {
		XMLBexs xmlBexs = new XMLBexs();
		xmlBexs.addBex(bex("meet", "n", "1"));
		xmlBexs.addBex(bex("meet", "n", "2"));
		// Two threads and two bexes take the pool path. The repeated name "meet" appears twice as
		// a key, in request order.
		xmlBexs.setThreadNum(2);
		assertEquals("{\"meet\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":\"1\"},\"meet\":{\"flag\":\"1\",\"prompt\":\"\",\"result\":\"2\"}}",
				engine.doBexs(null, null, xmlBexs).toJson());
	}

	@Test
	public void doDictGivesCodeLabelAndSpellForTheDictsThatExist() {
		TransferField sex = new TransferField();
		sex.setDict("Sex");
		TransferField missing = new TransferField();
		missing.setDict("Missing");
		HashMap dicts = engine.doDict(null, null, Arrays.asList(sex, missing));
		// Missing is skipped, and Sex's code "1" becomes [1, 男, n].
		assertEquals("{Sex={1=[1, 男, n]}}", dicts.toString());
	}

	@Test
	public void serviceBeanRunsTheBexNamedInBexproperty() {
		HashMap mapParam = new HashMap();
		mapParam.put("bexproperty", new HashMap(java.util.Collections.singletonMap("bex", "echo")));
		// An Integer, to show that values pass through as objects rather than strings.
		mapParam.put("count", 5);
		Map result = (Map) new ServiceBean().doService(mapParam).getResult();
		assertEquals(5, result.get("count"));
		assertFalse(result.containsKey("bexproperty"));
		// A bexproperty without "bex" must be rejected with WsException before any bex runs.
		mapParam.put("bexproperty", new HashMap());
		try {
			new ServiceBean().doService(mapParam);
			throw new AssertionError("no bex must fail");
		} catch (WsException e) {
			assertTrue(e.getMessage().contains("bex"));
		}
	}
}
