/*
 * Tests HttpUtil.PostUrl against a JDK HttpServer on a loopback port. The handler echoes the
 * request method, Content-Type header and raw body in one string, so a single comparison shows how
 * the pairs were sent. A second test posts to a port where nothing listens and expects an empty
 * string back.
 */
package com.welvivel.ilvb.avsdk;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    /**
     * The nick value holds a space and an ampersand so the encoding is visible: "a b&c" must
     * arrive as a+b%26c.
     */
    private final List<NameValuePair> pairs = Arrays.<NameValuePair>asList(
            new BasicNameValuePair("uid", "7"), new BasicNameValuePair("nick", "a b&c"));

    @Test
    public void postsThePairsFormEncodedAndReturnsTheBody() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The reply is the method, the Content-Type and the body, each separated by a
                // space.
                byte[] reply = (exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login.php";
            assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 uid=7&nick=a+b%26c",
                    HttpUtil.PostUrl(url, pairs));
        } finally {
            // Stops at once with no grace delay, even when the assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void returnsEmptyWhenNothingListens() throws Exception {
        int port;
        // Binds a free port and closes it straight away, leaving a port with no listener for
        // PostUrl to hit.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("", HttpUtil.PostUrl("http://127.0.0.1:" + port + "/", pairs));
    }
}
