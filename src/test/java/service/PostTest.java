/*
 * Checks Post.makeHttpRequest against a local HttpServer. The server records each request's
 * method, raw query and body in a list and answers with a fixed JSON text. The test then compares
 * those records with what POST and GET sent. A second test stops the server first, so that the
 * call must fail.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class PostTest {

    /**
     * Synchronized because the server's handler adds to it on a thread other than the test's.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    HttpServer promoServer() throws IOException {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apps", exchange -> {
            // A request with no query records "null", and an empty body leaves a trailing space.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "{\"data\":[]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void postSendsTheParamsFormEncodedGetSendsThemInTheQueryAndTheReplyComesBackAsText() throws Exception {
        HttpServer server = promoServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps";
        List<NameValuePair> params = Collections.singletonList(
                new BasicNameValuePair("app", "com.Dalsanor.PhotoLabEffectPro"));
        try {
            assertEquals("{\"data\":[]}", new Post().makeHttpRequest(url, "POST", params));
            assertEquals("{\"data\":[]}", new Post().makeHttpRequest(url, "GET", params));
        } finally {
            // Stopping in finally frees the port even when a request throws.
            server.stop(0);
        }
        // POST carries the parameter in its form-encoded body and has no query.
        assertEquals("POST null app=com.Dalsanor.PhotoLabEffectPro", seen.get(0));
        assertEquals("GET app=com.Dalsanor.PhotoLabEffectPro ", seen.get(1));
    }

    @Test
    public void anUnreachableAddressThrows() throws Exception {
        HttpServer server = promoServer();
        int port = server.getAddress().getPort();
        // Once the server has stopped, nothing listens on that port, so the connection is refused
        // and shows up as an IOException.
        server.stop(0);
        try {
            new Post().makeHttpRequest("http://127.0.0.1:" + port + "/apps", "POST", new ArrayList<>());
            fail("no server answered, yet no exception");
        } catch (IOException expected) {
        }
    }
}
