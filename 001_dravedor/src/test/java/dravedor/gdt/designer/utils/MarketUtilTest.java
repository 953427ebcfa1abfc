/*
 * Logs MarketUtil in to a local HTTP server started by MarketServer and points MarketUtil.baseUrl
 * at it. The account is a JSON value that each test writes under the g3.market key. One test logs
 * in and sends the session cookie on a later request; the other tries an empty preference and a
 * wrong password.
 */
package dravedor.gdt.designer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import dravedor.market.MarketServer;

/**
 * MarketUtil against the app-market stand-in (stubs/market) on a free local port. Outside the workbench the
 * g3.market preference is read from a JavaPlugin whose preference store is an in-memory one.
 */
class MarketUtilTest {

	/**
	 * Shared by both tests and stopped once after the last of them.
	 */
	private static HttpServer market;
	private static final PreferenceStore preferences = new PreferenceStore();

	@BeforeAll
	static void startTheMarket() throws Exception {
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// server address on the next line.
		market = MarketServer.start(0, new File("../stubs/market"));
		MarketUtil.baseUrl = "http://localhost:" + market.getAddress().getPort() + "/web";
		// Only the override matters: it returns the shared store, so the setValue call in each
		// test decides which account the login uses.
		new JavaPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
	}

	@AfterAll
	static void stopTheMarket() {
		market.stop(0);
	}

	@Test
	void logsInWithThePreferenceAndItsCookieOpensTheMarket() throws Exception {
		preferences.setValue("g3.market", "{\"username\":\"demo\",\"password\":\"demo123\",\"experienceCode\":\"\"}");
		// isConnect performs the login with the preference's account; getCookie below gives the
		// cookie that this login produced.
		assertTrue(MarketUtil.isConnect());

		// 调用方把 getCookie() 原样放进 Cookie 头，如 MarketOnlineVersion 查应用版本
		URLConnection connection = new URL(MarketUtil.baseUrl + "/developer/appInfo?appId=demo.crm").openConnection();
		connection.addRequestProperty("Cookie", MarketUtil.getCookie());
		JSONObject reply = JSONObject.parseObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// errcode 0 means success; errmsg is passed as the assertion message, so a failure shows
		// the server's reason.
		assertEquals(0, reply.getIntValue("errcode"), reply.getString("errmsg"));
		assertEquals("demo:demo.crm", reply.getJSONObject("content").getString("appUserId"));
	}

	@Test
	void withoutAValidAccountThereIsNoConnection() {
		preferences.setValue("g3.market", "");
		// An empty preference gives false without a request error. A wrong password instead throws
		// with the server's message, "account check error: wrong account or password".
		assertFalse(MarketUtil.isConnect());

		preferences.setValue("g3.market", "{\"username\":\"demo\",\"password\":\"wrong\"}");
		RuntimeException e = assertThrows(RuntimeException.class, MarketUtil::isConnect);
		assertEquals("账号校验错误：账号或密码错误", e.getMessage());
	}
}
