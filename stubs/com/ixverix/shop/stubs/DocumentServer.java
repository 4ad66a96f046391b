/*
 * Stand-in for the shop's document server (docs.shop.example and the storefront host), for tests:
 * an HTTPS server on 127.0.0.1 port 443 that serves the documents its caller gives it, by path and
 * with their content type, and answers a redirect where its caller sets one. Its key store is the
 * one the build makes and hands the test JVM as javax.net.ssl.trustStore, and the hosts file given
 * as jdk.net.hosts.file points the shop's hosts at this machine, so the app keeps its own URLs.
 */
package com.ixverix.shop.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DocumentServer implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private volatile String cookie;

    public DocumentServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        // The JDK's own TLS, whatever provider Robolectric puts first for the app. It reads its curves
        // once, from the first provider of EC parameters; Conscrypt, which Robolectric puts first,
        // can't describe them all, so it is moved aside for that first read.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE"); tls.init(keys.getKeyManagers(), null, null);
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try { tls.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1); }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves body with the given Content-Type at path. */
    public void serve(String path, String type, byte[] body) { redirects.remove(path); types.put(path, type); bodies.put(path, body); }

    /** Answers path with 302 and the given Location, as written. */
    public void redirect(String path, String location) { bodies.remove(path); redirects.put(path, location); }

    /** The Cookie header of the last request, or null when it had none. */
    public String cookie() { return cookie; }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        cookie = exchange.getRequestHeaders().getFirst("Cookie");
        byte[] body = bodies.get(path);
        if (redirects.containsKey(path)) {
            exchange.getResponseHeaders().set("Location", redirects.get(path)); exchange.sendResponseHeaders(302, -1);
        } else if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path)); exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        }
        exchange.close();
    }

    @Override public void close() { server.stop(0); }
}
