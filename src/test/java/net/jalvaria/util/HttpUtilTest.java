/*
 * Runs a JDK HttpServer on a loopback port chosen per test, with /echo and /slow contexts, to
 * check HttpUtil's getter and poster. The tests cover query encoding, POST bodies, a non-200
 * status as IOException, and cancel during a get. The two latches coordinate /slow: slowEntered
 * tells the test the request reached the handler, and slowRelease lets the handler reply.
 * stopServer releases the handler so it does not sit out its full 10 s wait.
 */
package net.jalvaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	private HttpServer server;
	private String base;
	private final CountDownLatch slowEntered = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// echoes the method with the query (GET) or the body (POST)
		server.createContext("/echo", exchange -> {
			// ISO-8859-1 maps each byte to one char, and reply encodes with the same charset, so
			// the body's bytes come back unchanged.
			String seen = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
					: exchange.getRequestURI().getRawQuery();
			reply(exchange, exchange.getRequestMethod() + " " + seen);
		});
		server.createContext("/slow", exchange -> {
			slowEntered.countDown();
			try {
				// The wait is bounded, so a test that never releases the latch cannot hold the
				// handler thread for ever.
				slowRelease.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(exchange, "late");
		});
		// A thread pool keeps a blocked /slow handler from stalling other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// The handler is released before stop(0), so its thread can finish writing.
		slowRelease.countDown();
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(data);
		}
	}

	@Test
	public void getWithAndWithoutArguments() throws IOException {
		HttpUtil.HttpGetter getter = new HttpUtil.HttpGetter();
		assertEquals("GET null", getter.get(base + "/echo"));
		Map<String, String> args = new LinkedHashMap<String, String>();
		args.put("a", "1");
		args.put("b", "2");
		assertEquals("GET a=1&b=2", getter.get(base + "/echo", args));
		args.clear();
		args.put("q", "a b&c=d");
		args.put("name", "订单");
		// Form encoding: the space becomes '+', '&' and '=' are percent-encoded, and the Chinese
		// text becomes its UTF-8 bytes.
		assertEquals("GET q=a+b%26c%3Dd&name=%E8%AE%A2%E5%8D%95", getter.get(base + "/echo", args));
	}

	@Test
	public void postSendsTheBody() throws IOException {
		assertEquals("POST <req>1</req>", new HttpUtil.HttpPoster().post(base + "/echo", "<req>1</req>"));
		// the echo hands the body's bytes back unchanged
		String echoed = new HttpUtil.HttpPoster().post(base + "/echo", "<req>订单</req>");
		// Re-reading the reply's chars as ISO-8859-1 bytes and decoding them as UTF-8 gives the
		// text back only if the body was sent as UTF-8 and the reply bytes came back one char
		// each.
		assertEquals("POST <req>订单</req>", new String(echoed.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
	}

	@Test
	public void statusOtherThan200IsAnIOExceptionWithTheCode() {
		IOException get = assertThrows(IOException.class, () -> new HttpUtil.HttpGetter().get(base + "/missing"));
		// Both methods must include the status code in the exception message.
		assertTrue(get.getMessage(), get.getMessage().contains("404"));
		IOException post = assertThrows(IOException.class, () -> new HttpUtil.HttpPoster().post(base + "/missing", "x"));
		assertTrue(post.getMessage(), post.getMessage().contains("404"));
	}

	@Test
	public void cancelAbortsTheRunningGet() throws Exception {
		final HttpUtil.HttpGetter getter = new HttpUtil.HttpGetter();
		// The array lets the request thread record what it threw; join makes the value visible to
		// the test thread.
		final Throwable[] failure = new Throwable[1];
		Thread request = new Thread(() -> {
			try {
				getter.get(base + "/slow");
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		request.start();
		// Waiting until the handler is running makes cancel hit a request already in progress.
		assertTrue(slowEntered.await(10, TimeUnit.SECONDS));
		getter.cancel();
		// The handler is still blocked, so a get that was not aborted would not end within 5 s and
		// failure would stay null.
		request.join(5000);
		assertTrue(failure[0] instanceof IOException);
	}
}
